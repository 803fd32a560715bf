/*
 * Handles a photo taken by the license scanner camera: it records image-size metrics on the
 * activity, crops the JPEG, and hands the result to the activity either for on-device object
 * detection or for a crop-and-preview flow. When the object detector is enabled, the rotated
 * capture goes to detectDocumentManually and nothing is cropped here. Otherwise a first crop runs
 * synchronously. A background coroutine then refines it, with edge detection when OpenCV is
 * available and auto capture is on, sets activity.capturedImage and posts preview runnables to the
 * main looper. Without a confirmation screen, a second main-thread coroutine waits for that crop,
 * reports success analytics, stops the detectors and schedules the send.
 */
package com.dalratix.idplus.scanner.license

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.model.edge.DocumentSides
import com.dalratix.idplus.model.edge.ImageInfo
import com.dalratix.idplus.model.edge.ImageRes
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.Dlog
import com.dalratix.idplus.util.ImageUtil.bitmapToByteArray
import com.dalratix.idplus.util.ImageUtil.cropJPEGImageAutoRotate
import com.dalratix.idplus.util.ImageUtil.fetchHighResCrop
import com.dalratix.idplus.util.ImageUtil.getPictureRotation
import com.dalratix.idplus.util.ImageUtil.rotate
import com.dalratix.idplus.util.ImageUtil.toBitmap
import com.dalratix.idplus.util.isBlurry
import com.dalratix.idplus.util.produceBitmap
import com.dalratix.idplus.util.setIsVisible
import com.dalratix.idplus.sdk.release.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Camera callback bound to one LicenseScannerActivity; it reads and writes many of that activity's
 * fields (capturedImage, manualCapture, noRectangleBubbleShown, scanningEnabled, the image-info
 * list), and every coroutine it starts is parented to activity.supervisorJob.
 */
