/*
 * Runs a passport capture screen. Camera frames are cropped to an on-screen mask, checked for
 * document edges and light on a background coroutine, and passed to an MRZ reader. A successful
 * read stops detection, is stored in the shared public scan result and is handed to the presenter,
 * which is built with this activity as its view. A captured picture is cropped into currentPreview
 * and played through three timed preview scenes, where the user retakes or accepts it, with a face
 * count when auto capture is on. The flags frameProcessing, mrzDetected and onPreview tie these
 * steps together, and onPause/onResume carry the MRZ through shared preferences.
 */
package com.dalratix.idplus.scanner.passport

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Scene
import com.github.ybq.android.spinkit.style.FadingCircle
import com.google.gson.Gson
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.dalratix.idplus.SDKAppData
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.DalratixSdk
import com.dalratix.idplus.error.DocumentScanError
import com.dalratix.idplus.model.MrzData
import com.dalratix.idplus.model.ScanResult
import com.dalratix.idplus.model.edge.CropData
import com.dalratix.idplus.model.edge.DocumentSides
import com.dalratix.idplus.model.edge.ImageInfo
import com.dalratix.idplus.model.edge.ImageRes
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.scanner.base.VisionImageProcessor
import com.dalratix.idplus.scanner.face.FaceContourDetectorProcessor
import com.dalratix.idplus.scanner.license.SceneTransitions
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.sdk.release.databinding.ActivityPasscodeScannerBinding
import com.dalratix.idplus.settings.SDKSettings
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.Dlog
import com.dalratix.idplus.util.ImageUtil
import com.dalratix.idplus.util.MixpanelTrackAPI
import com.dalratix.idplus.util.isBlurry
import com.dalratix.idplus.util.produceBitmap
import com.dalratix.idplus.util.setIsVisible
import com.dalratix.idplus.util.showDialog
import com.dalratix.idplus.util.vibrateOnDetection
import com.dalratix.idplus.view.HelpBottomSheet
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Implements the passport view contract on top of BaseScannerActivity; it owns the camera binding,
 * the preview scenes, the countdown and the flags that gate frame processing.
 */
class PassportScannerActivity : BaseScannerActivity(), PassportScannerContract.View {

    /**
     * Assigned first thing in onCreate, before the layout is set; every listener and contract
     * callback here reaches it, so none may run earlier.
     */
    private lateinit var presenter: PassportScannerPresenter

    /**
     * Public so that toggleFlash and the preview runnables can reach the views through an activity
     * reference.
     */
    lateinit var binding: ActivityPasscodeScannerBinding

    /**
     * Gate for the frame processor: true while one frame is being cropped or read.
     */
    private var frameProcessing: Boolean = false

    /**
     * Raw picture bytes kept by closeCamera; saved as passportImageLarge on accept and in
     * setGlobalPassportImage.
     */
    private var currentPreviewWithoutCrop: ByteArray? = null
    /**
     * Cropped bitmap shown in the preview scenes and encoded as passportImage;
     * updateCurrentPreview clears it before each new picture.
     */
    private var currentPreview: Bitmap? = null

    /**
     * Set by onMRZSuccess; the countdown's onFinish only offers manual capture while it is false.
     * Cleared on restart and on a resume that retakes.
     */
    private var mrzDetected = false

    /**
     * At most one timer runs: startCountdownScan cancels the old one before starting another, and
     * onMRZSuccess cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Mirrors the help sheet state from its listener; while true, the flash and back buttons only
     * collapse the sheet.
     */
    private var helpSheetExpanded = false

    /**
     * The three scenes are built in showPreview. The end and extracted scenes are lateinit, so
     * they must not be used before showPreview runs.
     */
    private lateinit var endImagePreview: Scene
    private lateinit var extractedInformation: Scene
    /**
     * Nullable, so reStartProcess and acceptImagePassport skip the transition when no preview was
     * ever shown.
     */
    private var startImagePreview: Scene? = null

    private var sharedPreferences: SharedPreferences? = null
    /**
     * True when onPause ran without the activity finishing. onResume uses it to choose between a
     * fresh retake and restoring the stored MRZ.
     */
    private var notFinishingOnPause = false

    /**
     * Parent of every frame coroutine. It is a SupervisorJob, so one failing child does not cancel
     * the others, and onDestroy cancels it to stop pending frame work.
     */
    private val supervisorJob: CompletableJob = SupervisorJob()
    /**
     * Assigned in onCreate; every tracking call goes through ?., so events raised before that are
     * dropped.
     */
    var mixpanelTrackAPI: MixpanelTrackAPI? = null

    /**
     * Only the camera permission is requested.
     */
    override fun getPermissions(): List<String> {
        return listOf(Manifest.permission.CAMERA)
    }

    override fun isAutoCapture(autoCapture: Boolean) {
        isAutoCapture = autoCapture
    }

    /**
     * Starts in auto-capture mode and gives the presenter a fresh passport result together with
     * the public key read from resources.
     */
    override fun initializeView(context: Context) {
        isAutoCapture = true
        val scanResult = ScanResult(ScanResult.DocumentType.PASSPORT)
        val publicKey = resources.getString(R.string.dalratixPublicKey)
        presenter.init(context, scanResult, publicKey)
    }

