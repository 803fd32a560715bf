/*
 * Runs the back-of-licence screen. A frame processor crops each camera frame to the mask. On IO
 * coroutines it passes the crop to ExecuteBackProcessingTask and, when a barcode is required, to
 * the ID MRZ reader. Three triggers call capture: the document-present flag ANDed with the barcode
 * flag, the document flag alone, or an MRZ hit. capture takes one picture and closes
 * waitingDecoding. After that, the presenter drives the later steps through LicenseBackContract,
 * ending in showPicturePreview or sendPictureResult. Saving stores the image on
 * SDKAppData.successfulScanningResult, and sendScanningResults finishes with RESULT_OK. Retake
 * clears the read data and restarts scanning.
 */
package com.dalratix.idplus.scanner.license

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.transition.Scene
import com.google.android.gms.vision.Detector
import com.google.mlkit.vision.barcode.Barcode
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.dalratix.idplus.DalratixSdk
import com.dalratix.idplus.SDKAppData
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.error.DocumentScanError
import com.dalratix.idplus.model.MrzData
import com.dalratix.idplus.model.ScanResult
import com.dalratix.idplus.model.edge.CropData
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.scanner.barcode.BarcodeDetectorProcessor
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.scanner.base.VisionImageProcessor
import com.dalratix.idplus.scanner.license.documentdetector.Document
import com.dalratix.idplus.scanner.license.documentdetector.DocumentDetector
import com.dalratix.idplus.scanner.passport.OcrMrz3LinesDetectorProcessor
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.sdk.release.databinding.ActivityLicenseBackScannerBinding
import com.dalratix.idplus.settings.SDKSettings
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.ImageUtil
import com.dalratix.idplus.util.MixpanelTrackAPI
import com.dalratix.idplus.util.getCameraRotation
import com.dalratix.idplus.util.mergeBooleanWithAnd
import com.dalratix.idplus.util.saveCroppedImage
import com.dalratix.idplus.util.setIsVisible
import com.dalratix.idplus.util.vibrateOnDetection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val TAG = "SDLT_LICENSE_BACK"

/**
 * Scans the back of a driver licence: the document in the frame with its barcode (or an ID's
 * three-line MRZ) read → capture → enhancement and crop → preview, or straight on without the
 * confirmation screen → accept → the back image, its original and the data read go to the SDK.
 */
