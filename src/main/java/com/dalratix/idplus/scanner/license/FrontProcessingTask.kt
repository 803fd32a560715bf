/*
 * Handles one captured front-of-license frame and decides whether it is usable. It first resets
 * the three front success flags. Without OpenCV it downsizes the frame and accepts it. With OpenCV
 * it accepts the frame only if the low-res crop is bright enough and has edges on all sides. An
 * accepted frame is stored in activity.frontBitmap and sent to the text and face detectors in two
 * coroutines tied to activity.supervisorJob. A rejected frame reports failure to both scan
 * callbacks.
 */
package com.dalratix.idplus.scanner.license

import android.graphics.Bitmap
import android.util.Log
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.ImageUtil
import com.dalratix.idplus.util.isBlurry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class FrontProcessingTask(
    val bitmap: Bitmap,
    val activity: LicenseScannerActivity
) {

    fun run() {
        // The flags reset to false before any check, so observers see this frame as failed until a
        // check passes; postValue delivers the change later on the main thread.
        activity.rectFrontSuccessLiveData.postValue(false)
        activity.textFrontSuccessLiveData.postValue(false)
        activity.faceFrontSuccessLiveData.postValue(false)

        // Without OpenCV no edge or brightness check is possible, so the downsized frame is always
        // accepted.
        if (!BaseScannerActivity.opencvSupported) {
            Log.i("SDLT_LICENSE", "executeFrontProcessing - ocv not supported")
            activity.frontBitmap = ImageUtil.lowSizeBmp(bitmap, activity.binding.fakeCropperInternal)
            // The source bitmap is recycled here, so nothing after this line may read bitmap.
            bitmap.recycle()

            activity.faceScanStarted = false
            activity.rectFrontSuccessLiveData.postValue(true)
            activity.updateBubble(activity.getString(R.string.license_status_bar_keep_steady))
            // Text and face detection are separate IO coroutines and may run at the same time.
            // Each sets its busy flag before processing, and cancelling supervisorJob cancels
            // both.
            CoroutineScope(Dispatchers.Main + activity.supervisorJob).launch(Dispatchers.IO) {
                activity.frontBitmap?.let {
                    Log.d("SDLT_LICENSE", "Sending for text detector process")
                    activity.textScanBusy = true
                    activity.textDetectorProcessor.process(it)
                }
            }
            CoroutineScope(Dispatchers.Main + activity.supervisorJob).launch(Dispatchers.IO) {
                activity.frontBitmap?.let {
                    Log.d("SDLT_LICENSE", "Sending for face detector process")
                    activity.faceScanBusy = true
                    activity.faceDetectorProcessor.process(it)
                }
            }
        } else {
            // Blur only posts a warning; the frame is still cropped and checked.
            if (bitmap.isBlurry()) {
                Log.e("SDLT_LICENSE", "blur detect posted front processing")
                activity.licenseWarningsLiveData.postValue(activity.getString(R.string.blur_detected))
            }
            val cropData = ImageUtil.fetchLowResCrop(bitmap, activity.binding.fakeCropperInternal, applyOtsu = false, activity = activity)
            bitmap.recycle()
            activity.faceScanStarted = false

            activity.showEdgeDetected(cropData.edgeData.edgeDetectedAllSides)
            Log.d("SDLT_LICENSE", "front frameProcessor --> opencv: ${BaseScannerActivity.opencvSupported} | edge data: ${cropData.edgeData}")

            // The == true comparison makes a null edge result count as a failed edge check.
            if (cropData.brightEnough && cropData.edgeData.edgeDetectedAllSides == true) {
                Log.i("SDLT_LICENSE", "4 edges present; posting true on rectFrontSuccessLiveData")

                activity.frontBitmap = cropData.bitmap
                activity.rectFrontSuccessLiveData.postValue(true)
                CoroutineScope(Dispatchers.Main + activity.supervisorJob).launch(Dispatchers.IO) {
                    activity.frontBitmap?.let {
                        activity.textScanBusy = true
                        activity.textDetectorProcessor.process(it)
                    }
                }
                CoroutineScope(Dispatchers.Main + activity.supervisorJob).launch(Dispatchers.IO) {
                    activity.frontBitmap?.let {
                        activity.faceScanBusy = true
                        activity.faceDetectorProcessor.process(it)
                    }
                }

            } else {
                Log.e("SDLT_LICENSE", "front frame processor - edgeDetectedAllSides is false")
                // On this path frontBitmap keeps its previous value, so the unused crop is
                // recycled here.
                cropData.bitmap.recycle()

                if (!cropData.brightEnough) {
                    Log.e("SDLT_LICENSE", "showing low light bubble")
                    activity.updateBubble(activity.getString(R.string.bubble_low_light))
                }

                // Both failure callbacks are called even though neither detector ran, each with a
                // generic Exception that carries no message.
                activity.onFaceScanFailure(Exception())
                activity.onTextScanFailure(Exception())
            }
        }
    }
}
