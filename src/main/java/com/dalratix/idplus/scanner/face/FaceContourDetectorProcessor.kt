/*
 * Runs a fast face detector with eye and smile classification over camera frames. Each batch of
 * faces goes to the callback, and an empty or failed detection goes to its own callback.
 * YUV_420_888 images are repacked into NV21 bytes before going through VisionProcessorBase, which
 * calls onSuccess or onFailure. stop clears the callback and closes the detector, so later results
 * are dropped. countFaces uses its own accurate detector, made and closed on each call.
 */
package com.dalratix.idplus.scanner.face

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.media.Image
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.dalratix.idplus.scanner.base.FrameMetadata
import com.dalratix.idplus.scanner.base.VisionProcessorBase
import com.dalratix.idplus.view.GraphicOverlay

/**
 * Face detection for the scanners: camera frames go to a detector that classifies the eyes (how
 * open each one is) and the faces found come to the callback; countFaces checks a captured picture.
 */
class FaceContourDetectorProcessor(
    previewOverlayView: GraphicOverlay,
    faceScannerCallback: FaceScannerCallback,
    resources: Resources
) : VisionProcessorBase<List<Face>>() {

    private var callback: FaceScannerCallback? = faceScannerCallback
    /**
     * Fast mode trades accuracy for frame rate; classification adds eye-open and smiling
     * probabilities to each face.
     */
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build()
    )

    override fun detectInImage(image: InputImage): Task<List<Face>> {
        return detector.process(image)
    }

    override fun onSuccess(results: List<Face>, frameMetadata: FrameMetadata?, originalCameraImage: Bitmap?) {
        // Null after stop, so late results are dropped.
        val callback = callback ?: return
        if (results.isEmpty()) callback.onFaceScanEmpty() else callback.onFaceScanSuccess(results)
    }

    override fun onFailure(e: Exception) {
        callback?.onFaceScanFailure(e)
    }

    /** A YUV_420_888 camera image, packed as NV21 for the detector. */
    fun process(image: Image, rotation: Int) {
        // The plane reads below expect the three YUV_420_888 planes; any other format is logged
        // and skipped.
        if (image.format != ImageFormat.YUV_420_888) {
            Log.e(TAG, "Image format ${image.format} is not read")
            return
        }
        val w = image.width
        val h = image.height
        // NV21 holds the full-size Y plane followed by interleaved V and U at half size in each
        // direction. A 640 by 480 image gives 307200 Y bytes plus 153600 chroma bytes, 460800 in
        // all.
        val nv21 = ByteArray(w * h * 3 / 2)
        val (y, u, v) = image.planes
        // Copied byte by byte through rowStride and pixelStride, since plane rows can be padded
        // and pixels spaced apart.
        for (row in 0 until h) {
            for (col in 0 until w) {
                nv21[row * w + col] = y.buffer.get(row * y.rowStride + col * y.pixelStride)
            }
        }
        for (row in 0 until h / 2) {
            for (col in 0 until w / 2) {
                // Each chroma row takes w bytes, as w/2 V-U pairs, after the Y block. For row 1,
                // col 2 in a 640 by 480 frame, at is 307200 + 640 + 4 = 307844.
                val at = w * h + row * w + col * 2
                // V goes first, then U, which is the NV21 order.
                nv21[at] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
                nv21[at + 1] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
            }
        }
        process(nv21, FrameMetadata(w, h, rotation, 1))
    }

    override fun stop() {
        callback = null
        detector.close()
    }

    interface FaceScannerCallback {
        fun onFaceScanSuccess(results: List<Face>)
        fun onFaceScanEmpty()
        fun onFaceScanFailure(e: Exception)
    }

    companion object {
        private const val TAG = "SDLT_FACE_PRO"

        /**
         * Counts the faces in a JPEG; the count (or the error) comes to the callbacks on the main
         * thread. False when the image can't be decoded and no count is run.
         */
        @JvmStatic
        fun countFaces(imageData: ByteArray, onSuccess: (Int) -> Unit, onFailure: (Exception) -> Unit): Boolean {
            val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size) ?: return false
            val detector = FaceDetection.getClient(
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .build()
            )
            detector.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { onSuccess(it.size) }
                .addOnFailureListener { onFailure(it) }
                .addOnCompleteListener { detector.close() }
            return true
        }
    }
}