    /**
     * Returns the screen to scanning: a fresh global result, scanner overlays shown, preview
     * hidden, start scene re-applied, and detection restored. Both flags are cleared first, so the
     * next frame is taken and the countdown may again offer manual capture.
     */
    override fun reStartProcess() {
        Log.d("SDLT_PASSPORT", "reStartProcess called")
        SDKAppData.successfulScanningResult = ScanResult(ScanResult.DocumentType.PASSPORT)
        manageScannerView(true)
        binding.previewFrame.setIsVisible(false)
        startImagePreview?.let {
            SceneTransitions.applyChangeBoundsTransition(it)
        }
        mrzDetected = false

        frameProcessing = false
        restoreDetectionProcess()
    }

    /**
     * Shows or hides the scanning overlays. The mask and its four frame pieces need both scanner
     * and the show_cropper setting; a missing config counts as false. For example, scanner=true
     * with show_cropper=false hides the mask and frames but shows the branding bar, status bar and
     * capture animation. The help sheet is only touched when enable_help is true.
     */
    private fun manageScannerView(scanner: Boolean) {
        Log.d("SDLT_PASSPORT", "manageScannerView called")

        val isShowCropper = SDKAppDataPublic.config?.config?.document?.show_cropper ?: false

        binding.internalMask.setIsVisible(scanner && isShowCropper)
        binding.frameBottom.setIsVisible(scanner && isShowCropper)
        binding.frameLeft.setIsVisible(scanner && isShowCropper)
        binding.frameRight.setIsVisible(scanner && isShowCropper)
        binding.frameTop.setIsVisible(scanner && isShowCropper)
        binding.powerByDalratixConstraint.setIsVisible(scanner)
        binding.bottomStatusBar.setIsVisible(scanner)
        binding.captureAnimationView.setIsVisible(scanner)

        val isHelpSheetEnabled =
            SDKAppDataPublic.config?.config?.document?.enable_help ?: false
        if (isHelpSheetEnabled) {
            if (scanner) binding.helpSheet.showHelp()
            else binding.helpSheet.hideHelp()
        }
    }

    /**
     * Undoes a failed capture. It logs the image info list as a failure and tracks the source tag
     * ("No Preview", "No Face" and so on), then reopens the camera. On the UI thread it shows help
     * and asks the presenter to retake with a fresh result. Clearing onPreview makes a later
     * onResume retake instead of restoring the MRZ.
     */
    fun rejectImagePassport(src: String) {
        Log.d("SDLT_PASSPORT", "calling rejectImagePassport called from $src")

        mixpanelTrackAPI?.trackEventWithImageInfo(
            applicationContext, Constants.IMAGE_INFO, Constants.PASSPORT, isAutoCapture,
            eventImageInfoList, Constants.STATUS_FAILURE
        )
        mixpanelTrackAPI?.trackEventWithAttrs(
            applicationContext, Constants.PASSPORT_REJECTED, Pair("src", src)
        )

        // restart cameraView
        openCamera()
        runOnUiThread {
            binding.helpSheet.showHelp()
            presenter.retakeImage(
                this@PassportScannerActivity,
                ScanResult(ScanResult.DocumentType.PASSPORT)
            )
        }
        onPreview = false
    }

    /**
     * Commits the shown picture. It marks the accept button pressed, moves to the
     * extracted-information scene with the preview, and tracks success. One second later it stores
     * both images in the public result, brings the scanner back and hands the images to the
     * presenter.
     */
    fun acceptImagePassport() {
        Log.d("SDLT_PASSPORT", "acceptImagePassport")

        // The !! lookups throw unless the end-image layout is in the hierarchy; that scene's own
        // accept button is what leads here.
        val imageButton = findViewById<ConstraintLayout>(R.id.view_preview_end_image)!!
            .findViewById<ImageButton>(R.id.acceptImage)!!
        imageButton.background = getDrawable(R.drawable.ic_yes_pressed)
        runOnUiThread {
            SceneTransitions.applyChangeBoundsTransition(extractedInformation)
            findViewById<ConstraintLayout>(R.id.view_preview_extracted_information)!!
                .findViewById<ImageView>(R.id.preview_image)?.setImageBitmap(currentPreview)
        }

        mixpanelTrackAPI?.trackEventWithImageInfo(
            this,
            Constants.IMAGE_INFO,
            Constants.PASSPORT,
            isAutoCapture,
            eventImageInfoList,
            Constants.STATUS_SUCCESS
        )

        // Handler() with no argument posts to the calling thread's looper. The one-second delay
        // keeps the extracted-information scene on screen before the scanner view returns.
        Handler().postDelayed({

            // The cropped bitmap is stored as encoded bytes, and the raw picture goes alongside as
            // the large image. A null preview leaves passportImage null.
            SDKAppDataPublic.successfulScanningResult?.passportImage =
                currentPreview?.let { ImageUtil.bitmapToByteArray(it) }
            SDKAppDataPublic.successfulScanningResult?.passportImageLarge =
                currentPreviewWithoutCrop
            manageScannerView(true)
            binding.previewFrame.setIsVisible(false)

            presenter.acceptTakenImage(
                this,
                SDKAppDataPublic.successfulScanningResult?.passportImageLarge,
                SDKAppDataPublic.successfulScanningResult?.passportImage,
                isAutoCapture
            )
            startImagePreview?.let {
                SceneTransitions.applyChangeBoundsTransition(it)
            }
        }, 1000)
        // Cleared at once rather than after the delay, so a pause during that second is treated as
        // scanning.
        onPreview = false
    }

