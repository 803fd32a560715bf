/*
 * Takes a shot's first crop together with its raw picture bytes, and settles the front preview in
 * a single process call. Every UI step it triggers is posted with runOnUiThread. With OpenCV and
 * auto capture, it asks ImageUtil for a refined four-sided crop. Depending on the edges found and
 * the brightness, it then shows that crop, falls back to re-cropping the JPEG, or restarts the
 * camera. Every path records at least one ImageInfo entry on the activity. Without OpenCV, or with
 * manual capture, the first crop becomes the preview directly.
 */
package com.dalratix.idplus.scanner.license

import android.graphics.Bitmap
import android.util.Log
import com.dalratix.idplus.model.edge.DocumentSides
import com.dalratix.idplus.model.edge.ImageInfo
import com.dalratix.idplus.model.edge.ImageRes
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.Dlog
import com.dalratix.idplus.util.ImageUtil
import com.dalratix.idplus.util.isBlurry
import com.dalratix.idplus.util.produceBitmap

/**
 * Decides which image becomes activity.capturedImage after a shot and which UI runnable is posted
 * next.
 */
internal class FrontPictureEnhancementTask(
    private val croppedBitmap: Bitmap,
    val activity: LicenseFrontScannerActivity,
    private val pictureData: ByteArray
) {

    /**
     * There are four possible endings. EdgeDetectedPreviewRunnable or KeepOriginalPreviewRunnable
     * is posted when there is a preview. CameraRestartRunnable is posted when there is none.
     * OcvNotSupportedRunnable is posted on the plain path. capturedImage is set only on the paths
     * that post a preview runnable.
     */
    fun process() {
        // Edge-detection refinement runs only when OpenCV is supported and capture was automatic;
        // otherwise the cropped bitmap is used unchanged.
        if (BaseScannerActivity.opencvSupported && activity.isAutoCapture) {
            Dlog.d("SDLT_LICENSE_FRONT", "IMAGE INFO opencvSupported croppedRectangle width:${croppedBitmap.width} height:${croppedBitmap.height}")
            // The first entry, RECT_RESOLUTION, records the size of the bitmap as it came in,
            // before any refinement.
            activity.addEventImageInfo(ImageInfo(Constants.RECT_RESOLUTION, ImageRes(croppedBitmap.width,croppedBitmap.height)))

            // A blurry crop only posts a focus hint, and processing continues with the same
            // bitmap. postValue lets the hint be sent from a thread that is not the main one.
            if (croppedBitmap.isBlurry()) {
                Log.e("SDLT_LICENSE_FRONT", "blur detect posted onPictureTaken")
                activity.licenseWarningsLiveData.postValue("Tap on screen to auto-focus")
            }
            ///////////do second stage edge detection for preview

            ////////////////////cropping attempt
            val fetchedCrop = ImageUtil.fetchHighResCrop(
                croppedBitmap,
                activity.binding.fakeCropperInternal,
                DocumentSides.FourSides,
                false,
                activity
            )
            // croppedBitmap is recycled right after the high-res crop is fetched, so nothing below
            // in this branch may read it.
            croppedBitmap.recycle()

            // highResolutionCrop is the OpenCV Mat later passed to EdgeDetectedPreviewRunnable,
            // which is why its size comes from width() and height() calls.
            val highResolutionCrop = fetchedCrop.edgeData.croppedImage

            Log.d("SDLT_LICENSE_FRONT", "onPictureTaken (ocv supported) edge detection result: $fetchedCrop | isAutoCapture:${activity.isAutoCapture}")
            // A null croppedImage means no high-res crop was produced, so the else branch falls
            // back to cropping the original JPEG bytes.
            if (highResolutionCrop != null){
                // Once a high-res crop exists, fetchedCrop.bitmap is recycled before the preview
                // is built from highResolutionCrop.
                fetchedCrop.bitmap.recycle()
                Dlog.d("SDLT_LICENSE_FRONT", "IMAGE INFO opencvSupported highResolutionCrop math croppedRectangle width:" + highResolutionCrop.width() + " height:" + highResolutionCrop.height())
                // A run that reaches here records two entries: the first crop's size and this
                // refined crop's size.
                activity.addEventImageInfo(ImageInfo(Constants.OCV_SUPPORT_RES, ImageRes(highResolutionCrop.width(),highResolutionCrop.height())))
                // A preview is shown only when all four sides were found and the light was
                // sufficient. Otherwise the camera restarts, with the low-light bubble when dark.
                if (fetchedCrop.edgeData.edgeDetectedAllSides == true
                    && fetchedCrop.brightEnough
                ){
                    // Reaching here needs edgeDetectedAllSides to equal true, so a null value
                    // counts as not found and takes the restart branch. produceBitmap converts the
                    // Mat into the preview bitmap.
                    activity.capturedImage = produceBitmap(highResolutionCrop)
                    Dlog.d("SDLT_LICENSE_FRONT", "IMAGE INFO opencvSupported highResolutionCrop mathToBitmap width:${activity.capturedImage?.width} height:${activity.capturedImage?.height}")
                    activity.runOnUiThread(
                        EdgeDetectedPreviewRunnable(activity, fetchedCrop, highResolutionCrop)
                    )
                }else {
                    if (!fetchedCrop.brightEnough) {
                        Log.e(
                            "SDLT_LICENSE_FRONT",
                            "Not showing preview and showing low light bubble"
                        )

                        val bubbleMsg = activity.getString(R.string.bubble_low_light)
                        activity.updateBubble(bubbleMsg)
                    }
                    // The restart runnable gets this task and the crop. On this path
                    // fetchedCrop.bitmap has already been recycled above.
                    activity.runOnUiThread(CameraRestartRunnable(this, fetchedCrop))
                }
            }else{
                Log.d("SDLT_LICENSE_FRONT", "Going to keep original cropped bitmap as preview")
                // No edges were found, so brightness alone decides between keeping the original
                // crop and restarting.
                if (fetchedCrop.brightEnough) {

                    // Re-crops the original JPEG through the cropper view, using the rotation read
                    // from the same bytes.
                    activity.capturedImage =
                        ImageUtil.cropJPEGImageAutoRotate(
                            pictureData,
                            activity.binding.cropper,
                                true,
                             true,
                            ImageUtil.getPictureRotation(pictureData),
                        false
                        )

                    Dlog.d("SDLT_LICENSE_FRONT", "IMAGE INFO opencvSupported noEdgeDetectedCrop croppedSquare width:${activity.capturedImage?.width} height:${activity.capturedImage?.height}")
                    // A null capturedImage still adds an entry, marked CURRENT_PREVIEW_ERROR, so
                    // every attempt is recorded.
                    activity.capturedImage?.let {
                        // Example: a 1000x630 re-crop records EDGE_NOT_DETECTED_RESOLUTION with
                        // ImageRes(1000, 630).
                        activity.addEventImageInfo(ImageInfo(Constants.EDGE_NOT_DETECTED_RESOLUTION, ImageRes(it.width, it.height)))
                    }?:activity.addEventImageInfo(ImageInfo(Constants.EDGE_NOT_DETECTED_RESOLUTION, null, Constants.CURRENT_PREVIEW_ERROR))
                    // Unlike the dark path below, fetchedCrop.bitmap is not recycled here, and it
                    // is passed on with the runnable.
                    activity.runOnUiThread(
                        KeepOriginalPreviewRunnable(activity, fetchedCrop)
                    )
                }
                else {
                    // No preview follows, so the bitmap is freed before the camera restart is
                    // posted.
                    fetchedCrop.bitmap.recycle() //no preview scenario
                    Log.e(
                        "SDLT_LICENSE_FRONT",
                        "Not bright enough and/or not manual - calling camera open etc - falling back to manual"
                    )
                    activity.runOnUiThread(
                        CameraRestartRunnable(
                            this,
                            fetchedCrop
                        )
                    )
                }
            }
        }else{
            Log.i("SDLT_LICENSE_FRONT", "on picture taken ocv not supported")
            Dlog.d("SDLT_LICENSE_FRONT", "IMAGE INFO opencvNotSupported croppedSquare width:${croppedBitmap.width} height:${croppedBitmap.height} | isAutoCapture:${activity.isAutoCapture}")
            // Example: a 1200x760 first crop is recorded as OCV_NOT_SUPPORT_RES 1200x760. It is
            // then shown as it is, with no blur check and no refinement.
            activity.addEventImageInfo(ImageInfo(Constants.OCV_NOT_SUPPORT_RES, ImageRes(croppedBitmap.width,croppedBitmap.height)))

            // croppedBitmap is not recycled here because the activity now holds it as
            // capturedImage.
            activity.capturedImage = croppedBitmap
            // This path never restarts the camera: whatever the first crop was, it reaches the
            // preview.
            activity.runOnUiThread(
                OcvNotSupportedRunnable(
                    activity
                )
            )
        }
    }
}
