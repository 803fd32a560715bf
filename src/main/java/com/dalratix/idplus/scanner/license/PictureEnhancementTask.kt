/*
 * Turns a captured picture of the license back into a preview image and decides whether to show it
 * or reopen the camera. With OpenCV and auto capture on, it posts a blur hint, runs a
 * high-resolution four-sided edge crop, and records each stage's resolution on the activity. A
 * crop with all edges found and enough light becomes the edge-crop preview. If no crop comes back
 * but the light is good, a crop taken from the raw JPEG bytes is shown instead. Dark or incomplete
 * results reset auto capture and reopen the camera, and any other case previews the cropped bitmap
 * directly.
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

internal class PictureEnhancementTask(
    private val croppedBitmap: Bitmap,
    private val activity: LicenseBackScannerActivity,
    private val pictureData: ByteArray
) {
    fun process() {
        // The else branch runs both when OpenCV is missing and when auto capture is off, so manual
        // captures with OpenCV skip edge detection and the brightness check.
        if (BaseScannerActivity.opencvSupported && activity.isAutoCapture) {
            Dlog.d(
                TAG,
                "IMAGE INFO opencvSupported croppedRectangle width:${croppedBitmap.width} height:${croppedBitmap.height}"
            )
            // This appends to the event image info list that PictureCaptureListener clears and
            // seeds with the raw picture size for each capture.
            activity.addEventImageInfo(ImageInfo(Constants.RECT_RESOLUTION, ImageRes(croppedBitmap.width, croppedBitmap.height)))

            croppedBitmap.let {
                // The blur check only posts a focus hint, and processing continues either way.
                if (it.isBlurry()) {
                    Log.e(TAG, "blur detect posted onPictureTaken")
                    activity.bubbleLiveData.postValue("Tap on screen to auto-focus")
                }
            }

            // croppedBitmap is recycled as soon as the high-resolution crop is computed, so the
            // branches below use only data.bitmap, croppedImage or pictureData.
            ImageUtil.fetchHighResCrop(croppedBitmap,activity.binding.fakeCropperInternal, DocumentSides.FourSides, false, activity)
                .let { data ->
                    croppedBitmap.recycle()
                    val croppedImage = data.edgeData.croppedImage
                    Log.d(
                        TAG,
                        "onPictureTaken (ocv supported) edge detection result: $data | isAutoCapture:${activity.isAutoCapture}"
                    )
                    // If a crop exists, data.bitmap is freed and the preview is built from
                    // croppedImage. If it is null, data.bitmap stays alive for
                    // ShowOriginalPreviewRunnable in the bright case and is freed only in the dark
                    // case.
                    if (croppedImage != null) {
                        data.bitmap.recycle()
                        Dlog.d(
                            TAG,
                            "IMAGE INFO opencvSupported highResolutionCrop math croppedRectangle width:${croppedImage.width()} height:${croppedImage.height()}"
                        )
                        activity.addEventImageInfo(
                            ImageInfo(
                                Constants.OCV_SUPPORT_RES,
                                ImageRes(croppedImage.width(), croppedImage.height())
                            )
                        )

                        // The edge-crop preview is shown only when all sides were found and the
                        // image is bright enough. Otherwise the camera reopens for another
                        // picture, with a low-light hint when dark.
                        if (data.edgeData.edgeDetectedAllSides == true && data.brightEnough) {
                            activity.previewBitmap =
                                produceBitmap(croppedImage)
                            Dlog.d(
                                TAG,
                                "IMAGE INFO opencvSupported highResolutionCrop mathToBitmap width:${activity.previewBitmap?.width} height:${activity.previewBitmap?.height}"
                            )
                            activity.runOnUiThread(ShowEdgeCropPreviewRunnable(activity, data, croppedImage))
                        } else {
                            if (!data.brightEnough) {
                                Log.e(
                                    TAG,
                                    "Not showing preview and showing low light bubble"
                                )
                                activity.updateBubble(activity.getString(R.string.bubble_low_light))
                            }
                            // Camera view work has to run on the UI thread. Timers are cancelled
                            // and auto capture is reset before the camera reopens for another
                            // picture.
                            activity.runOnUiThread {
                                if (activity.isAutoCapture) {
                                    activity.cancelCountdownTimers()
                                    activity.resetAutoCapture()
                                }
                                activity.isCameraActive = true
                                activity.isPreviewHidden = true
                                activity.binding.cameraView.open()
                            }
                        }
                    } else {
                        Log.d(TAG, "Going to keep original cropped bitmap as preview")
                        if (data.brightEnough) {
                            // The fallback preview is cropped again from the raw JPEG bytes, using
                            // the rotation read from those bytes, because croppedBitmap has
                            // already been recycled.
                            activity.previewBitmap =
                                ImageUtil.cropJPEGImageAutoRotate(
                                    pictureData, activity.binding.cropper,
                                    true, true,
                                    ImageUtil.getPictureRotation(pictureData),
                                    false
                                )
                            Dlog.d(
                                TAG,
                                "IMAGE INFO opencvSupported noEdgeDetectedCrop croppedSquare  width:${activity.previewBitmap?.width} height:${activity.previewBitmap?.height}"
                            )
                            // A null preview is still recorded, as an entry with no resolution and
                            // the CURRENT_PREVIEW_ERROR code.
                            activity.previewBitmap
                                ?.let { image ->
                                    activity.addEventImageInfo(
                                        ImageInfo(
                                            Constants.EDGE_NOT_DETECTED_RESOLUTION,
                                            ImageRes(image.width, image.height)
                                        )
                                    )
                                } ?: run {
                                    activity.addEventImageInfo(
                                        ImageInfo(
                                            Constants.EDGE_NOT_DETECTED_RESOLUTION,
                                            null,
                                            Constants.CURRENT_PREVIEW_ERROR
                                        )
                                    )
                                }
                            activity.runOnUiThread(ShowOriginalPreviewRunnable(activity, data))
                        } else {
                            // This is the same recovery as the incomplete-edge case above, done
                            // after freeing the crop bitmap that will not be shown.
                            data.bitmap.recycle()
                            Log.d(TAG, "Not bright enough and/or not manual - calling camera open etc - falling back to manual")
                            activity.runOnUiThread {
                                if (activity.isAutoCapture) {
                                    activity.cancelCountdownTimers()
                                    activity.resetAutoCapture()
                                }
                                activity.isCameraActive = true
                                activity.isPreviewHidden = true
                                activity.binding.cameraView.open()
                            }
                        }

                    }
                }
        } else {
            Log.i(
                TAG,
                "open cv not supported - not doing edge detection, neither brightness check"
            )
            activity.addEventImageInfo(
                ImageInfo(
                    Constants.OCV_NOT_SUPPORT_RES,
                    ImageRes(croppedBitmap.width, croppedBitmap.height)
                )
            )
            // Here croppedBitmap itself becomes previewBitmap, so it is not recycled in this
            // branch.
            activity.previewBitmap = croppedBitmap

            Dlog.d(
                TAG,
                "IMAGE INFO opencvNotSupported croppedSquare width:${croppedBitmap.width} height:${croppedBitmap.height} | isAutoCapture:${activity.isAutoCapture}"
            )
            activity.runOnUiThread(OpenCvUnsupportedRunnable(activity))
        }
    }

    companion object {
        private const val TAG = "SDLT_LICENSE_BACK"
    }
}
