package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.util.List;

/**
 * STAND-IN for ML Kit's barcode scanner (see {@link BarcodeScanning}).
 */
public interface BarcodeScanner {
    Task<List<Barcode>> process(InputImage image);

    void close();
}