    private fun setManualButtonVisible(isVisible: Boolean) {
        binding.photoManualButton.setIsVisible(isVisible)
    }

    /**
     * Second step of the preview sequence, posted 500 ms after showPreview. Timeline: showPreview
     * at 0 s, start scene animated at 0.5 s, end scene with buttons at 5.5 s. The !! holds because
     * showPreview assigns startImagePreview before posting this.
     */
    private inner class ShowPreviewTask(private val activity: PassportScannerActivity) :
        Runnable {
        override fun run() {
            manageScannerView(false)
            binding.previewFrame.setIsVisible(true)
            SceneTransitions.applyChangeBoundsTransition(activity.startImagePreview!!)
            Handler().postDelayed(PreviewEndRunnable(activity), 5000)
        }
    }

    /**
     * Final preview step: applies the end scene, puts currentPreview into it and wires the
     * buttons. Accept rejects a null preview with "No Preview". In auto capture it requires at
     * least one detected face. In manual capture it accepts without a face check.
     */
    inner class PreviewEndRunnable(val activity: PassportScannerActivity) :
        Runnable {
        override fun run() {
            SceneTransitions.applyChangeBoundsTransition(activity.endImagePreview)
            findViewById<ConstraintLayout>(R.id.view_preview_end_image)?.let { endImageLayout ->
                endImageLayout.findViewById<ImageView>(R.id.preview_image)
                    ?.setImageBitmap(activity.currentPreview)
                val retake = endImageLayout.findViewById<ImageButton>(R.id.retakeImage)
                retake?.setOnClickListener(RetakeClickListener(this))
                val accept = endImageLayout.findViewById<ImageButton>(R.id.acceptImage)
                accept?.setOnClickListener {
                    if (activity.currentPreview == null) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.image_face_error),
                            Toast.LENGTH_LONG
                        ).show()
                        Log.d(
                            "SDLT_PASSPORT",
                            "rejectImagePassport called from acceptImage click when current preview is null"
                        )
                        rejectImagePassport("No Preview")
                        return@setOnClickListener
                    }
                    if (activity.isAutoCapture) {
                        // currentPreview was checked for null just above, so only the encoding
                        // step decides whether these bytes exist.
                        val bmpByte: ByteArray? =
                            activity.currentPreview?.let { ImageUtil.bitmapToByteArray(it) }
                        // countFaces takes the bytes plus a count callback and an error callback.
                        // When it returns true nothing more happens here and the outcome arrives
                        // through the callbacks; when it returns false the image is rejected at
                        // once with "Final Processing Error".
                        if (FaceContourDetectorProcessor.countFaces(
                                bmpByte!!,
                                {
                                    // A count of 0 rejects with "No Face". Any other count accepts
                                    // the image and then shows the accepted toast.
                                    if (it == 0) {
                                        Toast.makeText(
                                            activity,
                                            activity.getString(R.string.image_no_face_detected),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        Log.d(
                                            "SDLT_PASSPORT",
                                            "rejectImagePassport called from acceptImage click when 0 faces"
                                        )
                                        rejectImagePassport("No Face")
                                    } else {
                                        activity.acceptImagePassport()
                                        Toast.makeText(
                                            activity,
                                            activity.getString(R.string.image_accepted),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                },
                                {
                                    // Error path of the face counter: toast, then reject with
                                    // "Processing Error", which reopens the camera for a retake.
                                    Toast.makeText(
                                        activity,
                                        activity.getString(R.string.image_face_error),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    Log.d(
                                        "SDLT_PASSPORT",
                                        "rejectImagePassport called from acceptImage click when error occurred"
                                    )
                                    rejectImagePassport("Processing Error")
                                })
                        ) {

                        } else {
                            Toast.makeText(
                                activity,
                                activity.getString(R.string.image_face_error),
                                Toast.LENGTH_LONG
                            ).show()
                            Log.d(
                                "SDLT_PASSPORT",
                                "rejectImagePassport called from acceptImage click when no result"
                            )
                            rejectImagePassport("Final Processing Error")
                        }
                    } else {
                        // Manual captures skip face counting entirely.
                        activity.acceptImagePassport()
                    }
                }
            }
        }
    }

    /**
     * Switches from scanning to review. It hides the bubble, stops the detector and sets
     * onPreview. It builds the three scenes over previewFrame, hides help and the scanner
     * overlays, and puts currentPreview into the start layout. The rest of the sequence is posted
     * to ShowPreviewTask after 500 ms.
     */
    override fun showPreview() {
        Log.d("SDLT_PASSPORT", "showPreview called")
        binding.alertBubble.hide()

        detectionProcessor?.stop()
        onPreview = true

        startImagePreview = Scene.getSceneForLayout(
            binding.previewFrame, R.layout.view_passport_preview_start_image, this
        )
        endImagePreview = Scene.getSceneForLayout(
            binding.previewFrame, R.layout.view_passport_preview_end_image, this
        )
        extractedInformation = Scene.getSceneForLayout(
            binding.previewFrame, R.layout.view_preview_extracted_information, this
        )

        binding.helpSheet.hideHelp()

        manageScannerView(false)
        binding.previewFrame.setIsVisible(true)
        // The !! throws if the start-image layout is not in the current hierarchy when this runs.
        findViewById<ConstraintLayout>(R.id.view_preview_start_image)!!
            .findViewById<ImageView>(R.id.preview_image)?.setImageBitmap(
                currentPreview
            )
        Handler().postDelayed(ShowPreviewTask(this), 500)
    }

    /**
     * Hides the manual button and starts a countdown of SDKSettings.PASSPORT_MANUAL_CAPTURE_TIMER
     * ms, ticking each second; the ticks do nothing. If no MRZ was read by the end, it shows the
     * manual button and stops the detector, so only manual capture remains.
     */
    override fun startCountdownScan() {
        setManualButtonVisible(false)
        val progressBar = FadingCircle()
        runOnUiThread {
            // Cancelling first means a repeated call restarts the countdown instead of running two
            // timers.
            countDownTimer?.cancel()
            countDownTimer =
                object : CountDownTimer(SDKSettings.PASSPORT_MANUAL_CAPTURE_TIMER, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                    }

                    override fun onFinish() {
                        if (!mrzDetected) {
                            setManualButtonVisible(true)
                            val onlyManualCapture =
                                SDKAppDataPublic.config?.config?.document?.only_manual_capture
                            // A missing setting counts as false, so the manual-capture hint is
                            // shown unless only_manual_capture is explicitly true.
                            if (onlyManualCapture == null || !onlyManualCapture) {
                                binding.alertBubble.update(getString(R.string.bubble_manual_capture))
                            }
                            detectionProcessor?.stop()
                        }
                    }
                }.start()
        }
    }

