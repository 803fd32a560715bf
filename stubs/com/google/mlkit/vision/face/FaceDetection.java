package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * STAND-IN for ML Kit's on-device face detection (Android-only native code): faces are found with
 * OpenCV's Haar cascades (Debian's opencv-data). With classification, each eye the eye cascade
 * finds in the upper half of a face counts as open (1.0), one it does not find as closed (0.0).
 * Results come back as a Task whose listeners run on the main thread unless given an executor.
 */
public final class FaceDetection {
    static final String CASCADES = "/usr/share/opencv4/haarcascades/";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "face-detection");
        t.setDaemon(true);
        return t;
    });
    private static CascadeClassifier faces;
    private static CascadeClassifier eyes;

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector() {
            @Override
            public Task<List<Face>> process(InputImage image) {
                Bitmap bitmap = image.getBitmapInternal();
                // Only the classification mode is read from the options; ML Kit also honours
                // performance mode, landmarks, contours, minimum face size and tracking.
                return Tasks.call(EXECUTOR, () -> detect(bitmap, options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL));
            }

            // close does nothing here; ML Kit's close releases the detector.
            @Override
            public void close() {
            }
        };
    }

    private static synchronized List<Face> detect(Bitmap bitmap, boolean classify) {
        if (!OpenCVLoader.initDebug()) {
            throw new IllegalStateException("OpenCV is not available");
        }
        if (faces == null) {
            faces = new CascadeClassifier(CASCADES + "haarcascade_frontalface_default.xml");
            eyes = new CascadeClassifier(CASCADES + "haarcascade_eye.xml");
            if (faces.empty() || eyes.empty()) {
                faces = null;
                throw new IllegalStateException("No Haar cascades in " + CASCADES);
            }
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] gray = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            gray[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        Mat mat = new Mat(h, w, CvType.CV_8UC1);
        mat.put(0, 0, gray);
        Imgproc.equalizeHist(mat, mat);
        MatOfRect found = new MatOfRect();
        faces.detectMultiScale(mat, found);
        List<Face> result = new ArrayList<>();
        for (org.opencv.core.Rect box : found.toArray()) {
            Float left = null;
            Float right = null;
            if (classify) {
                Mat upper = mat.submat(box.y, box.y + box.height / 2, box.x, box.x + box.width);
                MatOfRect eyeBoxes = new MatOfRect();
                eyes.detectMultiScale(upper, eyeBoxes);
                boolean imageLeft = false;
                boolean imageRight = false;
                for (org.opencv.core.Rect eye : eyeBoxes.toArray()) {
                    if (eye.x + eye.width / 2 < box.width / 2) imageLeft = true;
                    else imageRight = true;
                }
                // The subject's right eye is on the image's left.
                right = imageLeft ? 1f : 0f;
                // ML Kit gives an eye-open probability anywhere from 0 to 1; here it is only 1 or
                // 0.
                left = imageRight ? 1f : 0f;
            }
            result.add(new Face(new Rect(box.x, box.y, box.x + box.width, box.y + box.height), left, right));
        }
        return result;
    }
}
