package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import standin.AamvaText;

/**
 * STAND-IN for ML Kit's on-device barcode scanning (Android-only native code): the image is
 * decoded with ZXing (PDF417 when only that format is asked for, else every format ZXing reads).
 * Text in the AAMVA layout of a driver licence comes back as TYPE_DRIVER_LICENSE with its fields,
 * other text as TYPE_TEXT. Results come as a Task whose listeners run on the main thread.
 */
public final class BarcodeScanning {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "barcode-scanning");
        t.setDaemon(true);
        return t;
    });

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner() {
            private volatile boolean closed;

            @Override
            public Task<List<Barcode>> process(InputImage image) {
                Bitmap bitmap = image.getBitmapInternal();
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                return Tasks.call(EXECUTOR, () -> {
                    if (closed) {
                        throw new IllegalStateException("The scanner is closed");
                    }
                    return decode(pixels, w, h, options.formats);
                });
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    private static List<Barcode> decode(int[] pixels, int w, int h, int formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Only a mask of exactly FORMAT_PDF417 narrows the search; any other mask, including
        // several formats together, tries every ZXing format, whereas ML Kit looks only for the
        // formats asked for.
        if (formats == Barcode.FORMAT_PDF417) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.PDF_417));
        }
        Result result;
        try {
            // ZXing's decode gives one barcode, so the list holds at most one, whereas ML Kit
            // returns every barcode in the image.
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
        } catch (NotFoundException e) {
            return new ArrayList<>();
        }
        List<Barcode> found = new ArrayList<>();
        found.add(new Barcode(result.getText(), driverLicense(result.getText())));
        return found;
    }

    private static Barcode.DriverLicense driverLicense(String text) {
        AamvaText aamva = AamvaText.parse(text);
        if (aamva == null) {
            return null;
        }
        return new Barcode.DriverLicense(aamva.get("DAC", "DCT"), aamva.get("DCS", "DAB"), aamva.get("DAG"),
                aamva.get("DAI"), aamva.get("DAJ"), aamva.get("DAK"), aamva.get("DCG"), aamva.get("DBB"),
                aamva.get("DBA"), aamva.get("DBD"), aamva.get("DAQ"));
    }
}