    override fun stopProcessor() {
        Log.d("SDLT_PASSPORT", "stopProcessor called")
        detectionProcessor?.stop()
    }

    /**
     * Crops the captured JPEG into currentPreview and returns it encoded, or null. With OpenCV and
     * auto capture, a high-resolution edge crop is tried and checked for edges and light.
     * Otherwise the first mask crop is used as is. In auto capture, every rejection path restores
     * detection.
     */
    override fun updateCurrentPreview(imageData: ByteArray): ByteArray? {
        Log.d("SDLT_PASSPORT", "updateCurrentPreview called")
        // Each picture starts without a preview, so an earlier attempt's is never returned.
        currentPreview = null

        // Example: OpenCV missing and auto capture uses binding.cropper; OpenCV present, or manual
        // capture, uses internalMask.
        val cropViewForCrop =
            if (!opencvSupported && isAutoCapture) binding.cropper
            else binding.internalMask

        // handles rotation of the captured image automatically
        val croppedImage = ImageUtil.cropJPEGImageAutoRotate(
            imageData,
            cropViewForCrop,
            true,
            true,
            ImageUtil.getPictureRotation(imageData),
            false
        )
        // Only the combination of OpenCV and auto capture takes the edge-checked path; manual
        // pictures and devices without OpenCV fall to the else branch below.
        croppedImage?.let { cImage ->
            if (opencvSupported && isAutoCapture) {
                Dlog.d("SDLT_PASSPORT", "IMAGE INFO opencvSupported croppedRectangle width:${cImage.width} height:${cImage.height}")
                addEventImageInfo(
                    ImageInfo(
                        Constants.RECT_RESOLUTION,
                        ImageRes(cImage.width, cImage.height)
                    )
                )
                val hiResCrop = ImageUtil
                    .fetchHighResCrop(cImage, binding.internalMask, DocumentSides.ThreeSides, false, this)

                Log.d(
                    "SDLT_PASSPORT",
                    "updateCurrentPreview edge detection result: " +
                            "$hiResCrop | isAutoCapture: $isAutoCapture"
                )

                // Once an edge crop exists, both source bitmaps are recycled and only highRes
                // remains, converted to a bitmap if accepted.
                hiResCrop.edgeData.croppedImage?.let { highRes ->
                    hiResCrop.bitmap.recycle()
                    cImage.recycle()
                    Dlog.d("SDLT_PASSPORT", "IMAGE INFO opencvSupported highResolutionCrop math fetchHighResCrop width:${highRes.width()} height:${highRes.height()}")
                    addEventImageInfo(
                        ImageInfo(
                            Constants.OCV_SUPPORT_RES,
                            ImageRes(
                                highRes.width(),
                                highRes.height()
                            )
                        )
                    )
                    // A null edge flag counts as not detected. Example: all sides null, three
                    // sides true, bright → accepted as preview. Both flags false, or brightEnough
                    // false → currentPreview stays null, detection restarts, and the method
                    // returns null.
                    if ((isAutoCapture &&
                                hiResCrop.edgeData.edgeDetectedAllSides != true &&
                                hiResCrop.edgeData.edgeDetectedThreeSides != true)
                        || !hiResCrop.brightEnough
                    ) {
                        Log.e(
                            "SDLT_PASSPORT", "cropped was not null, didn't set current preview"
                                    + " - brightEnough: ${hiResCrop.brightEnough}"
                                    + " | isAutoCapture: $isAutoCapture"
                        )
                        if (isAutoCapture) restoreDetectionProcess()
                    } else {
                        Log.d("SDLT_PASSPORT", "Setting cropped as current preview")
                        currentPreview = produceBitmap(highRes)
                    }
                } ?: kotlin.run {
                    Dlog.d("SDLT_PASSPORT", "IMAGE INFO opencvSupported croppedRectangle width:${cImage.width} height:${cImage.height}")

                    // No edge crop: cImage is recycled on both sides of this test. The fallback
                    // re-crop happens only when the image is bright enough and auto capture is
                    // off.
                    if (!hiResCrop.brightEnough || isAutoCapture) {
                        Log.e(
                            "SDLT_PASSPORT", "cropped was null, still didn't set current preview"
                                    + " - brightEnough: ${hiResCrop.brightEnough}"
                                    + " | isAutoCapture: $isAutoCapture"
                        )
                        cImage.recycle()
                        if (isAutoCapture) {
                            /**
                             * ensure autocapture is restarted only when it is on
                             */
                            restoreDetectionProcess()
                        } else {
                            Log.d("SDLT_PASSPORT", "AutoCapture false")
                        }
                    } else {
                        Log.d("SDLT_PASSPORT", "Showing original but smaller passport scan")
                        cImage.recycle()
                        // Re-crops the original bytes against binding.cropper. The image info
                        // records either the resulting size or CURRENT_PREVIEW_ERROR when that
                        // crop is null.
                        currentPreview = ImageUtil.cropJPEGImageAutoRotate(
                            imageData, binding.cropper,
                            true, true, ImageUtil.getPictureRotation(imageData), false
                        )
                        currentPreview?.let {
                            addEventImageInfo(
                                ImageInfo(
                                    Constants.EDGE_NOT_DETECTED_RESOLUTION,
                                    ImageRes(
                                        it.width,
                                        it.height
                                    )
                                )
                            )
                        } ?: kotlin.run {
                            addEventImageInfo(
                                ImageInfo(
                                    Constants.EDGE_NOT_DETECTED_RESOLUTION,
                                    null,
                                    Constants.CURRENT_PREVIEW_ERROR
                                )
                            )
                        }
                    }
                }

                // The low-light bubble is posted to the UI thread whether or not an edge crop was
                // found.
                if (!hiResCrop.brightEnough) {
                    Log.e("SDLT_PASSPORT", "showing low light bubble")
                    runOnUiThread(PassportAlertUpdater(
                        this, getString(R.string.bubble_low_light)))
                } else {
                    Log.d("SDLT_PASSPORT", "brightEnough true")
                }
            } else {
                Log.i("SDLT_PASSPORT", "updateCurrentPreview - ocv not supported")
                Dlog.d("SDLT_PASSPORT", "IMAGE INFO opencvNotSupported croppedSquare width:${cImage.width} height:${cImage.height} | isAutoCapture: $isAutoCapture")
                // The first crop becomes the preview directly and is therefore not recycled.
                currentPreview = cImage
                addEventImageInfo(
                    ImageInfo(
                        Constants.OCV_NOT_SUPPORT_RES,
                        ImageRes(
                            cImage.width,
                            cImage.height
                        )
                    )
                )
            }
        } ?: kotlin.run {
            // The first crop failed: nothing is previewed, detection restarts, and the method
            // returns null.
            Log.e(
                "SDLT_PASSPORT",
                "Error occurred" +
                        " - no image received after first crop"
            )
            restoreDetectionProcess()
        }
        // Returns the current preview as bytes, or null when no branch above set it.
        return currentPreview?.let { ImageUtil.bitmapToByteArray(it) }
    }