internal class LicenseScannerPictureListener(val activity: LicenseScannerActivity) : CameraListener() {
    /**
     * Called with the finished capture; result.data holds the JPEG bytes and result.size the raw
     * dimensions. Returns before the background crop finishes, with scanningEnabled already set
     * back to true.
     */
    override fun onPictureTaken(result: PictureResult) {
        Log.d(TAG, "onPictureTaken")

        // Cleared first so the list later sent with trackEventWithImageInfo holds only entries
        // from this capture, starting with the raw resolution below.
        activity.clearEventImageInfoList()
        // Closes the camera so no further frames arrive while this capture is processed.
        activity.binding.cameraView.close()
        setIsVisible(activity.binding.toolbar.topbannerNobarcode, false)

        // Keeps the uncropped JPEG bytes on the activity alongside whatever crop ends up in
        // capturedImage.
        activity.currentPreviewWithoutCrop = result.data

        Dlog.d(TAG, "IMAGE INFO rawImage width:${result.size.width} height:${result.size.height}")
        activity.addEventImageInfo(
            ImageInfo(
                Constants.RAW_RESOLUTION,
                ImageRes(result.size.width, result.size.height)
            )
        )

        // The crop below, which the send without a confirmation screen waits for.
        var cropping: Job? = null

        // Edge detection
        if (SDKAppDataPublic.config?.config?.document?.object_detector_enabled == true && activity.detectorID != null) {
            // Detector path: the JPEG is decoded, turned upright using the rotation read from the
            // picture, re-encoded and passed to detectDocumentManually. A null at any step drops
            // the capture without a log, and cropping stays null, so the send path below does not
            // wait.
            val bitmap = toBitmap(result.data)
            if (bitmap != null) {
                val angle = getPictureRotation(result.data)
                // A null rotation is treated as 0 degrees, so the bitmap passes through unrotated.
                val rotatedBitmap = rotate(bitmap, angle ?: 0f)
                val rotatedCapture = rotatedBitmap?.let { bitmapToByteArray(it) }
                if (rotatedCapture != null) {
                    activity.detectDocumentManually(rotatedCapture)
                }
            }
        } else {
            // Picks the view whose bounds define the first crop. For example,
            // opencvSupported=false with isAutoCapture=true gives binding.cropper; every other
            // combination, including OpenCV with auto capture, gives fakeCropperInternal.
            val cropper = if (!BaseScannerActivity.opencvSupported && activity.isAutoCapture) {
                activity.binding.cropper
            } else {
                activity.binding.fakeCropperInternal
            }

            val croppedSquare = cropJPEGImageAutoRotate(
                result.data, cropper, true, true, getPictureRotation(result.data), false
            )

            // A null first crop only logs in the else below and leaves cropping null, so the send
            // path runs without waiting.
            if (croppedSquare != null) {

                activity.binding.alertBubble.hide()

                // Set before the coroutine starts; the no-edge branch below reads it together with
                // noRectangleBubbleShown.
                activity.manualCapture = true
                // The crop runs on Dispatchers.IO, because the launch argument overrides Main. It
                // is parented to activity.supervisorJob, so cancelling that job cancels the crop;
                // the returned Job is what the send path joins.
                cropping = CoroutineScope(Dispatchers.Main + activity.supervisorJob).launch(Dispatchers.IO) {

                    // Crop to rectangle only if opencv dependency added
                    if (BaseScannerActivity.opencvSupported && activity.isAutoCapture) {

                        Dlog.d(
                            TAG,
                            "IMAGE INFO opencvSupported croppedRectangle width:${croppedSquare.width} height:${croppedSquare.height}"
                        )
                        // This rectangle-size entry is recorded only on the OpenCV auto-capture
                        // path.
                        activity.addEventImageInfo(
                            ImageInfo(
                                Constants.RECT_RESOLUTION,
                                ImageRes(croppedSquare.width, croppedSquare.height)
                            )
                        )

                        // Blurriness only posts a warning through licenseWarningsLiveData, using
                        // postValue because this runs off the main thread; processing continues
                        // with the same crop.
                        if (croppedSquare.isBlurry()) {
                            Log.e(TAG, "blur detect posted onPictureTaken")
                            activity.licenseWarningsLiveData.postValue("Tap on screen to auto-focus")
                        }

                        // Edge detection
                        val highResolutionCrop = fetchHighResCrop(
                            croppedSquare, activity.binding.fakeCropperInternal, DocumentSides.FourSides,
                            rotate90Degrees = false, activity = activity
                        )
                        // The square crop is recycled once fetchHighResCrop has returned, since
                        // only its result is used from here on; the no-edge branch re-crops from
                        // result.data instead.
                        croppedSquare.recycle()

                        val highResolutionCroppedImage = highResolutionCrop.edgeData.croppedImage
                        Log.d(
                            TAG,
                            "onPictureTaken (front: ${activity.frontProcessing}) edge detection result: $highResolutionCrop | isAutoCapture: ${activity.isAutoCapture}"
                        )
                        // A non-null croppedImage means edges were found. The accompanying bitmap
                        // is then recycled, while the cropped image is kept for capturedImage and
                        // the preview.
                        if (highResolutionCroppedImage != null) {
                            // Edge Detected
                            highResolutionCrop.bitmap.recycle()
                            Dlog.d(
                                TAG,
                                "IMAGE INFO opencvSupported highResolutionCrop math croppedRectangle width:${highResolutionCroppedImage.width()} height:${highResolutionCroppedImage.height()}"
                            )
                            activity.addEventImageInfo(
                                ImageInfo(
                                    Constants.OCV_SUPPORT_RES,
                                    ImageRes(
                                        highResolutionCroppedImage.width(),
                                        highResolutionCroppedImage.height()
                                    )
                                )
                            )

                            // edgeDetectedAllSides is nullable, so null counts as not detected.
                            // Example: null with brightEnough=false shows the low-light bubble and
                            // sets no capturedImage; true, or a bright enough frame, goes to the
                            // capture branch.
                            if (highResolutionCrop.edgeData.edgeDetectedAllSides != true &&
                                !highResolutionCrop.brightEnough
                            ) {
                                if (BaseScannerActivity.opencvSupported) {
                                    Log.e(TAG, "showing low light bubble")
                                    activity.updateBubble(
                                        activity.getString(R.string.bubble_low_light)
                                    )
                                }

                            } else {
                                // Analytics for the captured side; frontProcessing decides front
                                // versus back here and again in the send path below.
                                if (activity.frontProcessing) {
                                    activity.mixpanelTrackAPI.trackEvents(
                                        activity,
                                        Constants.LICENSE_FRONT_SCAN_CAPTURED
                                    )
                                } else {
                                    activity.mixpanelTrackAPI.trackEvents(
                                        activity,
                                        Constants.LICENSE_BACK_SCAN_CAPTURED
                                    )
                                }
                                // capturedImage is written from the IO thread, and the preview
                                // runnable is posted only after it is set.
                                activity.capturedImage =
                                    produceBitmap(highResolutionCroppedImage)
                                Dlog.d(
                                    TAG,
                                    "IMAGE INFO opencvSupported highResolutionCrop mathToBitmap width:${activity.capturedImage?.width} height:${activity.capturedImage?.height}"
                                )
                                // The preview runnables work with views, so they are posted to the
                                // main looper rather than run on this IO thread.
                                if (SDKAppDataPublic.config?.config?.document?.document_show_confirmation_screen == true) {
                                    Handler(Looper.getMainLooper()).post(
                                        LogShowPreviewRunnable(
                                            this@LicenseScannerPictureListener,
                                            highResolutionCrop,
                                            highResolutionCroppedImage
                                        )
                                    )
                                }
                            }
                        } else {
                            // Edge not detected
                            Log.e(TAG, "cropped was null")
                            // Exceptions in the no-edge handling are logged and swallowed, so the
                            // coroutine still completes normally for the join in the send path.
                            try {
                                // When both flags are false, the previous captured image is
                                // recycled and the no-rectangle bubble is shown.
                                // noRectangleBubbleShown is then set, so the next edgeless photo
                                // takes the else branch and keeps its crop.
                                if (!activity.noRectangleBubbleShown && !activity.manualCapture) {
                                    highResolutionCrop.bitmap.recycle()
                                    activity.capturedImage?.recycle()
                                    Log.d(TAG, "cropped was null - going to open camera view")
                                    activity.noRectangleBubbleShown = true

                                    // runOnUiThread is used because the bubble update changes
                                    // views from this background coroutine.
                                    activity.runOnUiThread(
                                        UpdateNoRectangleBubbleRunnable(
                                            this,
                                            this@LicenseScannerPictureListener,
                                            highResolutionCrop
                                        )
                                    )
                                } else {
                                    Log.d(
                                        TAG,
                                        "Going to keep original cropped bitmap as preview"
                                    )
                                    // Reset so the next edgeless capture again meets the first
                                    // branch's condition on this flag.
                                    activity.noRectangleBubbleShown = false
                                    // Re-crops from the original JPEG with binding.cropper,
                                    // whichever cropper produced croppedSquare, because
                                    // croppedSquare was already recycled.
                                    activity.capturedImage = cropJPEGImageAutoRotate(
                                        result.data, activity.binding.cropper, true, true, getPictureRotation(result.data), false
                                    )

                                    val activityCapturedImage = activity.capturedImage
                                    Dlog.d(
                                        TAG,
                                        "IMAGE INFO opencvSupported noEdgeDetectedCrop croppedSquare width:${activityCapturedImage?.width} height:${activityCapturedImage?.height}"
                                    )
                                    // Records the re-crop's size. When cropJPEGImageAutoRotate
                                    // returned null, it records an entry carrying
                                    // CURRENT_PREVIEW_ERROR instead, so the list still marks this
                                    // step.
                                    activityCapturedImage?.let {

                                        activity.addEventImageInfo(
                                            ImageInfo(
                                                Constants.EDGE_NOT_DETECTED_RESOLUTION,
                                                ImageRes(it.width, it.height)
                                            )
                                        )
                                    } ?: activity.addEventImageInfo(
                                        ImageInfo(
                                            Constants.EDGE_NOT_DETECTED_RESOLUTION,
                                            error = Constants.CURRENT_PREVIEW_ERROR
                                        )
                                    )

                                    if (SDKAppDataPublic.config?.config?.document?.document_show_confirmation_screen == true) {
                                        Handler(Looper.getMainLooper()).post(
                                            ShowOriginalCropPreviewRunnable(
                                                this@LicenseScannerPictureListener,
                                                highResolutionCrop
                                            )
                                        )
                                    } else {
                                        Log.d(TAG, "Not showing preview as flag is off")
                                    }
                                }
                            } catch (ex: Exception) {
                                Log.e(
                                    TAG,
                                    "Ex occurred with no crop: ${Log.getStackTraceString(ex)}"
                                )
                            }
                        }
                    } else {
                        // Without OpenCV, or with auto capture off, the first square crop is
                        // itself the result.
                        Log.i(TAG, "on picture taken ocv not supported")
                        activity.addEventImageInfo(
                            ImageInfo(
                                Constants.OCV_NOT_SUPPORT_RES,
                                ImageRes(croppedSquare.width, croppedSquare.height)
                            )
                        )

                        Dlog.d(
                            TAG,
                            "IMAGE INFO opencvNotSupported croppedSquare width:${croppedSquare.width} height:${croppedSquare.height}"
                        )

                        if (activity.frontProcessing) {
                            activity.mixpanelTrackAPI.trackEvents(
                                activity,
                                Constants.LICENSE_FRONT_SCAN_CAPTURED
                            )
                        } else {
                            activity.mixpanelTrackAPI.trackEvents(
                                activity,
                                Constants.LICENSE_BACK_SCAN_CAPTURED
                            )
                        }
                        // croppedSquare is not recycled on this path because it becomes
                        // capturedImage.
                        activity.capturedImage = croppedSquare
                        if (SDKAppDataPublic.config?.config?.document?.document_show_confirmation_screen == true) {
                            Handler(Looper.getMainLooper()).post(ShowCropPreviewRunnable(this@LicenseScannerPictureListener))
                        }
                    }
                }
            } else {
                Log.e(TAG, "Error occurred - no image received after first crop")
            }
        }


        // This runs on the main thread once the background crop above is done, so the image-info
        // list and capturedImage are complete; saveDataAndSend follows 2000 ms later.
        if (SDKAppDataPublic.config?.config?.document?.document_show_confirmation_screen != true) CoroutineScope(Dispatchers.Main + activity.supervisorJob).launch {
            // cropping is null on the detector path or when the first crop failed; the join is
            // then skipped.
            cropping?.join()
            Log.d(TAG, "Capture success: frontProcessing ${activity.frontProcessing}")
            if (activity.frontProcessing) {
                activity.mixpanelTrackAPI.trackEvents(
                    activity.applicationContext,
                    Constants.LICENSE_FRONTSCAN_SUCCESS
                )
                activity.mixpanelTrackAPI.trackEventWithImageInfo(
                    activity.applicationContext,
                    Constants.IMAGE_INFO,
                    Constants.LIC_FRONT,
                    activity.isAutoCapture,
                    activity.eventImageInfoList,
                    status = Constants.STATUS_SUCCESS
                )
            } else {
                activity.mixpanelTrackAPI.trackEvents(
                    activity.applicationContext,
                    Constants.LICENSE_BACKSCAN_SUCCESS
                )
                activity.mixpanelTrackAPI.trackEventWithImageInfo(
                    activity.applicationContext,
                    Constants.IMAGE_INFO,
                    Constants.LIC_BACK,
                    activity.isAutoCapture,
                    activity.eventImageInfoList,
                    status = Constants.STATUS_SUCCESS
                )
            }

            // The detectors are stopped before the send; the barcode and detection processors are
            // nullable and skipped when absent.
            activity.faceDetectorProcessor.stop()
            activity.textDetectorProcessor.stop()
            activity.barcodeDetectorProcessor?.stop()
            activity.detectionProcessor?.stop()

            // Posted on a Handler rather than delayed inside the coroutine, so cancelling
            // activity.supervisorJob after this point does not stop the send.
            Handler(Looper.getMainLooper()).postDelayed({
                activity.saveDataAndSend()
            }, 2000)
        }

        // Runs synchronously before either coroutine finishes, so scanning is re-enabled while the
        // crop may still be in progress.
        activity.scanningEnabled = true
    }

    companion object {
        /**
         * Log tag for every Log and Dlog call in this listener.
         */
        private const val TAG = "SDLT_LICENSE"
    }
}
