/*
 * Runs the selfie capture screen. Once camera permission is granted, the presenter is initialised
 * and given this activity as its SelfiePresenterContract.View. Camera frames reach a face contour
 * processor, whose callbacks post four LiveData flags (face found, in position, eyes closed, blink
 * detected); one observer on their merged value starts an automatic capture. A countdown falls
 * back to a manual capture button if no capture happens in time. Each picture is checked for
 * network and passed to the presenter, then shown on an optional confirmation scene: accept hands
 * the uncropped bytes to the presenter, and reject restores the camera and restarts scanning.
 */
package com.dalratix.idplus.scanner.selfie

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.Image
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.transition.Scene
import androidx.transition.TransitionManager
import com.github.ybq.android.spinkit.style.Circle
import com.google.mlkit.vision.face.Face
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.frame.Frame
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.DalratixSdk
import com.dalratix.idplus.error.SelfieScanError
import com.dalratix.idplus.model.SelfieScanResult
import com.dalratix.idplus.model.edge.ImageInfo
import com.dalratix.idplus.model.edge.ImageRes
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.scanner.base.FrameMetadata
import com.dalratix.idplus.scanner.face.FaceContourDetectorProcessor
import com.dalratix.idplus.scanner.license.SceneTransitions.applyChangeBoundsTransition
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.sdk.release.databinding.ActivitySelfieDetectorBinding
import com.dalratix.idplus.settings.SDKSettings
import com.dalratix.idplus.util.ActivityUtils
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.Dlog
import com.dalratix.idplus.util.ImageUtil
import com.dalratix.idplus.util.MixpanelTrackAPI
import com.dalratix.idplus.util.getCameraFrontRotation
import com.dalratix.idplus.util.isNetworkAvailable
import com.dalratix.idplus.util.mergeBooleanWithAnd
import com.dalratix.idplus.util.setIsVisible
import com.dalratix.idplus.util.showDialog
import com.dalratix.idplus.util.vibrateOnDetection
import com.dalratix.idplus.view.ColorfulSnackbar
import com.dalratix.idplus.view.HelpBottomSheet
import kotlinx.coroutines.SupervisorJob