    /**
     * Bubble updates are posted to the UI thread because the frame coroutines call this from the
     * IO dispatcher.
     */
    private fun updateBubble(activity: PassportScannerActivity, msg: String) {
        activity.runOnUiThread(
            PassportAlertUpdater(activity, msg)
        )
    }

    /**
     * Wires the help sheet, toolbar, camera and manual button. Collapsing the help sheet asks the
     * presenter for a retake. While the sheet is expanded, flash does nothing and back collapses
     * it; otherwise back asks to confirm cancelling. Existing camera listeners are cleared first,
     * so calling this again does not stack picture callbacks.
     */
    override fun setupListeners() {
        binding.helpSheet.addStateChangeListener(object :
            HelpBottomSheet.HelpSheetStateObserver {
            override fun onStateChanged(isExpanded: Boolean) {
                helpSheetExpanded = isExpanded
                if (!isExpanded) {
                    presenter.retakeImage(
                        this@PassportScannerActivity
                        , ScanResult(ScanResult.DocumentType.PASSPORT)
                    )
                }

            }
        })

        // setting up listeners for toolbar navigations
        binding.toolbar.flashIcon.setOnClickListener {
            if (!helpSheetExpanded) {
                toggleFlash(this)
            }
        }

        binding.toolbar.backButton.setOnClickListener {
            if (!helpSheetExpanded) {
                showDialog(
                    this,
                    this.getString(R.string.alert_doc_cancel_title),
                    this.getString(R.string.alert_doc_cancel_message),
                    this.getString(R.string.alert_doc_positive_button),
                    this.getString(R.string.alert_doc_negative_button)
                )
            } else showHelpCollapsed()

        }

        // adding CameraListener
        binding.cameraView.clearCameraListeners()
        binding.cameraView.addCameraListener(object : CameraListener() {
            // Each picture starts a new image info list with the raw resolution. The bytes and the
            // current capture mode go to the presenter.
            override fun onPictureTaken(result: PictureResult) {
                Log.d("SDLT_PASSPORT", "addCameraListener onPictureTaken called")
                Dlog.d("SDLT_PASSPORT", "IMAGE INFO rawImage width:${result.size.width} height:${result.size.height}")
                clearEventImageInfoList()
                addEventImageInfo(
                    ImageInfo(
                        Constants.RAW_RESOLUTION,
                        ImageRes(result.size.width, result.size.height)
                    )
                )
                presenter.pictureTaken(
                    this@PassportScannerActivity,
                    result.data,
                    isAutoCapture
                )
            }
        })
        binding.photoManualButton.setOnClickListener {
            Log.d(
                "SDLT_PASSPORT",
                "Manual camera button clicked"
            )
            // Switches to manual mode for the rest of the scan; only initializeView or the
            // isAutoCapture override set it true again.
            isAutoCapture = false
            mixpanelTrackAPI?.trackEvents(
                applicationContext,
                Constants.PASSPORT_SCAN_MANUAL
            )
            binding.cameraView.takePicture()
        }
    }

