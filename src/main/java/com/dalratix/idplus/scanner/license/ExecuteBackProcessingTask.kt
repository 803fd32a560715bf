/*
 * Runs one frame of the license back through an ID-presence check and, when barcode checking is on
 * and no barcode has succeeded yet, sends it to the activity's barcode detector. It first posts
 * false to the id-present and barcode-success flags, then branches on whether OpenCV is supported.
 * Without OpenCV the ID is taken as present and a downscaled copy goes to the detector. With
 * OpenCV a low-resolution crop drives the edge overlay, the id-present flag and the status
 * bubbles, and then a sharpened copy goes to the detector. All shared state lives on the
 * LicenseBackScannerActivity that is passed in.
 */
package com.dalratix.idplus.scanner.license

import android.graphics.Bitmap
import android.util.Log
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.ImageUtil
import com.dalratix.idplus.util.sharpenImage

internal class ExecuteBackProcessingTask(
    private val bitmap: Bitmap,
    private val activity: LicenseBackScannerActivity
) {
    fun process() {
        activity.idPresentLiveData.postValue(false)
        activity.barcodeBackSuccessLiveData.postValue(false)

       if(!BaseScannerActivity.opencvSupported) {
            Log.i(TAG, "executeBackProcessing - ocv not supported | selectedNoBarcode: ${activity.presenter}" + ".selectedNoBarcode | isBarcodeCheck(): ${activity.presenter.isBarcodeCheck}")
            activity.idPresentLiveData.postValue(true)
            if (!activity.presenter.selectedNoBarcode && activity.presenter.isBarcodeCheck) {
                // The value!! calls here and below throw if the LiveData holds null, so both flags
                // must already have a value.
                if (!activity.barcodeBackSuccessLiveData.value!!) {
                    // The source bitmap is recycled once the downscaled copy exists, so only
                    // processedBitmap may be used after this point.
                    activity.processedBitmap = ImageUtil.lowSizeBmp(bitmap, activity.binding.fakeCropperInternal)
                    bitmap.recycle()
                    activity.barcodeDetectorProcessor.process(activity.processedBitmap!!)
                }
            } else {
                Log.e(TAG, "Not doing anything")
            }
        } else {
            val data = ImageUtil.fetchLowResCrop(bitmap,activity.binding.fakeCropperInternal, applyOtsu = false, activity = activity)
            bitmap.recycle()

           activity.showEdgeDetected(data.edgeData.edgeDetectedAllSides)
            Log.d(TAG, "executeBackProcessing - intermediate back edge data: ${data.edgeData}")

            data.let {
                // The id-present flag and the keep-steady bubble change only on the switch from
                // false to true. If the frame is bright but edges are incomplete, neither branch
                // runs and no bubble is shown.
                if (it.brightEnough && it.edgeData.edgeDetectedAllSides == true && !activity.idPresentLiveData.value!!) {
                    Log.d(TAG, "Exec on bitmap - id present")
                    activity.idPresentLiveData.postValue(true)
                    activity.updateBubble(activity.getString(R.string.license_status_bar_keep_steady))
                } else if (!it.brightEnough) {
                    Log.e(TAG, "rect detected not set true and showing low light bubble")
                    activity.updateBubble(activity.getString(R.string.bubble_low_light))
                }
            }

            if (!activity.presenter.selectedNoBarcode && activity.presenter.isBarcodeCheck) {
                Log.d(TAG, "selectedNoBarcode false and isBarcodeCheck is true")
                if (!activity.barcodeBackSuccessLiveData.value!!) {
                    Log.d(
                        TAG,
                        "barcodeBackSuccessLiveData value is false - sending to barcodeDetectorProcessor for processing"
                    )
                    // processedBitmap keeps the unsharpened crop, and only a sharpened copy goes
                    // to the detector.
                    activity.processedBitmap = data.bitmap
                    activity.barcodeDetectorProcessor.process(
                        sharpenImage(
                            activity, data.bitmap
                        )
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "SDLT_LICENSE_BACK"
    }
}