class SelfieActivity : ActivityUtils(), FaceContourDetectorProcessor.FaceScannerCallback,
    SelfiePresenterContract.View {


    /**
     * Sends analytics events. It is separate from the MixpanelTrackAPI instance handed to the
     * presenter in onCreate.
     */
    var mixpanelTrackAPI: MixpanelTrackAPI? = null
    private lateinit var extractedInformation: Scene
    lateinit var binding: ActivitySelfieDetectorBinding
    private lateinit var presenter: SelfiePresenter
    /**
     * Read from config in onCreate. The ellipse mask is shown only while this is true, both at
     * creation and in setCaptureUiVisible.
     */
    private var showCropper = false
    /**
     * Cancelled in onDestroy.
     */
    private val job = SupervisorJob()
    /**
     * Posts and removes blinkSnackbarRunnable. The other delayed steps in this class use their own
     * new Handler instances, so removeCallbacks on this one does not reach them.
     */
    @JvmField
    val handler = Handler()
    /**
     * Set by onPause and not cleared in this class. After the first pause, every later onResume
     * runs the full reset of the capture UI.
     */
    private var paused: Boolean = false
    /**
     * Mirrors the help sheet state reported by its listener. Back navigation uses it to collapse
     * help instead of leaving.
     */
    private var helpExpanded = false
    /**
     * Guards against adding the help sheet listener more than once when setupListeners runs again.
     */
    private var helpSheetObserved = false
    /**
     * Non-null while the permission-denied dialog is open. Its dismiss listener clears it.
     */
    private var permissionDialog: AlertDialog? = null

    /**
     * True while a captured image is on screen or a capture has been triggered. The blink hint
     * stays hidden while it is true.
     */
    private var previewShowing = false
    @JvmField
    var blinkSnackbar: ColorfulSnackbar? = null
    /**
     * Null until initializeDetector sets it to false. Every face scan callback sets it back to
     * false.
     */
    internal var faceScanBusy: Boolean? = null
    /**
     * Starts true and is set to false when the merged flags trigger a capture. initializeDetector
     * sets it to true again.
     */
    internal var faceScanPending: Boolean = true
    /**
     * Blocks a second takePicture while one is in flight. onPictureTaken clears it.
     */
    private var takingPicture: Boolean = false
    /**
     * faceFound, faceInPosition, blinkDetected and eyesClosed are written only with postValue.
     * initializeDetector resets all four to false for a new attempt.
     */
    private var faceFound: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    private var faceInPosition: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    private var blinkDetected: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    private var eyesClosed: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    private var faceProcessor: FaceContourDetectorProcessor? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Once true, the countdown's onFinish no longer switches to manual capture. initializeDetector
     * sets it true and observeEyesAndFace sets it false.
     */
    private var captureTriggered: Boolean = false
    private lateinit var noInternetSnackbar: ColorfulSnackbar
    /**
     * Cropped bitmap used only to display the image on the extracted-information scene.
     */
    private var currentPreview: Bitmap? = null
    /**
     * Uncropped JPEG bytes from setNormalImagePreview. These, not the cropped bitmap, are what
     * onImageAccepted receives.
     */
    var currentPreviewWithoutCrop: ByteArray? = null
    private lateinit var endImagePreview: Scene
    private var startImagePreview: Scene? = null
    @JvmField
    val blinkSnackbarRunnable = Runnable {
        blinkSnackbar = ColorfulSnackbar(
            view = binding.scannerView,
            message = (getString(R.string.blink_to_selfie)),
            length = 5000
        ).apply {
            if (!previewShowing)
                show()
            else
                hide()
        }
    }
    private fun scheduleBlinkSnackbar() {
        if (!presenter.manualOnly) {
            // Four seconds after scheduling, the blink hint appears unless the screen is in
            // manual-only mode.
            handler.postDelayed(blinkSnackbarRunnable, 4000L)
        }
    }

    /**
     * Feeds one camera frame to the face processor. Byte-array frames are wrapped in FrameMetadata
     * with their size and view rotation; Image frames pass the image and rotation directly. Frames
     * of any other data class are ignored. After stopDetectionProcess sets faceProcessor to null,
     * frames are dropped silently. Any exception is logged and not rethrown.
     */
    fun executeFrontProcessing(frame: Frame) {
        try {
            if (frame.dataClass == ByteArray::class.java) {
                val metadata = FrameMetadata(frame.size.width, frame.size.height, frame.rotationToView, 1)
                faceProcessor?.process(frame.getData() as ByteArray, metadata)
            } else if (frame.dataClass == Image::class.java) {
                val image: Image = frame.getData()
                faceProcessor?.process(image, frame.rotationToView)
            }
        } catch (e: Exception) {
            Log.e("SDLT_SELFIE", e.toString())
        }
    }

    private fun takePicture() {
        // Set before the 700 ms delay so the merged-flag observer cannot start a second capture
        // during the wait.
        takingPicture = true
        vibrateOnDetection()
        Handler().postDelayed(
            SelfieCaptureTask(this),
            700L,
        )
    }

    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return super.onCreateView(name, context, attrs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelfieDetectorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        readConfig()
        // Any config value other than true, including a missing config, leaves the cropper off.
        showCropper = SDKAppDataPublic.config?.config?.document?.show_cropper == true

        presenter = SelfiePresenter(
            this,
            DalratixSdk.Instance,
            MixpanelTrackAPI(),
            ScannerRepository(config),

            )
        binding.helpSheet.setSelfieHelp(true)
        binding.toolbar.flashIcon.visibility = View.INVISIBLE
        binding.toolbar.scanDocumentText.text = getString(R.string.selfie_scanner_title)

        mixpanelTrackAPI = MixpanelTrackAPI()
        noInternetSnackbar =
            ColorfulSnackbar(binding.scannerView, getString(R.string.no_connection), color = R.color.red)
        // Only an explicit false hides the sheet; a missing config still shows help.
        if (SDKAppDataPublic.config?.config?.selfie?.selfie_enable_help == false) {
            binding.helpSheet.visibility = View.GONE
        } else {
            binding.helpSheet.showHelp()
        }
        mixpanelTrackAPI?.trackEvents(this, Constants.SELFIE_SCAN_INIT)
        binding.elipseMask.setIsVisible(showCropper)
    }



    override fun onStart() {
        super.onStart()
        // Only the presence of this extra matters: presenter.init receives true when it is set.
        val errorExtra = intent?.getSerializableExtra("400")
        isAutoCapture = true
        // onStart runs each time the screen becomes visible, so permission is checked again after
        // every stop.
        withCameraPermission {
            presenter.init(this, errorExtra != null, SelfieScanResult(), resources.getString(R.string.dalratixPublicKey))
        }
    }

    /**
     * Runs start once the camera may be used. Refused, the screen offers only to close, as the
     * document scanners do.
     */
    private fun withCameraPermission(start: () -> Unit) {
        // Prevents a second check from stacking another dialog while the refusal dialog is still
        // open.
        if (permissionDialog != null) return
        Dexter.withContext(this)
            .withPermission(Manifest.permission.CAMERA)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) = start()

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    // A listener result that arrives after finish() must not show a dialog on a
                    // closing activity.
                    if (isFinishing) return
                    permissionDialog = AlertDialog.Builder(this@SelfieActivity)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.permission_required_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.permission_required_close) { _, _ ->
                            setResult(RESULT_CANCELED)
                            finish()
                        }
                        .setOnDismissListener { permissionDialog = null }
                        .show()
                }

                // Lets the system permission prompt continue instead of showing a separate
                // rationale.
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) =
                    token.continuePermissionRequest()
            })
            .check()
    }

    override fun onBackPressed() {
        // With help expanded, back only collapses it. If help is disabled in config, back does
        // nothing in this state.
        if (helpExpanded) {
            if (SDKAppDataPublic.config?.config?.selfie?.selfie_enable_help == true) {
                showHelpCollapsed()
            }
        } else {
            val intent = Intent()
            // Outside help, back leaves with RESULT_CANCELED and a cancellation error serialised
            // as JSON under "error".
            intent.putExtra("error", SelfieScanError("Scan cancelled by user").toJSON())
            setResult(RESULT_CANCELED, intent)
            super.onBackPressed()
        }
    }

    fun showHelpCollapsed() {
        if (SDKAppDataPublic.config?.config?.selfie?.selfie_enable_help == true) {
            binding.helpSheet.showCollapsed()
        }
    }

    override fun setupListeners() {
        // Scanning and the countdown start only when the help sheet collapses, so nothing is
        // captured while help covers the camera.
        // Added once: the sheet keeps every listener, and each would start another scan.
        if (!helpSheetObserved) binding.helpSheet.addStateChangeListener(object : HelpBottomSheet.HelpSheetStateObserver {
            override fun onStateChanged(isExpanded: Boolean) {
                this@SelfieActivity.helpExpanded = isExpanded
                if (!isExpanded) {
                    startCountdownScan()
                    presenter.startFaceScan(SelfieScanResult())
                }
            }
        })
        helpSheetObserved = true
        // With help closed, the toolbar back button asks for confirmation before cancelling. With
        // help open, it only collapses help.
        binding.toolbar.backButton.setOnClickListener {
            if (!helpExpanded) {
                showDialog(
                    this,
                    getString(R.string.alert_selfie_cancel_title),
                    getString(R.string.alert_selfie_cancel_message),
                    getString(R.string.alert_selfie_positive_button),
                    getString(R.string.alert_selfie_negative_button),
                    SelfieScanError("Scan cancelled by user")
                )
            } else {
                if (SDKAppDataPublic.config?.config?.selfie?.selfie_enable_help == true) {
                    showHelpCollapsed()
                }
            }
        }

        binding.photoManualButton.setOnClickListener {
            // Marks the capture as manual. onPictureTaken passes this flag to
            // presenter.pictureTaken, and the tracking calls also send it.
            isAutoCapture = false
            binding.cameraView.takePictureSnapshot()
        }
        // Clearing first keeps a single picture listener when setupListeners runs again.
        binding.cameraView.clearCameraListeners()
        binding.cameraView.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                // Without network the picture is discarded, the detector is stopped and the
                // presenter restarts the face scan, so the user must capture again.
                if (isNetworkAvailable(this@SelfieActivity)) {
                    Dlog.d("SDLT_SELFIE", "IMAGE INFO rawImage width:${result.size.width} height:${result.size.height}")
                    // The info list restarts with each picture. It holds the raw size here, and
                    // cropImagePreview may later add the cropped size or an error entry.
                    clearEventImageInfoList()
                    addEventImageInfo(
                        ImageInfo(
                            Constants.RAW_RESOLUTION,
                            ImageRes(
                                result.size.width,
                                result.size.height
                            )
                        )
                    )
                    presenter.pictureTaken(
                        this@SelfieActivity,
                        SelfieScanResult(result.data), isAutoCapture
                    )
                } else {
                    noInternetSnackbar.show()
                    stopDetectionProcess()
                    presenter.reStartFaceScan(
                        this@SelfieActivity, SelfieScanResult()
                    )

                }
                // Cleared on both paths so the next trigger can take a picture.
                takingPicture = false
            }
        })
    }

    override fun handleHelp() {
        binding.toolbar.helpIcon.setOnClickListener {
            binding.helpSheet.showExpanded()
        }
    }

    private fun startCameraFrames() {
        isAutoCapture = true
        // Binds the camera to this activity's lifecycle, so it follows start, pause and destroy.
        binding.cameraView.setLifecycleOwner(this)
        // Each call adds another frame processor. stopDetectionProcess removes them all, and that
        // happens before every restart path shown here.
        binding.cameraView.addFrameProcessor(SelfieFrameProcessor(this))
    }

    /**
     * Creates a new face processor only when there is none. stopDetectionProcess sets it to null,
     * so each restart after a stop gets a fresh one. Frames are attached in both branches.
     */
    override fun faceDetectionProcess() {
        isAutoCapture = true
        if (faceProcessor == null) {
            faceProcessor = FaceContourDetectorProcessor(
                previewOverlayView = binding.maskView,
                faceScannerCallback = this,
                resources = resources
            )
            getCameraFrontRotation()

            startCameraFrames()
        } else {

            startCameraFrames()
        }


    }


    override fun showPreview() {
        // Set before stopping detection, so a blink snackbar that fires now is hidden rather than
        // shown.
        previewShowing = true
        stopDetectionProcess()
        // All three scenes are inflated into previewFrame. The start scene is the one the reject
        // and accept paths transition back to.
        startImagePreview = Scene.getSceneForLayout(binding.previewFrame, R.layout.view_preview_selfie_start_image, this)
        endImagePreview = Scene.getSceneForLayout(binding.previewFrame, R.layout.view_preview_selfie_end_image, this)
        extractedInformation = Scene.getSceneForLayout(binding.previewFrame, R.layout.view_preview_selfie_extracted_information, this)
        binding.helpSheet.hideHelp()
        setCaptureUiVisible(false)

        // With the confirmation screen, the user chooses after 500 ms. Without it, the uncropped
        // bytes go straight to the presenter after one second.
        if (presenter.showConfirmationScreen) {
            binding.previewFrame.setIsVisible(true)
            Handler().postDelayed({
                // The end scene is entered first: its buttons exist only once it is inflated.
                TransitionManager.go(endImagePreview)
                findViewById<ConstraintLayout>(R.id.view_preview_selfie_end_image)
                    ?.findViewById<ImageButton>(R.id.acceptImage)
                    ?.apply {
                        // Resets the accept button to its default look; acceptSelfie switches it
                        // to the pressed look.
                        background = this@SelfieActivity.getDrawable(R.drawable.ic_yes_default)
                    }
                findViewById<ConstraintLayout>(
                    R.id.view_preview_selfie_end_image
                )?.findViewById<ImageButton>(R.id.rejectImage)?.setOnClickListener {
                    // The reject button here repeats the steps of rejectSelfie, except that it
                    // sends no failure tracking event.
                    val config = SDKAppDataPublic.config?.config
                    if (config?.selfie?.selfie_enable_help == true) {
                        binding.helpSheet.showHelp()
                    }
                    binding.cameraView.open()
                    setCaptureUiVisible(true)
                    binding.previewFrame.setIsVisible(false)
                    binding.captureAnimationView.setIsVisible(false)
                    startImagePreview?.let { applyChangeBoundsTransition(it) }
                    presenter.reStartFaceScan(this, SelfieScanResult())

                    previewShowing = false
                }
                findViewById<ConstraintLayout>(
                    R.id.view_preview_selfie_end_image
                )?.findViewById<ImageButton>(R.id.acceptImage)?.setOnClickListener(
                    AcceptSelfieClickListener(this)
                )
            }, 500L)
        } else {
            Handler().postDelayed({
                presenter.onImageAccepted(
                    this, SelfieScanResult(currentPreviewWithoutCrop), isAutoCapture
                )
                startImagePreview?.let { applyChangeBoundsTransition(it) }
            }, 1000L)
            // Cleared at once, before the delayed hand-off runs.
            previewShowing = false
        }
    }

    override fun handleBlinkDetection() {
        if (!presenter.manualOnly) {
            scheduleBlinkSnackbar()
        }
    }

    private fun isEyesOpen(face: Face): Boolean {
        // Both eyes must exceed 0.6. For example, 0.9 and 0.7 pass, but 0.9 and 0.5 fail.
        return face.rightEyeOpenProbability!! > 0.6 && face.leftEyeOpenProbability!! > 0.6
    }

    override fun setNormalImagePreview(imageData: ByteArray?) {
        binding.countdownText.text = ""
        // Closing the camera stops new pictures while the taken one is reviewed. The countdown
        // text is cleared as well.
        binding.cameraView.close()
        currentPreviewWithoutCrop = imageData
    }

    override fun cropImagePreview(imageData: ByteArray) {
        // Crops against the mask view's geometry with centring and no extra rotation. A null
        // result is recorded as an error entry under the selfie resolution.
        currentPreview = ImageUtil.cropJPEGImageAutoRotate(
            imageData, binding.maskView, shouldCenter = true, shouldCrop = true, angle = 0f, true
        )
        Dlog.d("SDLT_SELFIE", "IMAGE INFO  width:${currentPreview?.width} height:${currentPreview?.height}")
        currentPreview?.let {
            addEventImageInfo(
                ImageInfo(
                    Constants.SELFIE_RESOLUTION, ImageRes(
                        it.width,
                        it.height
                    )
                )
            )
        } ?: addEventImageInfo(
            ImageInfo(
                Constants.SELFIE_RESOLUTION,
                null,
                error = Constants.CURRENT_PREVIEW_ERROR
            )
        )
    }

    fun acceptSelfie() {
        val endView = findViewById<ConstraintLayout>(
            R.id.view_preview_selfie_end_image
        )
        // The pressed look is applied only while the activity is still alive and the end scene is
        // inflated; otherwise the case is just logged.
        if (!isFinishingOrNullView(endView)) {
            endView?.findViewById<ImageButton>(R.id.acceptImage)?.background =
                this@SelfieActivity.getDrawable(R.drawable.ic_yes_pressed)
        } else {
            Log.e("SDLT_SELFIE", "Either endView was null or activity is gone")
        }

        runOnUiThread {
            // Switches to the extracted-information scene and shows the cropped bitmap. One second
            // later, the uncropped bytes go to the presenter.
            applyChangeBoundsTransition(extractedInformation)
            findViewById<ConstraintLayout>(
                R.id.view_preview_selfie_extracted_information
            )?.findViewById<ImageView>(R.id.preview_image)
                ?.setImageBitmap(currentPreview)

        }
        Handler().postDelayed({
            presenter.onImageAccepted(
                this,
                SelfieScanResult(currentPreviewWithoutCrop), isAutoCapture
            )
            startImagePreview?.let { applyChangeBoundsTransition(it) }
        }, 1000)
        previewShowing = false
    }

    fun rejectSelfie() {
        // Records the rejected attempt as a failure, together with the image sizes collected for
        // it.
        mixpanelTrackAPI?.trackEventWithImageInfo(
            this, Constants.IMAGE_INFO,
            Constants.SELFIE, isAutoCapture, eventImageInfoList, Constants.STATUS_FAILURE
        )
        runOnUiThread {
            if (SDKAppDataPublic.config?.config?.selfie?.selfie_enable_help == true) {
                binding.helpSheet.showHelp()
            }
            // Reopens the camera closed in setNormalImagePreview, brings back the capture UI and
            // restarts the presenter's face scan.
            binding.cameraView.open()
            setCaptureUiVisible(true)
            binding.previewFrame.setIsVisible(false)
            binding.captureAnimationView.setIsVisible(false)
            startImagePreview?.let { applyChangeBoundsTransition(it) }
            presenter.reStartFaceScan(this, SelfieScanResult())
            previewShowing = false
        }
    }


    override fun sendFaceResult() {
        try {
            // Records success, with the collected image sizes, before returning RESULT_OK with the
            // launching intent.
            mixpanelTrackAPI?.trackEventWithImageInfo(
                this, Constants.IMAGE_INFO,
                Constants.SELFIE, isAutoCapture, eventImageInfoList, Constants.STATUS_SUCCESS
            )
            setResult(RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            Log.e("SDLT_SELFIE", e.toString())
        }

    }

    override fun hideSelfieHelp() {
        // Besides hiding the sheet, the bottom bar loses its bottom padding and gets new layout
        // params. Only the parent-bottom constraint with zero margins is set, so any other
        // constraints from the layout no longer apply.
        binding.helpSheet.hideHelp()
        binding.bottomStatusBar.setPadding(
            binding.bottomStatusBar.paddingLeft,
            binding.bottomStatusBar.paddingTop,
            binding.bottomStatusBar.paddingRight,
            0
        )
        binding.bottomStatusBar.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            bottomToBottom = PARENT_ID
            setMargins(0, 0, 0, 0)
        }
    }

    override fun startCountdownScan() {
        // Manual-only mode shows the capture button at once and runs no detector or timer.
        if (presenter.manualOnly) {
            setManualCaptureVisible(true)
            stopDetectionProcess()
        } else {
            setManualCaptureVisible(false)
            binding.progressCircular.indeterminateDrawable = Circle()
            runOnUiThread {
                // Cancelling first means only one countdown runs, even when the help sheet
                // collapses more than once.
                countDownTimer?.cancel()
                countDownTimer = object : CountDownTimer(
                    SDKSettings.SELFIE_MANUAL_CAPTURE_TIMER,
                    1 * 1000.toLong()
                ) {

                    override fun onTick(millisUntilFinished: Long) {

                    }

                    override fun onFinish() {

                        // If the face flags have not triggered a capture by the deadline,
                        // detection stops and the user falls back to the manual button.
                        if (!captureTriggered) {
                            setManualCaptureVisible(true)
                            stopDetectionProcess()
                            mixpanelTrackAPI?.trackEvents(
                                this@SelfieActivity,
                                Constants.SELFIE_SCAN_CAPTURED
                            )
                        }
                    }
                }.start()
            }
        }
    }

    override fun observeEyesAndFace() {
        // Re-arms the countdown fallback, which initializeDetector had disabled by setting this to
        // true.
        captureTriggered = false
        if(!presenter.manualOnly) {
            // Observes the merged value of the four face flags, bound to this activity's
            // lifecycle. Only a true value triggers a capture.
            mergeBooleanWithAnd(
                    faceInPosition,
                    blinkDetected,
                    eyesClosed,
                    faceFound
                ).observe(
                    this,
                    Observer {
                        if (it == true) {
                            isAutoCapture = true
                            // Stops detection and the countdown before capturing, so no further
                            // frames or fallback can interfere.
                            stopDetectionProcess()
                            countDownTimer?.cancel()
                            faceScanPending = false
                            captureTriggered = true
                            previewShowing = true
                            if (!takingPicture) {
                                takePicture()
                            }
                        }
                    }
                )
        }
    }

    /**
     * Resets every flag for a fresh attempt. captureTriggered is left true, so an old countdown
     * cannot switch to manual until observeEyesAndFace clears it.
     */
    override fun initializeDetector() {
        isAutoCapture = true
        faceScanPending = true
        faceScanBusy = false
        captureTriggered = true
        faceFound.postValue(false)
        eyesClosed.postValue(false)
        faceInPosition.postValue(false)
        blinkDetected.postValue(false)
    }

    override fun stopFaceScan() {
        stopDetectionProcess()
    }

    /**
     * Works a blink out over successive frames: eyes open (both above 0.6) sets faceInPosition,
     * eyes closed (both below 0.4) sets eyesClosed, and eyes open again while both are already set
     * sets blinkDetected. For example, 0.9/0.8, then 0.1/0.2, then 0.9/0.9 completes a blink. A
     * value between 0.4 and 0.6 counts as neither state.
     */
    override fun onFaceScanSuccess(results: List<Face>) {
        faceScanBusy = false
        Log.d("SDLT_SELFIE", "FaceScanSuccess. number of faces: ${results.size}")

        // Only the first face in the list is examined.
        val face = results[0]
        if(isEyesOpen(face)) {
            faceInPosition.postValue(true)
        }
        val eyeClose =
            face.rightEyeOpenProbability!! < 0.4 && face.leftEyeOpenProbability!! < 0.4
        if (eyeClose) {
            eyesClosed.postValue(true)
        }
        // postValue applies values later on the main thread, so the .value reads here see only
        // earlier frames' flags. The blink therefore needs at least three separate frames.
        if (faceInPosition.value == true && eyesClosed.value == true && isEyesOpen(face)) {
            blinkDetected.postValue(true)
        }
        // The face counts as found on every successful scan, even when no eye condition is met.
        faceFound.postValue(true)
    }

    override fun onFaceScanEmpty() {
        faceScanBusy = false
        Log.d("SDLT_SELFIE", "onFaceScanEmpty")
        // Empty and failed scans clear only faceFound. Progress already made in the other three
        // flags is kept.
        faceFound.postValue(false)
    }

    override fun onFaceScanFailure(e: Exception) {
        faceScanBusy = false
        Log.e("SDLT_SELFIE", "onFaceScanFailure: ${e.message}")
        faceFound.postValue(false)
    }

    fun stopDetectionProcess() {
        // The processor is stopped and dropped, and all frame processors are removed. The next
        // faceDetectionProcess builds both again.
        faceProcessor?.stop()
        faceProcessor = null
        binding.cameraView.clearFrameProcessors()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopDetectionProcess()
        // Stops pending work tied to this screen: the job, the countdown and the queued blink
        // hint.
        job.cancel()
        countDownTimer?.cancel()
        handler.removeCallbacks(blinkSnackbarRunnable)
    }

    override fun onResume() {
        // Runs before the paused check, on every resume including the first.
        getCameraFrontRotation()


        if (paused) {
            // After a pause the capture is restarted from scratch: flags reset, countdown fallback
            // re-armed, blink hint rescheduled, camera reopened, preview hidden and the face scan
            // restarted through the presenter.
            initializeDetector()
            captureTriggered = false
            scheduleBlinkSnackbar()
            binding.cameraView.open()
            setCaptureUiVisible(true)
            binding.previewFrame.setIsVisible(false)
            startImagePreview?.let { applyChangeBoundsTransition(it) }
            presenter.reStartFaceScan(this, SelfieScanResult())
            binding.captureAnimationView.setIsVisible(false)
            previewShowing = false
        }
        super.onResume()
    }

    override fun onPause() {
        paused = true

        // Detection stops before the camera is paused, so no frame reaches a processor after this
        // point.
        stopDetectionProcess()
        super.onPause()
    }

    private fun setCaptureUiVisible(visible: Boolean) {
        // The mask appears only when capture UI is visible and the cropper is enabled in config.
        binding.elipseMask.setIsVisible(visible && showCropper)
        binding.bottomStatusBar.setIsVisible(visible)
        binding.captureAnimationView.setIsVisible(visible)
        // When the presenter reports help as hidden, the help sheet is left as it is.
        if (!presenter.isHelpHidden) {
            if (visible) binding.helpSheet.showHelp()
            else binding.helpSheet.hideHelp()
        }
    }

    private fun setManualCaptureVisible(isVisible: Boolean) {
        // true shows only the manual button; false shows the progress circle and countdown text
        // and hides the button.
        binding.progressCircular.visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
        binding.countdownText.visibility = if (isVisible) View.INVISIBLE else View.VISIBLE
        binding.photoManualButton.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    override fun closeByError() {
        try {
            // Returns the custom result code 400 with the launching intent, not RESULT_CANCELED.
            setResult(400, intent)
            finish()
        } catch (e: Exception) {
            Log.e("SDLT_SELFIE", e.toString())
        }
    }

    companion object {
        const val DEBUG = false
    }
}
