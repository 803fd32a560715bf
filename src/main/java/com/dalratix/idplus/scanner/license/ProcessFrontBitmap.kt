/*
 * Handles one captured front-of-license frame and then runs text and face detection on the result
 * in two parallel IO coroutines. Without OpenCV support, the frame is only downscaled. With
 * OpenCV, the frame is blur-checked and cropped. Frames that lack brightness or four detected
 * edges are rejected through both failure callbacks. The shared bitmap field is assigned before
 * the coroutines launch, and each coroutine reads it when it runs.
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

suspend fun LicenseFrontScannerActivity.processFrontBitmap(inputBitmap: Bitmap) {
    // Text and face success are reset to false for every frame before either path runs.
    textFrontSuccessLiveData.postValue(false)
    faceFrontSuccessLiveData.postValue(false)
    if (!BaseScannerActivity.opencvSupported) {
        Log.i("SDLT_LICENSE_FRONT", "executeFrontProcessing - ocv not supported")
        bitmap = ImageUtil.lowSizeBmp(inputBitmap, binding.fakeCropperInternal)
        // The input is recycled right after downscaling, so from here on only the smaller copy
        // held in bitmap is usable.
        inputBitmap.recycle()
        rectFrontSuccessLiveData.postValue(true)
        // This flag is cleared before the detectors are launched, not after they finish.
        frameProcessing = false
        updateBubble(getString(R.string.license_status_bar_keep_steady))
        // Each detector gets its own IO coroutine in a scope tied to job, and it sets its busy
        // flag before processing.
        CoroutineScope(Dispatchers.Main + job).launch(Dispatchers.IO) {
            bitmap?.run {
                textScanBusy = true
                textDetectorProcessor.process(this)
            }

        }
        CoroutineScope(Dispatchers.Main + job).launch(Dispatchers.IO) {
            bitmap?.run {
                faceScanBusy = true
                faceDetectorProcessor.process(this)
            }

        }

    } else {
        // A blurry frame only posts a warning, and processing continues.
        if (inputBitmap.isBlurry()) {
            Log.e("SDLT_LICENSE_FRONT", "blur detect posted front processing")
            licenseWarningsLiveData.postValue(getString(R.string.blur_detected))
        }
        val frontCropModel = ImageUtil.fetchLowResCrop(
            inputBitmap,
            binding.fakeCropperInternal,
            applyOtsu = false,
            activity = this
        )
        inputBitmap.recycle()
        showEdgeDetected(frontCropModel.edgeData.edgeDetectedAllSides)
        frameProcessing = false

        Log.d("SDLT_LICENSE_FRONT", "intermediate back edge data: ${frontCropModel.edgeData}")

        // edgeDetectedAllSides is compared with true, so a null result fails just like low
        // brightness does.
        if (!frontCropModel.brightEnough || frontCropModel.edgeData.edgeDetectedAllSides != true) {
            Log.e("SDLT_LICENSE_FRONT", "front frame processor - edgeDetectedAllSides is false")
            // The crop is recycled because this path never stores it in bitmap.
            frontCropModel.bitmap.recycle()

            if (!frontCropModel.brightEnough) {
                Log.e("SDLT_LICENSE_FRONT", "showing low light bubble")
                updateBubble(getString(R.string.bubble_low_light))
            }
            // Both callbacks receive a plain Exception, so text and face scanning each record a
            // failure for this frame.
            onFaceScanFailure(Exception())
            onTextScanFailure(Exception())
            return
        }
        Log.i("SDLT_LICENSE_FRONT", "4 edges present; posting true on rectFrontSuccessLiveData")
        // The crop is stored before success is posted, and both detectors read it from here.
        bitmap = frontCropModel.bitmap

        rectFrontSuccessLiveData.postValue(true)

        frameProcessing = false

        CoroutineScope(Dispatchers.Main + job).launch(Dispatchers.IO) {
            bitmap?.run {
                textScanBusy = true
                textDetectorProcessor.process(this)
            }

        }
        CoroutineScope(Dispatchers.Main + job).launch(Dispatchers.IO) {
            bitmap?.run {
                faceScanBusy = true
                faceDetectorProcessor.process(this)
            }

        }
    }
}