    fun showHelpCollapsed() {
        binding.helpSheet.showCollapsed()
    }

    /**
     * Hides the same five mask pieces that manageScannerView gates on show_cropper.
     */
    override fun hideCropper() {
        binding.internalMask.setIsVisible(false)
        binding.frameTop.setIsVisible(false)
        binding.frameLeft.setIsVisible(false)
        binding.frameRight.setIsVisible(false)
        binding.frameBottom.setIsVisible(false)
    }

    override fun disableHelpView() {
        binding.helpSheet.hideHelp()
        // Bottom padding is removed. The status bar is pinned below powerByDalratixConstraint and to
        // the parent bottom. The new params replace the old ones entirely.
        binding.bottomStatusBar.setPadding(
            binding.bottomStatusBar.paddingLeft,
            binding.bottomStatusBar.paddingTop,
            binding.bottomStatusBar.paddingRight,
            0
        )
        val params = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        params.bottomToBottom = ConstraintSet.PARENT_ID
        params.topToBottom = R.id.powerByDalratixConstraint
        params.setMargins(0, 0, 0, 0)
        binding.bottomStatusBar.layoutParams = params
    }

    override fun hideFlashButton() {
        binding.toolbar.flashIcon.setIsVisible(false)
    }

    /**
     * Called on resume and after a rejection, since the camera is closed on pause and when a
     * picture is kept.
     */
    override fun openCamera() {
        Log.d("SDLT_PASSPORT", "openCamera")
        binding.cameraView.open()
    }

    /**
     * Vibrates and hides help, then takes the picture on the UI thread; the result arrives in the
     * onPictureTaken listener.
     */
    override fun takePicture() {
        vibrateOnDetection()
        binding.helpSheet.hideHelp()
        runOnUiThread {
            binding.cameraView.takePicture()
        }
    }

    /**
     * OFF switches to TORCH, a continuous light, and updates the icon; any other mode, such as
     * TORCH or AUTO, goes back to OFF.
     */
    private fun toggleFlash(activity: PassportScannerActivity) {
        if (activity.binding.cameraView.flash == Flash.OFF) {
            activity.binding.toolbar.flashIcon.toggle(true)
            activity.binding.cameraView.flash = Flash.TORCH
        } else {
            activity.binding.toolbar.flashIcon.toggle(false)
            activity.binding.cameraView.flash = Flash.OFF
        }
    }