class LicenseBackScannerActivity : BaseScannerActivity(), BarcodeDetectorProcessor.BarcodeScannerCallback,
    LicenseBackContract.View {
    lateinit var binding: ActivityLicenseBackScannerBinding
    lateinit var presenter: LicenseBackScannerPresenter
    /**
     * Used by this activity's own tracking calls. The presenter gets a separate MixpanelTrackAPI
     * instance in onCreate.
     */
    var mixpanelTrackAPI = MixpanelTrackAPI()

    /**
     * While true, back collapses the help sheet and the flash icon ignores taps.
     */
    var helpSheetExpanded = false
    var countdownTimer: CountDownTimer? = null
    /** The no-barcode countdown. */
    var noBarcodeTimer: CountDownTimer? = null
    /**
     * Holds a DocumentDetector between initObjectDetector and deactivateObjectDetector, and is
     * null otherwise.
     */
    var detector: Detector<Document>? = null

    /**
     * Both flags start false and are reset to false in initImageProcessor. Their AND, or
     * idPresentLiveData alone when no barcode is needed, triggers capture.
     */
    val idPresentLiveData = MutableLiveData(false)
    val barcodeBackSuccessLiveData = MutableLiveData(false)
    /**
     * Messages posted here reach the alert bubble only when config does not force manual capture
     * and manual is false.
     */
    val bubbleLiveData = MutableLiveData<String>()

    lateinit var barcodeDetectorProcessor: BarcodeDetectorProcessor
    /** The frame crop last handed to the barcode detector. */
    var processedBitmap: Bitmap? = null
    /** The picture's crop, shown for confirmation. */
    var previewBitmap: Bitmap? = null
    /** The accepted image, the one sent. */
    @JvmField
    var capturedImage: Bitmap? = null
    var lastCropData: CropData? = null
    /**
     * The raw bytes of the taken picture. They are stored as licenseBackImageLarge next to the
     * cropped back image.
     */
    private var picturePreviewOriginal: ByteArray? = null

    var isCameraActive = false
    /**
     * Set to false when the preview opens, and back to true on retake.
     */
    var isPreviewHidden = true

    lateinit var extractedInformation: Scene
    /**
     * The scenes are built in showPicturePreview. Until then they are uninitialized and must not
     * be read.
     */
    private lateinit var startImagePreview: Scene
    private lateinit var endImagePreview: Scene

    /**
     * True while the manual button shows or the preview is up. While true, bubbleLiveData messages
     * are not shown.
     */
    private var manual = false
    /**
     * Set by capture and checked by both countdowns, so neither the manual hint nor the no-barcode
     * banner appears once a picture is on its way.
     */
    private var pictureTaken = false
    /**
     * Gates both frames and capture. It is true while scanning, and false from capture until
     * setWaitingDecodingStatus or initImageProcessor sets it again. Because of this, only the
     * first trigger takes a picture.
     */
    private var waitingDecoding = true
    /**
     * Set by the frame processor and cleared from an IO coroutine, hence volatile. While it is
     * true, new frames are dropped, so at most one frame is worked on at a time.
     */
    @Volatile
    private var frameProcessing = false
    /**
     * Keeps at most one MRZ read in flight, and every IDMRZCallback method clears it.
     */
    @Volatile
    private var mrzScanBusy = false
    /**
     * Parent of every coroutine launched here, so cancelling it in onDestroy stops pending frame
     * and enhancement work. As a SupervisorJob, it keeps one failing child from cancelling the
     * others.
     */
    private val job = SupervisorJob()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLicenseBackScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        presenter = LicenseBackScannerPresenter(
            this,
            DalratixSdk.Instance,
            MixpanelTrackAPI(),
            ScannerRepository(config)
        )
        setCameraView(binding.cameraView)
        // Handler() binds to the main looper here, so the scanner overlay appears half a second
        // after creation. onResume shows it as well.
        Handler().postDelayed({ manageScannerView(true) }, 500)
    }

    override fun getPermissions(): List<String> = listOf(android.Manifest.permission.CAMERA)

    override fun initializeView(context: Context) {
        presenter.init(context, resources.getString(R.string.dalratixPublicKey))
        readConfig()
        // The help sheet is hidden only when config sets enable_help to false. A missing config
        // leaves it shown.
        if (SDKAppDataPublic.config?.config?.document?.enable_help == false)
            binding.helpSheet.visibility = View.GONE
    }

    override fun initListeners() {
        manageToHideHelp()
        binding.helpSheet.addStateChangeListener(HelpSheetStateListener(this))
        binding.toolbar.backButton.setOnClickListener(BackCancelClickListener(this))
        binding.toolbar.noBarcodeButtonRed.setOnClickListener(LicenseBackNoBarcodeListener(this))
        binding.photoManualButton.setOnClickListener(LicenseBackManualCaptureListener(this))
        // The camera listeners are cleared first, so calling this again does not add a second
        // PictureCaptureListener.
        binding.cameraView.clearCameraListeners()
        binding.cameraView.addCameraListener(PictureCaptureListener(this))
        // Outside the help sheet, a tap turns the flash on as TORCH when it is OFF. Any other
        // flash mode counts as on and is switched to OFF.
        binding.toolbar.flashIcon.setOnClickListener {
            if (!helpSheetExpanded)
                if (binding.cameraView.flash == Flash.OFF) {
                    binding.toolbar.flashIcon.toggle(true)
                    binding.cameraView.flash = Flash.TORCH
                } else {
                    binding.toolbar.flashIcon.toggle(false)
                    binding.cameraView.flash = Flash.OFF
                }
        }

        // The document and its barcode in view together take the picture.
        mergeBooleanWithAnd(idPresentLiveData, barcodeBackSuccessLiveData).observe(this, Observer {
            // Example: with the document seen, the barcode read, and no-barcode not chosen, this
            // calls capture("BACK_CHECKS_PASSED"). After noBarCode, this observer stays silent and
            // the one below takes over.
            if (it == true && !presenter.selectedNoBarcode) capture("BACK_CHECKS_PASSED")
        })
        // Without a barcode to read, the document alone takes it.
        idPresentLiveData.observe(this, Observer {
            // If both observers fire for the same frame, capture's own guard stops a second
            // picture.
            if (it == true && (presenter.selectedNoBarcode || !presenter.isBarcodeCheck)) capture("BACK_RECT_PASSED")
        })
        bubbleLiveData.observe(this, Observer { message ->
            if (SDKAppDataPublic.config?.config?.document?.only_manual_capture != true && !manual) {
                binding.alertBubble.update(message)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        checkAndLogOpenCvFunction("license_back", mixpanelTrackAPI)
        // Without camera permission nothing is opened. With it, every resume resets the overlay,
        // opens the camera, and asks the presenter to start scanning again.
        if (permissionsGranted) {
            getCameraRotation()
            setPhotoManualVisible(false)
            manageScannerView(true)
            setIsVisible(binding.previewFrame, false)
            binding.cameraView.open()
            isCameraActive = true
            presenter.startImageScanningProcess()
        }
    }

    override fun onPause() {
        super.onPause()
        // barcodeDetectorProcessor is lateinit and assigned only in initImageProcessor, so that
        // call must have happened before this stop runs.
        if (permissionsGranted) {
            stopDetectionProcess()
            barcodeDetectorProcessor.stop()
            presenter.deactivateObjectDetectorIfEnabled()
        }
        binding.cameraView.close()
        isCameraActive = false
    }

    override fun onDestroy() {
        binding.cameraView.destroy()
        job.cancel()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // With the help sheet open, back collapses it instead of leaving the screen.
        if (helpSheetExpanded) {
            showHelpCollapsed()
        } else {
            // A cancelled scan returns RESULT_CANCELED, with a DocumentScanError as JSON under the
            // "error" extra.
            val returnIntent = Intent()
            returnIntent.putExtra("error", DocumentScanError("Scan cancelled by user").toJSON())
            setResult(RESULT_CANCELED, returnIntent)
            super.onBackPressed()
        }
    }

    override fun initImageProcessor() {
        setConfigs(
            binding.cropper,
            binding.maskView,
            binding.maskText,
            binding.toolbar.flashIcon,
            null,
            binding.bottomStatusBar
        )
        // Every per-attempt flag is reset before the new barcode processor is built. A restarted
        // scan therefore begins with no picture taken, nothing read, and decoding open.
        frameProcessing = false
        mrzScanBusy = false
        manual = false
        pictureTaken = false
        waitingDecoding = true
        // postValue applies later on the main thread, so observers may still see the old values
        // for a moment.
        idPresentLiveData.postValue(false)
        barcodeBackSuccessLiveData.postValue(false)
        // A new processor is created each time, because onPause and capture stop the previous one.
        barcodeDetectorProcessor = BarcodeDetectorProcessor(binding.maskView, this)
    }

    override fun initObjectDetector() {
        detector = DocumentDetector(this)
    }

    override fun deactivateObjectDetector() {
        detector = null
    }

    override fun startAutoDetectCountdown() {
        startCountdownScan()
    }

    override fun startAutoDetection() {
        // A new detection processor (the ID MRZ) and this screen's frame processor on the camera.
        restoreDetectionProcess()
        // SDKAppData's result is replaced on every start, which drops any barcode or MRZ data read
        // before. The public result is created only when it is missing.
        SDKAppData.successfulScanningResult = ScanResult(ScanResult.DocumentType.LICENSE)
        if (SDKAppDataPublic.successfulScanningResult == null) {
            SDKAppDataPublic.successfulScanningResult = ScanResult(ScanResult.DocumentType.LICENSE)
        }
        manageScannerView(true)
        if (SDKAppDataPublic.config?.config?.document?.enable_help != false) {
            binding.toolbar.helpIcon.setOnClickListener(LicenseBackHelpClickListener(this))
        }
    }

    fun startCountdownScan() {
        setPhotoManualVisible(false)
        setIsVisible(binding.toolbar.topbannerNobarcode, false)
        runOnUiThread {
            // The old timers are cancelled before the new ones start, so they cannot fire into
            // this attempt.
            cancelCountdownTimers()
            // When LICENSE_MANUAL_CAPTURE_TIMER runs out with no picture taken, the manual button
            // appears. That also sets manual, which mutes bubbleLiveData.
            countdownTimer = object : CountDownTimer(SDKSettings.LICENSE_MANUAL_CAPTURE_TIMER, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    if (!pictureTaken) {
                        setPhotoManualVisible(true)
                        if (SDKAppDataPublic.config?.config?.document?.only_manual_capture != true)
                            binding.alertBubble.update(getString(R.string.bubble_manual_capture))
                    }
                }
            }.start()
            // The red banner offers to go on without a barcode when none was read in time.
            noBarcodeTimer = object : CountDownTimer(SDKSettings.NO_BARCODE_TIMER, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    // A read counts from any of three sources: the LiveData flag, barcode data on
                    // the scan result, or MRZ data on the scan result.
                    val read = barcodeBackSuccessLiveData.value == true ||
                            SDKAppData.successfulScanningResult?.barcodeData != null ||
                            SDKAppData.successfulScanningResult?.idmrzData != null
                    if (!pictureTaken && !read && presenter.isBarcodeCheck) {
                        setIsVisible(binding.toolbar.topbannerNobarcode, true)
                    }
                }
            }.start()
        }
    }

    fun cancelCountdownTimers() {
        countdownTimer?.cancel()
        noBarcodeTimer?.cancel()
    }

    /** Back to automatic scanning after a picture that gave nothing to show. */
    fun resetAutoCapture() {
        // The next picture is cropped and tracked as an auto capture again.
        isAutoCapture = true
        presenter.startImageScanningProcess()
    }

    override fun getDetectionProcessor(): VisionImageProcessor =
        OcrMrz3LinesDetectorProcessor(object : OcrMrz3LinesDetectorProcessor.IDMRZCallback {
            override fun onIDMRZSuccess(mrzData: MrzData, croppedBitmap: Bitmap) {
                // Every callback clears mrzScanBusy, so the frame processor can start the next MRZ
                // read whatever the outcome.
                mrzScanBusy = false
                // A read that arrives after capture has closed decoding is dropped. It neither
                // overwrites data nor takes a second picture.
                if (!waitingDecoding) return
                SDKAppData.successfulScanningResult?.idmrzData = mrzData
                presenter.fireTrackEvent(applicationContext, Constants.MRZ_DATA_READ)
                capture("MRZ_SUCCESS")
            }

            override fun onIDMRZReadFrame(fullRead: String) {
                mrzScanBusy = false
            }

            override fun onFailure(e: Exception) {
                mrzScanBusy = false
            }

            override fun onIDMRZFailure() {
                mrzScanBusy = false
                presenter.fireTrackEvent(applicationContext, Constants.MRZ_DATA_ERROR)
            }
        })

    override fun getFrameProcessor(): FrameProcessor =
        FrameProcessor { frame ->
            if (SDKAppDataPublic.config?.config?.document?.only_manual_capture == true) return@FrameProcessor
            if (!waitingDecoding || frameProcessing) return@FrameProcessor
            frameProcessing = true
            val bitmap = ImageUtil.cropNV21WithMask(
                frame.getData<ByteArray>(), frame.size.width, frame.size.height, binding.fakeCropperInternal, true
            )
            // A failed crop must clear frameProcessing here, because no coroutine will run to
            // clear it.
            if (bitmap == null) {
                frameProcessing = false
                return@FrameProcessor
            }
            // The scope is created per frame but tied to job, so the work ends with the activity.
            // launch moves it onto the IO dispatcher.
            CoroutineScope(Dispatchers.Main + job).launch(Dispatchers.IO) {
                try {
                    // An ID card's MRZ is read alongside, one frame at a time.
                    if (!mrzScanBusy && presenter.isBarcodeCheck && !presenter.selectedNoBarcode) {
                        mrzScanBusy = true
                        // The MRZ reader gets its own ARGB_8888 copy, separate from the bitmap
                        // that ExecuteBackProcessingTask receives next.
                        detectionProcessor?.process(bitmap.copy(Bitmap.Config.ARGB_8888, false))
                    }
                    ExecuteBackProcessingTask(bitmap, this@LicenseBackScannerActivity).process()
                } catch (e: Exception) {
                    Log.e(TAG, "back frame: $e")
                } finally {
                    // The flag is cleared even when processing throws, so one bad frame never
                    // blocks later ones.
                    frameProcessing = false
                }
            }
        }

    private fun capture(from: String) {
        // Returns while decoding is closed or a preview is showing, so each attempt takes at most
        // one picture.
        if (!waitingDecoding || onPreview) return
        Log.d(TAG, "takePicture from $from")
        // Every trigger that reaches this point counts as auto capture.
        isAutoCapture = true
        waitingDecoding = false
        pictureTaken = true
        cancelCountdownTimers()
        if (SDKAppDataPublic.config?.config?.document?.only_manual_capture != true) {
            binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))
        }
        // Barcode decoding stops and the help sheet is hidden before takePicture. The picture then
        // arrives through the PictureCaptureListener added in initListeners.
        barcodeDetectorProcessor.stop()
        vibrateOnDetection()
        binding.helpSheet.hideHelp()
        binding.cameraView.takePicture()
    }

    /**
     * The presenter gets the barcodes before the flag is raised, and the flag together with the
     * document-present flag then triggers capture.
     */
    override fun onBarcodeScanSuccess(barcodes: List<Barcode>, bitmap: Bitmap) {
        presenter.onBarcodesRead(this, barcodes)
        barcodeBackSuccessLiveData.postValue(true)
    }

    /**
     * A failed decode is handled exactly like an empty one.
     */
    override fun onBarcodeScanFailed(bitmap: Bitmap) {
        onBarcodeScanEmpty()
    }

    override fun onBarcodeScanFailure(e: Exception) {
        Log.e(TAG, "onBarcodeScanFailure: $e")
        barcodeBackSuccessLiveData.postValue(false)
        presenter.fireTrackEvent(this, Constants.BARCODE_DATA_FAILED)
    }

    override fun onBarcodeScanEmpty() {
        barcodeBackSuccessLiveData.postValue(false)
        presenter.fireTrackEvent(this, Constants.BARCODE_DATA_EMPTY)
    }

    /** Goes on without a barcode: the next frame with the document in view takes the picture. */
    fun noBarCode() {
        // Posting false means that only the next true, not one already seen, triggers capture
        // through the document-only observer.
        Log.d(TAG, "noBarCode")
        presenter.selectedNoBarcode = true
        setIsVisible(binding.toolbar.topbannerNobarcode, false)
        idPresentLiveData.postValue(false)
    }

    /** The back's help, whose no-barcode button goes on without one and hides the help. */
    fun manageToHideHelp() {
        // The button is looked up with ?., so an expanded layout without it simply gets no
        // handler.
        binding.helpSheet.updateContent(
            getString(R.string.license_back_help_title), R.layout.view_license_help_back_expanded
        ) { root ->
            root.findViewById<View>(R.id.noBarcodeButton)?.setOnClickListener {
                noBarCode()
                showHelpCollapsed()
            }
        }
    }

    fun showHelpCollapsed() {
        // The sheet collapses only when enable_help is true. A missing config leaves it as it is.
        if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
            binding.helpSheet.showCollapsed()
        }
    }

    fun updateBubble(message: String) {
        runOnUiThread(LicenseBackAlertRunnable(this, message))
    }

    /**
     * manual follows the button, so showing the button also mutes the alert bubble.
     */
    private fun setPhotoManualVisible(visible: Boolean) {
        setIsVisible(binding.photoManualButton, visible)
        manual = visible
    }

    override fun pictureReset() {
        binding.cameraView.close()
        isCameraActive = false
    }

    override fun storePicturePreviewOriginal(pictureData: ByteArray) {
        picturePreviewOriginal = pictureData
    }

    override fun handlePictureDetection(pictureData: ByteArray) {
        // If decoding or rotation fails, this returns silently. A missing rotation counts as 0,
        // and the upright bitmap is re-encoded to bytes for BackDocumentDetectTask.
        val bitmap = ImageUtil.toBitmap(pictureData) ?: return
        val rotated = ImageUtil.rotate(bitmap, ImageUtil.getPictureRotation(pictureData) ?: 0f) ?: return
        runOnUiThread(BackDocumentDetectTask(this, ImageUtil.bitmapToByteArray(rotated)))
    }

    fun processDocument(document: Document) {
        // previewBitmap becomes the detected quad cut out of the document image at its rotation.
        // The presenter then decides how to show it.
        previewBitmap = saveCroppedImage(
            document.image.bitmap,
            document.image.metadata.rotation,
            document.detectedQuad.points
        )
        doDisplay()
    }

    override fun processPictureEnhancement(pictureData: ByteArray) {
        // The on-screen cropper only for auto capture without OpenCV, as on the front.
        val cropper = if (!opencvSupported && isAutoCapture) binding.cropper else binding.fakeCropperInternal
        val finalBmp = ImageUtil.cropJPEGImageAutoRotate(
            pictureData, cropper, true, true, ImageUtil.getPictureRotation(pictureData), false
        )
        // A null crop only logs, so no preview and no restart follow from this picture.
        if (finalBmp != null) {
            CoroutineScope(Dispatchers.Main + job).launch(Dispatchers.IO) {
                PictureEnhancementTask(finalBmp, this@LicenseBackScannerActivity, pictureData).process()
            }
        } else {
            Log.e(TAG, "Error occurred - no image received after first crop")
        }
    }

    fun doDisplay() {
        presenter.doDisplay(this)
    }

    override fun setWaitingDecodingStatus() {
        waitingDecoding = true
    }

    override fun showPicturePreview() {
        // Setting manual and onPreview first mutes bubble messages and makes capture return while
        // the preview is up.
        manual = true
        onPreview = true
        isPreviewHidden = false
        stopDetectionProcess()
        // All three scenes are rebuilt on previewFrame each time the preview opens.
        startImagePreview = Scene.getSceneForLayout(binding.previewFrame, R.layout.view_preview_start_image, this)
        endImagePreview = Scene.getSceneForLayout(binding.previewFrame, R.layout.view_preview_end_image, this)
        extractedInformation = Scene.getSceneForLayout(binding.previewFrame, R.layout.view_preview_extracted_information, this)
        manageScannerView(false)
        setIsVisible(binding.previewFrame, true)
        setIsVisible(binding.alertBubble, false)
        binding.helpSheet.hideHelp()
        // The start layout's image is filled if that layout is present. The end scene is entered
        // 500 ms later, and only then are its image, retake and accept wired.
        findViewById<ConstraintLayout>(R.id.view_preview_start_image)
            ?.findViewById<ImageView>(R.id.preview_image)?.setImageBitmap(previewBitmap)
        Handler().postDelayed({
            SceneTransitions.applyChangeBoundsTransition(endImagePreview)
            val endView = findViewById<ConstraintLayout>(R.id.view_preview_end_image)
            val previewImage = endView?.findViewById<ImageView>(R.id.preview_image)
            previewImage?.setImageBitmap(previewBitmap)
            endView?.findViewById<ImageButton>(R.id.retakeImage)?.setOnClickListener { rejectBackImageLicense() }
            val accept = endView?.findViewById<ImageButton>(R.id.acceptImage)
            accept?.setOnClickListener { acceptBackImageLicense(previewImage, accept) }
        }, 500)
    }

    fun acceptBackImageLicense(preview: ImageView?, check: ImageView?) {
        preview?.visibility = View.GONE
        check?.background = getDrawable(R.drawable.ic_yes_pressed)
        // The accepted image is the preview bitmap itself. Saving waits one second in
        // LicenseBackSaveRunnable, while LicenseBackPreviewRunnable runs first.
        capturedImage = previewBitmap
        runOnUiThread(LicenseBackPreviewRunnable(this))
        mixpanelTrackAPI.trackEvents(this, Constants.LICENSE_BACKSCAN_SUCCESS)
        mixpanelTrackAPI.trackEventWithImageInfo(
            this, Constants.IMAGE_INFO, Constants.LIC_BACK, isAutoCapture, eventImageInfoList, Constants.STATUS_SUCCESS
        )
        Handler().postDelayed(LicenseBackSaveRunnable(this), 1000)
        onPreview = false
    }

    fun rejectBackImageLicense() {
        findViewById<ConstraintLayout>(R.id.view_preview_end_image)
            ?.findViewById<ImageView>(R.id.preview_image)?.visibility = View.GONE
        manual = false
        // The data read belongs to the rejected back, so it goes too.
        SDKAppData.successfulScanningResult?.let {
            it.licenseBackImage = null
            it.barcodeData = null
            it.idmrzData = null
        }
        mixpanelTrackAPI.trackEventWithImageInfo(
            this, Constants.IMAGE_INFO, Constants.LIC_BACK, isAutoCapture, eventImageInfoList, Constants.STATUS_FAILURE
        )
        mixpanelTrackAPI.trackEvents(this, Constants.LICENSE_BACKSCAN_CANCEL)
        binding.cameraView.open()
        isCameraActive = true
        presenter.startImageScanningProcess()
        // Both bitmaps are cleared, so a later save cannot store the rejected back.
        capturedImage = null
        previewBitmap = null
        manageScannerView(true)
        setIsVisible(binding.previewFrame, false)
        isPreviewHidden = true
        SceneTransitions.applyChangeBoundsTransition(startImagePreview)
        onPreview = false
    }

    override fun sendPictureResult() {
        mixpanelTrackAPI.trackEventWithImageInfo(
            this, Constants.IMAGE_INFO, Constants.LIC_BACK, isAutoCapture, eventImageInfoList, Constants.STATUS_SUCCESS
        )
        stopDetectionProcess()
        // This path skips confirmation. It does the same success tracking as accept, then saves
        // previewBitmap after one second on the main looper.
        capturedImage = previewBitmap
        Handler(Looper.getMainLooper()).postDelayed(LicenseBackSaveRunnable(this), 1000)
    }

    /** Stores the accepted back on the scan result and hands it on. */
    fun saveDataAndSend() {
        SDKAppData.successfulScanningResult?.let {
            // The back is stored as bytes of capturedImage, or null when there is none, next to
            // the raw picture bytes. captureType records 0 for auto capture and 1 for manual
            // capture under LIC_BACK.
            it.licenseBackImage = capturedImage?.let { image -> ImageUtil.bitmapToByteArray(image) }
            it.licenseBackImageLarge = picturePreviewOriginal
            it.captureType?.put(Constants.LIC_BACK, if (!isAutoCapture) 1 else 0)
        }
        runOnUiThread(LicenseBackSendRunnable(this))
    }

    override fun sendScanningResults() {
        runOnUiThread {
            // Without a stored back image the screen stays.
            val result = SDKAppData.successfulScanningResult
            if (result?.licenseBackImage != null) {
                barcodeDetectorProcessor.stop()
                stopDetectionProcess()
                // The result is OK either way; the error tells that the barcode check found nothing.
                if (result.barcodeData == null && result.idmrzData == null && presenter.isBarcodeCheck &&
                    !presenter.selectedNoBarcode
                ) {
                    // The error extra goes on the activity's own intent, which is returned as the
                    // result.
                    intent.putExtra("error", DocumentScanError("Bar code not detected").toJSON())
                }
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    override fun hideConfirmationModal() {
        runOnUiThread {
            manageScannerView(true)
            // startImagePreview exists only after showPicturePreview, so this check lets the
            // method run before any preview has been shown.
            if (::startImagePreview.isInitialized) {
                setIsVisible(binding.previewFrame, false)
                SceneTransitions.applyChangeBoundsTransition(startImagePreview)
            }
        }
    }

    fun manageScannerView(visible: Boolean) {
        val showCropper = SDKAppDataPublic.config?.config?.document?.show_cropper ?: false
        setIsVisible(binding.maskView, visible)
        setIsVisible(binding.powerByDalratixConstraint, visible)
        setIsVisible(binding.bottomStatusBar, visible)
        setIsVisible(binding.captureAnimationView, visible)
        setIsVisible(binding.cropper, visible)
        // Example: with show_cropper false or unset and visible true, the mask, the status bar and
        // the cropper show, but fakeCropperInternal and the four frame views stay hidden.
        setIsVisible(binding.fakeCropperInternal, visible && showCropper)
        setIsVisible(binding.frameBottom, visible && showCropper)
        setIsVisible(binding.frameLeft, visible && showCropper)
        setIsVisible(binding.frameRight, visible && showCropper)
        setIsVisible(binding.frameTop, visible && showCropper)
        // The help sheet follows visibility only when enable_help is true.
        if (SDKAppDataPublic.config?.config?.document?.enable_help == true)
            if (visible) binding.helpSheet.showHelp() else binding.helpSheet.hideHelp()
    }
}
