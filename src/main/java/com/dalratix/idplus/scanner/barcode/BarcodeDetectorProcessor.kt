/*
 * Wraps an ML Kit scanner limited to PDF417 and sorts each result into one of four callbacks.
 * Frames come in through VisionProcessorBase, whose outcome lands in onSuccess or onFailure. stop
 * drops the callback and closes the scanner, so nothing reaches the caller afterwards.
 */
package com.dalratix.idplus.scanner.barcode

import android.graphics.Bitmap
import com.dalratix.idplus.scanner.base.FrameMetadata
import com.dalratix.idplus.scanner.base.VisionProcessorBase
import com.dalratix.idplus.view.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * Looks for the PDF417 barcode of a licence back with ML Kit and tells the callback what it read.
 */
class BarcodeDetectorProcessor(
    graphicOverlay: GraphicOverlay,
    barcodeScannerCallback: BarcodeScannerCallback?
) : VisionProcessorBase<List<Barcode>>() {

    interface BarcodeScannerCallback {
        fun onBarcodeScanSuccess(barcodes: List<Barcode>, bitmap: Bitmap)
        /** Barcodes were found, none with a value that could be read. */
        fun onBarcodeScanFailed(bitmap: Bitmap)
        fun onBarcodeScanFailure(e: Exception)
        fun onBarcodeScanEmpty()
    }

    private var callback: BarcodeScannerCallback? = barcodeScannerCallback
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_PDF417).build()
    )

    override fun detectInImage(image: InputImage): Task<List<Barcode>> = scanner.process(image)

    override fun onSuccess(results: List<Barcode>, frameMetadata: FrameMetadata?, originalCameraImage: Bitmap?) {
        // Null after stop, so late results are dropped.
        val cb = callback ?: return
        // Bitmaps are what this processor is handed; each result goes back with its bitmap.
        val bitmap = originalCameraImage ?: return
        // Order matters. An empty list is reported as empty, and a list where every barcode lacks
        // a raw value is reported as failed. Anything else is a success carrying the whole list,
        // so a success can still hold unreadable barcodes beside a readable one.
        when {
            results.isEmpty() -> cb.onBarcodeScanEmpty()
            results.all { it.rawValue == null } -> cb.onBarcodeScanFailed(bitmap)
            else -> cb.onBarcodeScanSuccess(results, bitmap)
        }
    }

    override fun onFailure(e: Exception) {
        // A synchronous throw from detectInImage also ends here, through
        // VisionProcessorBase.detect.
        callback?.onBarcodeScanFailure(e)
    }

    override fun stop() {
        callback = null
        scanner.close()
    }
}
