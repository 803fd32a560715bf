/*
 * Extends LicenseScannerActivity with the handler for each frame of a license back.
 * BaseScannerActivity.opencvSupported picks the path: without OpenCV the frame is only shrunk to
 * the crop view, while with it the crop also reports edges and brightness, which drive the bubbles
 * and the rectangle-detected live data. Both paths recycle the incoming bitmap and store a crop in
 * backBitmap. A crop reaches barcodeDetectorProcessor only while a barcode is wanted and
 * barcodeBackSuccessLiveData is still false.
 */
package com.dalratix.idplus.scanner.license

import android.graphics.Bitmap
import android.util.Log
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.ImageUtil
import com.dalratix.idplus.util.sharpenImage

// Crops a frame of the license back, checks edges and lighting and, when a barcode is expected,
// hands the image to the barcode detector.
internal fun LicenseScannerActivity.processBackBitmap(bitmap: Bitmap) {
    val TAG = "SDLT_LICENSE"
    if (!BaseScannerActivity.opencvSupported) {
        Log.i(TAG, "executeBackProcessing - ocv not supported | selectedNoBarcode: $selectedNoBarcode | isBarcodeCheck(): ${presenter.isBarcodeCheck()}")
        // When no barcode is wanted, the frame is kept without scanning and barcodeScanBusy is
        // cleared.
        if (selectedNoBarcode || !presenter.isBarcodeCheck()) {
            barcodeScanBusy = false
            backBitmap = ImageUtil.lowSizeBmp(bitmap, binding.fakeCropperInternal)
            bitmap.recycle()
        } else {
            if (!barcodeBackSuccessLiveData.value!!) {
                backBitmap = ImageUtil.lowSizeBmp(bitmap, binding.fakeCropperInternal)
                bitmap.recycle()
                if (barcodeDetectorProcessor != null) {
                    Log.d(TAG, "Sending to barcodeDetectorProcessor for processing")
                    barcodeDetectorProcessor?.process(backBitmap!!)
                }
            } else {
                Log.e(TAG, "barcodeBackSuccessLiveData value is false")
            }
        }
    } else {
        val data = ImageUtil.fetchLowResCrop(bitmap, binding.fakeCropperInternal, applyOtsu = false, activity = this)
        bitmap.recycle()
        showEdgeDetected(data.edgeData.edgeDetectedAllSides)
        Log.d(TAG, "back frameProcessor (ocv supported) | edge data: $data | selectedNoBarcode: $selectedNoBarcode | isBarcodeCheck(): ${presenter.isBarcodeCheck()}")
        // Checking the current value means true is posted only once, not on every later frame. A
        // dark frame goes to the low-light bubble even if its edges were found.
        if (data.edgeData.edgeDetectedAllSides == true && !licenseBackRectangleDetectedLiveData.value!!  && data.brightEnough) {
            Log.d(TAG, "Exec on bitmap - id present")
            licenseBackRectangleDetectedLiveData.postValue(true)
        } else if (!data.brightEnough) {
            Log.e(
                TAG,
                "rect detected not set true and showing low light bubble"
            )
            updateBubble(getString(R.string.bubble_low_light))
        }

        // edgeDetectedAllSides is nullable, so a null result counts as not framed, and the frame
        // skips barcode detection.
        if (!data.brightEnough || data.edgeData.edgeDetectedAllSides != true || selectedNoBarcode || !presenter.isBarcodeCheck()) {
            Log.d(TAG, "selectedNoBarcode true and/or isBarcodeCheck is false")
            barcodeScanBusy = false
            backBitmap = data.bitmap
        } else {
            Log.d(TAG, "selectedNoBarcode false and isBarcodeCheck is true")
            updateBubble(getString(R.string.license_status_bar_keep_steady))
            if (!barcodeBackSuccessLiveData.value!!) {
                Log.d(TAG, "barcodeBackSuccessLiveData value is false")
                backBitmap = data.bitmap
                // backBitmap keeps the unsharpened crop, and only the sharpened copy goes to the
                // detector.
                val sharpenedImage = sharpenImage(context = this, bitmap = data.bitmap)
                if (barcodeDetectorProcessor != null) {
                    Log.d(TAG, "Sending to barcodeDetectorProcessor for processing")
                    barcodeDetectorProcessor?.process(sharpenedImage)

                }
            } else {
                // Once a barcode has been read, the new crop is dropped and backBitmap keeps its
                // earlier value.
                data.bitmap.recycle()
                Log.e(TAG, "barcodeBackSuccessLiveData value is true")
            }
        }
    }

}
