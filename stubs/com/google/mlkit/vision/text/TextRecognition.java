package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for ML Kit's on-device text recognition (Android-only native code): the image goes to
 * Tesseract (Debian's tesseract-ocr with its English model, the `tesseract` command) and its text
 * comes back as a Task, as ML Kit answers. Listeners run on the main thread unless given an
 * executor.
 */
public final class TextRecognition {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "text-recognition");
        t.setDaemon(true);
        return t;
    });

    private TextRecognition() {
    }

    public static TextRecognizer getClient() {
        return new TextRecognizer() {
            private volatile boolean closed;

            @Override
            public Task<Text> process(InputImage image) {
                Bitmap bitmap = image.getBitmapInternal();
                return Tasks.call(EXECUTOR, () -> {
                    if (closed) {
                        throw new IllegalStateException("The recognizer is closed");
                    }
                    return new Text(recognize(bitmap));
                });
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private static String recognize(Bitmap bitmap) throws IOException, InterruptedException {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteArrayOutputStream ppm = new ByteArrayOutputStream(w * h * 3 + 20);
        ppm.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
        for (int p : pixels) {
            ppm.write((p >> 16) & 0xff);
            ppm.write((p >> 8) & 0xff);
            ppm.write(p & 0xff);
        }
        return recognize(ppm.toByteArray());
    }

    /**
     * The text Tesseract reads from an image file's bytes (PNG, JPEG or PPM), blank lines dropped.
     * Also called by the health-card stand-in service (stubs/standin/HealthCardService.java).
     */
    public static String recognize(byte[] image) throws IOException, InterruptedException {
        // Text comes from a separate tesseract process fed the image on standard input, not from
        // an on-device model as in ML Kit; a non-zero exit fails the task with IOException.
        Process process = new ProcessBuilder("tesseract", "stdin", "stdout", "--psm", "3", "-l", "eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(image);
        }
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("tesseract failed with exit code " + process.exitValue());
        }
        return text.replaceAll("\n{2,}", "\n").trim();
    }
}