    /**
     * Builds a new MRZ reader whose every callback frees frameProcessing, so the next frame can be
     * taken. On success it stops detection and the countdown and marks the MRZ found. It then
     * shows the keep-steady bubble, stores the data in the public result and hands it to the
     * presenter.
     */
    override fun getDetectionProcessor(): VisionImageProcessor? {
       return  OcrMrzDetectorProcessor(object : OcrMrzDetectorProcessor.MRZCallback {
            override fun onFailure(e: Exception) {
                Log.d("SDLT_PASSPORT", "VisionImageProcessor onFailure called")
                frameProcessing = false
            }

            override fun onMRZSuccess(mrzData: MrzData, image: Bitmap) {
                Log.d("SDLT_PASSPORT", "VisionImageProcessor onMRZSuccess called")

                stopDetectionProcess()
                countDownTimer?.cancel()
                frameProcessing = false

                mrzDetected = true

                binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))

                SDKAppDataPublic.successfulScanningResult?.mrzData = mrzData
                presenter.mrzSuccess(this@PassportScannerActivity, mrzData)
            }

            override fun onMRZFailure() {
                Log.d("SDLT_PASSPORT", "VisionImageProcessor onMRZFailure called")
                // A failed MRZ parse is tracked, and scanning simply continues on the next frame.
                mixpanelTrackAPI?.trackEvents(
                    applicationContext, Constants.MRZ_DATA_ERROR)
                frameProcessing = false
            }

            override fun onReadFrame(fullRead: String) {
                Log.d("SDLT_PASSPORT", "VisionImageProcessor onReadFrame called")
                frameProcessing = false

            }

        })
    }

    /**
     * Per-frame pipeline: skipped in manual mode. A frame is cropped to the mask; the heavy work
     * runs in a coroutine child of supervisorJob. launch(Dispatchers.IO) replaces the scope's Main
     * dispatcher, so the body runs on IO threads.
     */
    override fun getFrameProcessor(): FrameProcessor {
        return object : FrameProcessor {
            override fun process(frame: Frame) {
                try {

                    if (presenter.isManual()) {
                        return
                    }

                    // Only one frame is in flight at a time. The flag is cleared at the end of the
                    // edge-check path, by every detection callback, in onResume and in
                    // reStartProcess, and here when no crop comes or a step throws. Frames
                    // arriving meanwhile are dropped, not queued.
                    if (frameProcessing) return
                    frameProcessing = true

                    // The NV21 frame is cropped to the internal mask. A null result schedules no
                    // work and frees the flag.
                    val bitmap: Bitmap? = ImageUtil.cropNV21WithMask(
                        frame.getData<ByteArray>(), frame.size.width, frame.size.height, binding.internalMask, true
                    )

                    if (bitmap != null) {
                        CoroutineScope(Dispatchers.Main + supervisorJob).launch(Dispatchers.IO) {
                            // Without OpenCV, a downsized mask crop goes straight to the reader.
                            // The gate stays closed until one of the reader's callbacks frees it.
                            if (!opencvSupported) {
                                Log.i("SDLT_PASSPORT", "ocv not supported - calling detection processor with low size bmp")
                                detectionProcessor?.process(
                                    ImageUtil.lowSizeBmp(
                                        bitmap, binding.internalMask
                                    )
                                )
                                bitmap.recycle()
                            } else {
                                // The blur check only updates the bubble when show_cropper is on;
                                // it does not stop the frame.
                                if (SDKAppDataPublic.config?.config?.document?.show_cropper == true) {
                                    if (bitmap.isBlurry()) {
                                        updateBubble(this@PassportScannerActivity,
                                            getString(R.string.passport_blur_detected)
                                        )
                                    }
                                }

                                // The low-resolution crop yields edge flags, a brightness verdict
                                // and its own bitmap, so the source bitmap can be recycled right
                                // away.
                                val idTypePresence: CropData = ImageUtil.fetchLowResCrop(
                                    bitmap, binding.internalMask, false, this@PassportScannerActivity
                                )
                                bitmap.recycle()

                                showEdgeDetected(idTypePresence.edgeData.edgeDetectedAllSides == true
                                        || idTypePresence.edgeData.edgeDetectedThreeSides == true)
                                Log.d("SDLT_PASSPORT", "Intermediate passport edge data: $idTypePresence")
                                // Example: three sides true and bright → bitmap goes to the
                                // reader. No side flags true → bitmap recycled and frame dropped.
                                // Edges found but dark → dropped with the low-light bubble.
                                if ((idTypePresence.edgeData.edgeDetectedAllSides != true
                                            && idTypePresence.edgeData.edgeDetectedThreeSides != true)
                                    || !idTypePresence.brightEnough
                                ) {
                                    idTypePresence.bitmap.recycle()
                                    if (!idTypePresence.brightEnough) {
                                        Log.e("SDLT_PASSPORT", "showing low light bubble")
                                        updateBubble(this@PassportScannerActivity,
                                            getString(R.string.bubble_low_light))
                                    }
                                    Log.e("SDLT_PASSPORT", "Neither 3, nor 4 edges detected")
                                } else {
                                    Log.d("SDLT_PASSPORT",
                                        "Exec on bitmap - id present " +
                                                "- 3 or 4 edges detected - " +
                                                "starting detection processor")
                                    updateBubble(this@PassportScannerActivity,
                                        getString(R.string.license_status_bar_keep_steady))
                                    detectionProcessor?.process(
                                        idTypePresence.bitmap
                                    )
                                }
                                // On the OpenCV path the gate opens as soon as the frame is handed
                                // off, whichever branch ran, without waiting for the reader's
                                // result.
                                frameProcessing = false
                            }
                        }
                    } else frameProcessing = false
                } catch (e: Exception) {
                    Log.e("SDLT_PASSPORT", "ex in frameProcessor: ${e.localizedMessage}")
                    frameProcessing = false
                }
            }
        }
    }

    /**
     * Copies the current images into SDKAppData's result, not SDKAppDataPublic's.
     */
    override fun setGlobalPassportImage() {
        Log.d("SDLT_PASSPORT", "setGlobalPassportImage called")
        SDKAppData.successfulScanningResult?.passportImage =
            currentPreview?.let { ImageUtil.bitmapToByteArray(it) }
        SDKAppData.successfulScanningResult?.passportImageLarge = currentPreviewWithoutCrop
    }

    /**
     * Serializes the public MRZ with Gson under "mrzData" and writes it synchronously with commit.
     * A null MRZ is written as the JSON text null and reads back as null.
     */
    private fun storeOnShared() {
        Log.d("SDLT_PASSPORT", "storeOnShared called")
        sharedPreferences =
            getSharedPreferences("user_preferences.xml", Context.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        val gson = Gson()
        val json: String = gson.toJson(
            SDKAppDataPublic.successfulScanningResult?.mrzData
        )
        editor?.putString("mrzData", json)
        editor?.commit()
    }

    /**
     * Restores the MRZ saved by storeOnShared into the public result, replacing whatever it held.
     */
    private fun readFromShared() {
        Log.d("SDLT_PASSPORT", "readFromShared called")
        sharedPreferences =
            getSharedPreferences("user_preferences.xml", Context.MODE_PRIVATE)
        val gson = Gson()
        val json: String? = sharedPreferences?.getString("mrzData", "")
        SDKAppDataPublic.successfulScanningResult?.mrzData =
            gson.fromJson(json, MrzData::class.java)
    }

    /**
     * Releases the camera and keeps the raw picture bytes as the large image for accept or
     * setGlobalPassportImage.
     */
    override fun closeCamera(imageData: ByteArray) {
        Log.d("SDLT_PASSPORT", "closeCamera")
        binding.cameraView.close()
        currentPreviewWithoutCrop = imageData
    }

    /**
     * Reopens the camera when permission is held and frees the frame gate. Example: a pause
     * mid-scan (not finishing, not previewing) clears mrzDetected and retakes.
     */
    override fun onResume() {
        super.onResume()
        checkAndLogOpenCvFunction("passport", mixpanelTrackAPI)
        Log.d("SDLT_PASSPORT", "onResume called")
        if (permissionsGranted) {
            setManualButtonVisible(false)
            manageScannerView(true)
            binding.previewFrame.setIsVisible(false)
            openCamera()

        }
        frameProcessing = false
        if (notFinishingOnPause && !onPreview) {
            mrzDetected = false
            presenter.retakeImage(
                this, ScanResult(ScanResult.DocumentType.PASSPORT)
            )
        }
        // A scan resumed on its preview gets back the MRZ stored when it paused; a new or restarted
        // scan keeps its fresh result.
        if (notFinishingOnPause && onPreview) readFromShared()
    }

    /**
     * Records whether the activity will come back before releasing the camera and detection. The
     * MRZ is saved before super.onPause.
     */
    override fun onPause() {
        Log.d("SDLT_PASSPORT", "onPause called")
        notFinishingOnPause = !isFinishing
        binding.cameraView.close()
        stopDetectionProcess()
        storeOnShared()
        super.onPause()
    }

    /**
     * Always returns RESULT_OK. An error extra is added only when barcode and MRZ are both missing
     * and barcode_check is true. If anything throws, it is logged and the activity does not
     * finish.
     */
    override fun sendData() {
        try {
            if (SDKAppDataPublic.successfulScanningResult?.barcodeData == null
                && SDKAppDataPublic.successfulScanningResult?.mrzData == null
                && SDKAppDataPublic.config?.config?.document?.barcode_check == true
            ) {
                intent.putExtra(
                    "error",
                    DocumentScanError("MRZ code not detected").toJSON()
                )
            }

            setResult(Activity.RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            Log.e("SDLT_PASSPORT", e.toString())
        }
    }

    /**
     * Releases the camera and cancels all frame coroutines before the activity goes.
     */
    override fun onDestroy() {
        binding.cameraView.destroy()
        supervisorJob.cancel()
        super.onDestroy()
    }

    override fun handleHelp() {
        binding.toolbar.helpIcon.setOnClickListener {
            binding.helpSheet.showExpanded()
        }
    }

    /**
     * With help expanded, back only collapses it. Otherwise the cancel is tracked and
     * RESULT_CANCELED is set with a "Scan cancelled by user" error before the activity closes.
     */
    override fun onBackPressed() {
        if (helpSheetExpanded) {
            showHelpCollapsed()
        } else {
            mixpanelTrackAPI?.trackEvents(
                applicationContext,
                Constants.PASSPORT_SCAN_CANCEL_BY_USER
            )
            val intent = Intent()
            intent.putExtra(
                "error",
                DocumentScanError("Scan cancelled by user").toJSON()
            )
            setResult(Activity.RESULT_CANCELED, intent)
            super.onBackPressed()
        }
    }

    /**
     * Builds the presenter before inflating the layout, then shows the passport title and reads
     * the config. The scanner overlays are applied 500 ms later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = PassportScannerPresenter(
            this, DalratixSdk.Instance,
            MixpanelTrackAPI(), ScannerRepository(config)
        )
        binding = ActivityPasscodeScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.scanDocumentText.text = getString(R.string.passport_scanner_title)
        readConfig()

        setCameraView(binding.cameraView)
        mixpanelTrackAPI = MixpanelTrackAPI()
        Handler().postDelayed({
            manageScannerView(true)
        }, 500)
    }

    companion object
}
