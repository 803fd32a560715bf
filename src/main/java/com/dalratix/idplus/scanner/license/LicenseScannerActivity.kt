/*
 * Runs the two-sided license capture screen: camera frames are cropped to the on-screen mask and
 * analysed on background coroutines, with edge, text and face checks for the front and barcode,
 * MRZ or rectangle checks for the back. Detector callbacks post into Boolean LiveData flags, and
 * the merged values observed in setupListeners trigger an automatic picture, while countdown
 * timers fall back to a manual shutter button and a no-barcode banner. Each picture opens a
 * preview where doAccept or rejectLicenseImage decides. Accepting stores the image in SDKAppData's
 * scan result and mirrors it into SDKAppDataPublic. The ViewPager page selects the side:
 * onPageSelected flips frontProcessing and rebuilds the detectors, and sendData finishes with
 * RESULT_OK once the required sides are stored.
 */
package com.dalratix.idplus.scanner.license

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.transition.Scene
import androidx.viewpager.widget.ViewPager
import com.github.ybq.android.spinkit.style.FadingCircle
import com.google.android.gms.vision.Detector
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.text.Text
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.dalratix.idplus.SDKAppData
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.DalratixSdk
import com.dalratix.idplus.error.DocumentScanError
import com.dalratix.idplus.model.MrzData
import com.dalratix.idplus.model.ScanResult
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.scanner.barcode.BarcodeDetectorProcessor
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.scanner.base.VisionImageProcessor
import com.dalratix.idplus.scanner.face.FaceContourDetectorProcessor
import com.dalratix.idplus.scanner.face.FaceDetectorProcessor
import com.dalratix.idplus.scanner.license.documentdetector.Document
import com.dalratix.idplus.scanner.license.documentdetector.DocumentDetector
import com.dalratix.idplus.scanner.passport.OcrMrz3LinesDetectorProcessor
import com.dalratix.idplus.scanner.text.TextDetectorProcessor
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.sdk.release.databinding.ActivityLicenseScannerBinding
import com.dalratix.idplus.settings.SDKSettings
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.Dlog
import com.dalratix.idplus.util.ImageUtil
import com.dalratix.idplus.util.MixpanelTrackAPI
import com.dalratix.idplus.util.getCameraRotation
import com.dalratix.idplus.util.mergeBooleanWithAnd
import com.dalratix.idplus.util.saveCroppedImage
import com.dalratix.idplus.util.setIsVisible
import com.dalratix.idplus.util.toBarcodeData
import com.dalratix.idplus.util.vibrateOnDetection
import com.dalratix.idplus.view.HelpBottomSheet
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Implements the presenter's view contract and the face, barcode and text callbacks, and listens
 * to its own pager so that a tab change switches the scanned side.
 */
internal class LicenseScannerActivity : BaseScannerActivity(), LicenseScannerContract.View,
    ViewPager.OnPageChangeListener,
    FaceDetectorProcessor.FaceScannerCallback, BarcodeDetectorProcessor.BarcodeScannerCallback,
    TextDetectorProcessor.TextScannerCallback {

    /**
     * Per-check results for the current side, posted from background threads with postValue. The
     * three front flags are combined with AND to trigger capture, and so are the back rectangle
     * and barcode flags. initLicenseProcessor resets all of them to false except the back
     * rectangle flag.
     */
    var rectFrontSuccessLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var textFrontSuccessLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var faceFrontSuccessLiveData: MutableLiveData<Boolean> = MutableLiveData()
    var barcodeBackSuccessLiveData: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Starts at false rather than null because the frame processor reads it with !!. noBarCode and
     * rejectLicenseImage set it back to false.
     */
    var licenseBackRectangleDetectedLiveData: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Status text from the processing code. Its observer in setupListeners shows the text in the
     * alert bubble unless manual capture is active.
     */
    var licenseWarningsLiveData: MutableLiveData<String> = MutableLiveData()

    /**
     * Cleared in onActivityResult for whichever side is being scanned again.
     */
    var frontBitmap: Bitmap? = null
    var backBitmap: Bitmap? = null

    var helpSheetExpanded: Boolean = false

    /**
     * Null until initLicenseProcessor sets them to false, and the frame processor dereferences
     * them with !!, so no frame may be processed before that call. faceScanStarted limits the
     * front to one attempt at a time. The busy flags are released by the matching success, empty
     * or failure callbacks.
     */
    var faceScanStarted: Boolean? = null
    var textScanBusy: Boolean? = null
    var faceScanBusy: Boolean? = null
    var barcodeScanBusy: Boolean? = null

    lateinit var faceDetectorProcessor: FaceDetectorProcessor
    var barcodeDetectorProcessor: BarcodeDetectorProcessor? = null
    lateinit var textDetectorProcessor: TextDetectorProcessor

    var mixpanelTrackAPI = MixpanelTrackAPI()

    /**
     * Created only when object_detector_enabled is true, and then cropped frames go through
     * detectDocumentManually instead of the built-in checks. Nulled in sendData and onPause, after
     * which detectDocumentManually finds nothing to run.
     */
    var detectorID: Detector<Document>? = null

    var noRectangleBubbleShown: Boolean = false
    /**
     * True while the shutter button is shown (see showCameraButtonOrNot) or a preview is open.
     * While it is set, barcode-based back capture and warning bubbles are suppressed.
     */
    var manualCapture: Boolean = false
    /**
     * Guards the write to capturedImage in processDocument.
     */
    private val lock = Any()

    lateinit var presenter: LicenseScannerPresenter
    /**
     * Set in onPause to whether the activity is staying alive. onResume resets the scanners only
     * when it is true, so the first resume after onCreate does not reset them.
     */
    private var resumable: Boolean = false

    /**
     * True for the front (page 0) and false for the back (page 1). Set by onPageSelected and
     * onActivityResult, and read throughout to choose the front or back branch.
     */
    var frontProcessing: Boolean = true

    /**
     * Decodes bytes that BitmapFactory understands, runs the object detector on them and crops the
     * first document found into capturedImage. The work runs on the UI thread. A failed decode, a
     * null detector or an empty result leaves capturedImage unchanged.
     */
    fun detectDocumentManually(imageBytes: ByteArray) {
        Log.d(TAG, "detectDocumentManually")
        runOnUiThread {
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            if (bitmap != null) {
                val visionFrame = com.google.android.gms.vision.Frame.Builder().setBitmap(bitmap).build()
                val documents = detectorID?.detect(visionFrame)
                // Only the entry at index 0 is used, even when several documents are returned.
                if (documents != null && documents.size() > 0) {
                    processDocument(documents.valueAt(0))
                }
            }
        }
    }

    /**
     * Cuts the detected quadrilateral out of the document's bitmap, applying the image's rotation,
     * and stores the result as capturedImage while holding lock.
     */
    fun processDocument(document: Document) {
        Log.d(TAG, "processDocument")
        synchronized(lock) {
            val rawImage = document.image.bitmap
            val imageRotation = document.image.metadata.rotation
            val points = document.detectedQuad.points
            capturedImage = saveCroppedImage(rawImage, imageRotation, points)
        }
    }

    /**
     * Saved as the uncropped "large" image of the current side in saveDataAndSend.
     */
    var currentPreviewWithoutCrop: ByteArray? = null
    /**
     * The cropped picture under review. It is shown in the preview and JPEG-encoded on accept, and
     * it is cleared on reject and after the front is saved. The back branch of saveDataAndSend
     * requires it to be non-null.
     */
    var capturedImage: Bitmap? = null

    private lateinit var tabsPagerAdapter: TabsPagerAdapter
    lateinit var binding: ActivityLicenseScannerBinding

    /**
     * Scenes inside previewFrame, built on every showPreview call. acceptLicenseImage,
     * rejectLicenseImage and saveDataAndSend transition to them, so those calls need showPreview
     * to have run first.
     */
    lateinit var endImagePreview: Scene
    private lateinit var startImagePreview: Scene
    private lateinit var extractedInformation: Scene

    /**
     * manualCaptureTimer reveals the shutter button when auto capture takes too long, and
     * noBarcodeTimer shows the no-barcode banner on the back. Every auto-capture path cancels
     * both.
     */
    var manualCaptureTimer: CountDownTimer? = null
    private var noBarcodeTimer: CountDownTimer? = null

    /**
     * Builds the view binding and a presenter with its own analytics instance and a repository
     * made from config, then shows the scanner overlays again after 500 ms.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLicenseScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        presenter = LicenseScannerPresenter(
            view = this,
            sdk = DalratixSdk.Instance,
            analyticsTrackApi = MixpanelTrackAPI(),
            scannerRepository = ScannerRepository(config)
        )
        Handler().postDelayed({
            manageScannerView(true)
        }, 500)
    }


    /**
     * Ends the scan only when the required images are stored: both sides when the barcode was not
     * skipped, or just the front when it was. For example, front stored, back null and
     * sideNoBarcode false returns early and scanning continues. On completion it stops the
     * processors, copies images, barcode and MRZ into the public result and finishes with
     * RESULT_OK.
     */
    private fun sendData(sideNoBarcode: Boolean) {
        Log.d(TAG, "sendData $sideNoBarcode")
        manualCapture = false
        val bothSidesCaptured =
            !sideNoBarcode && SDKAppData.successfulScanningResult?.licenseFrontImage != null && SDKAppData.successfulScanningResult?.licenseBackImage != null
        val frontCapturedWithoutBarcode =
            sideNoBarcode && SDKAppData.successfulScanningResult?.licenseFrontImage != null
        if (!bothSidesCaptured && !frontCapturedWithoutBarcode) {
            return
        }
        barcodeDetectorProcessor?.stop()
        faceDetectorProcessor.stop()
        textDetectorProcessor.stop()
        // With the detector gone, a detectDocumentManually call still queued on the UI thread does
        // nothing.
        if (SDKAppDataPublic.config?.config?.document?.object_detector_enabled == true) {
            detectorID = null
        }
        SDKAppDataPublic.successfulScanningResult?.licenseFrontImage =
            SDKAppData.successfulScanningResult?.licenseFrontImage
        SDKAppDataPublic.successfulScanningResult?.licenseBackImage =
            SDKAppData.successfulScanningResult?.licenseBackImage
        SDKAppDataPublic.successfulScanningResult?.barcodeData =
            SDKAppData.successfulScanningResult?.barcodeData
        SDKAppDataPublic.successfulScanningResult?.idmrzData =
            SDKAppData.successfulScanningResult?.idmrzData
        // With barcode checking on, a back finished without barcode or MRZ data still returns
        // RESULT_OK but carries an error extra. A deliberate skip adds no error.
        if (SDKAppDataPublic.successfulScanningResult?.barcodeData == null && SDKAppDataPublic.successfulScanningResult?.idmrzData == null && SDKAppDataPublic.config?.config?.document?.barcode_check == true && !sideNoBarcode) {
            intent.putExtra(
                "error", DocumentScanError("Bar code not detected").toJSON()
            )
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * True while the MRZ reader has a frame. Every MRZ callback clears it, and so do
     * initLicenseProcessor and onResume.
     */
    private var isDecoding = false

    /**
     * Runs on an IO coroutine for each cropped back frame. When the object detector is enabled,
     * the bitmap is re-encoded to bytes and handed to detectDocumentManually instead.
     */
    private fun backProcessingBlock(bitmap: Bitmap, mContext: Context) {
        if (SDKAppDataPublic.config?.config?.document?.object_detector_enabled != true) {
            // One MRZ reading at a time, on a copy: processBackBitmap recycles the frame.
            if (!isDecoding) {
                isDecoding = true
                detectionProcessor?.process(bitmap.copy(Bitmap.Config.ARGB_8888, false))
            }
            val noEdgeCheck = !BaseScannerActivity.opencvSupported
            processBackBitmap(bitmap)
            if (noEdgeCheck && SDKAppDataPublic.config?.config?.document?.barcode_check != true) {
                // With barcode checking off and no edge check, every cropped back frame counts as
                // a detected rectangle, so capture follows the first usable frame.
                licenseBackRectangleDetectedLiveData.postValue(
                    true
                )
            }
        } else {
            detectDocumentManually(ImageUtil.bitmapToByteArray(bitmap))
        }
    }

    private fun frontProcessingBlock(bitmap: Bitmap, mContext: Context) {
        // The document's edges are checked, then text and face analysis run on the same cropped
        // document, and all three must succeed for the front to pass.
        if (SDKAppDataPublic.config?.config?.document?.object_detector_enabled != true) {
            // FrontProcessingTask.run is a direct call, so the front analysis runs on the calling
            // IO coroutine.
            FrontProcessingTask(bitmap, this).run()
        } else {
            detectDocumentManually(ImageUtil.bitmapToByteArray(bitmap))
        }
    }

    /**
     * Crops the NV21 camera frame to the area of fakeCropperInternal with rotation applied. A null
     * crop drops the frame, and otherwise the bitmap goes to frontProcessingBlock on a coroutine
     * that is a child of supervisorJob.
     */
    private fun executeFrontProcessing(frame: Frame) {
        Dlog.d(TAG, "executeFrontProcessing called")
        val img: ByteArray = frame.getData()
        ImageUtil.cropNV21WithMask(
            img,
            frame.size.width,
            frame.size.height,
            binding.fakeCropperInternal,
            applyRotation = true
        )?.let {
            // The IO dispatcher passed to launch overrides the scope's Main dispatcher, so the
            // block runs off the UI thread.
            CoroutineScope(Dispatchers.Main + supervisorJob).launch(Dispatchers.IO) {
                frontProcessingBlock(it, this@LicenseScannerActivity)
            }
        }
    }

    /**
     * Binds the camera to this activity's lifecycle and registers a frame processor from
     * getFrameProcessor. Called again on page change, reset and retake.
     */
    fun startDetection() {
        Log.d(TAG, "startDetection")
        manualCapture = false
        binding.cameraView.setLifecycleOwner(this)
        binding.cameraView.addFrameProcessor(
            getFrameProcessor()
        )
    }

    /**
     * Set once a picture has been requested, so the manual-capture countdown does not then show
     * the shutter button. Cleared by initLicenseProcessor, and by onResume when no preview is
     * open.
     */
    private var waitingToGetPhoto = false

    /**
     * Hides the shutter button, which also clears manualCapture, then starts the countdowns on the
     * UI thread. On the back a one-shot no-barcode timer starts. On either side the manual-capture
     * timer starts, replacing any running one.
     */
    fun startCountdownScan() {
        Log.d(TAG, "startCountdownScan")
        showCameraButtonOrNot(false)
        val wave = FadingCircle()
        setIsVisible(binding.toolbar.topbannerNobarcode, false)
        runOnUiThread {
            if (!frontProcessing) {
                Log.d(TAG, "!frontProcessing starting noBarCodeTimer timer")
                noBarcodeTimer =
                    object : CountDownTimer(
                        SDKSettings.NO_BARCODE_TIMER,
                        1000
                    ) {
                        // Shows the banner only if, when the timer ends, no barcode or MRZ data
                        // exists, the back is still being scanned and the presenter reports
                        // barcode checking on. value!! relies on initLicenseProcessor having
                        // posted false earlier.
                        override fun onFinish() {
                            Log.d(TAG, "noBarCodeTimer - onFinish")
                            val barcodeScanned =
                                barcodeBackSuccessLiveData.value!! || SDKAppData.successfulScanningResult?.barcodeData != null || SDKAppData.successfulScanningResult?.idmrzData != null
                            if (!barcodeScanned && !frontProcessing && presenter.isBarcodeCheck()) {
                                setIsVisible(
                                    binding.toolbar.topbannerNobarcode,
                                    true
                                )
                            }
                        }

                        override fun onTick(millisUntilFinished: Long) {
                        }
                    }.start()
            } else {
                Log.d(TAG, "noBarCodeTimer - not starting")
            }
            // Cancelling first keeps a single manual-capture countdown even though this runs on
            // every page change, reset and retake.
            manualCaptureTimer?.cancel()
            manualCaptureTimer = object :
                CountDownTimer(
                    SDKSettings.LICENSE_MANUAL_CAPTURE_TIMER,
                    1000
                ) {
                override fun onTick(millisUntilFinished: Long) {
                    Log.d(
                        TAG,
                        "manualCaptureCountDownTimer onTick - remains: $millisUntilFinished"
                    )
                }

                // Shows the shutter button when no automatic capture is in progress, and the
                // prompt bubble is skipped in manual-only mode. With only_manual_capture the
                // duration is 0, so the button appears almost at once.
                override fun onFinish() {
                    Log.d(
                        TAG,
                        "manualCaptureCountDownTimer - onFinish - waitingToGetPhoto: $waitingToGetPhoto"
                    )
                    if (!waitingToGetPhoto) {
                        showCameraButtonOrNot(true)
                        if (SDKAppDataPublic.config?.config?.document?.only_manual_capture != true) {
                            binding.alertBubble.update(
                                getString(R.string.bubble_manual_capture)
                            )
                        }
                    }
                }
            }.start()
            Log.d(TAG, "manualCaptureCountDownTimer started")
        }
    }



    /**
     * Commits the reviewed image. It hides the image, marks the accept button pressed, moves to
     * the extracted-information scene showing capturedImage and logs a success event for the
     * current side with its auto or manual flag. One second later it runs saveDataAndSend.
     */
    fun acceptLicenseImage(endImagePreviewImageView: ImageView?, acceptImage: ImageView?) {
        Log.d(TAG, "acceptLicenseImage")
        endImagePreviewImageView?.visibility = View.GONE
        acceptImage?.background = getDrawable(R.drawable.ic_yes_pressed)
        runOnUiThread {
            SceneTransitions.applyChangeBoundsTransition(extractedInformation)
            val extractedInformationView =
                findViewById<ConstraintLayout>(R.id.view_preview_extracted_information)
            val extractedInformationImage =
                extractedInformationView?.findViewById<ImageView>(R.id.preview_image)
            extractedInformationImage?.setImageBitmap(capturedImage)
        }
        if (frontProcessing) {
            mixpanelTrackAPI.trackEvents(
                this,
                Constants.LICENSE_FRONTSCAN_SUCCESS
            )
            mixpanelTrackAPI.trackEventWithImageInfo(
                this,
                Constants.IMAGE_INFO,
                Constants.LIC_FRONT,
                autoCapture = isAutoCapture,
                eventImageInfoList,
                Constants.STATUS_SUCCESS
            )
        } else {
            mixpanelTrackAPI.trackEvents(
                this,
                Constants.LICENSE_BACKSCAN_SUCCESS
            )
            mixpanelTrackAPI.trackEventWithImageInfo(
                this,
                Constants.IMAGE_INFO,
                Constants.LIC_BACK,
                autoCapture = isAutoCapture,
                eventImageInfoList,
                Constants.STATUS_SUCCESS
            )
        }
        // saveDataAndSend runs 1000 ms later on this thread's looper, after onPreview has already
        // been cleared below.
        Handler().postDelayed({
            saveDataAndSend()
        }, 1000)
        onPreview = false
    }


    /**
     * Handler for the red no-barcode button. It marks the barcode as skipped and hides the banner.
     * Resetting the rectangle flag to false means the next detected rectangle passes the
     * selectedNoBarcode branch of its observer and captures without a barcode.
     */
    fun noBarCode() {
        Log.e(TAG, "noBarCode")
        selectedNoBarcode = true
        setIsVisible(binding.toolbar.topbannerNobarcode, false)
        licenseBackRectangleDetectedLiveData.postValue(false)
    }

    /**
     * Reads the document config to set up overlays, help sheet, logo and flash, builds the
     * processors and observers, and converts the manual timeout setting.
     */
    override fun initListeners() {
        Log.d(TAG, "initListeners")
        setConfigs(
            binding.cropper,
            binding.maskView,
            binding.maskText,
            binding.toolbar.flashIcon,
            null,
            binding.bottomStatusBar,
        )
        if (SDKAppDataPublic.config?.config?.document?.enable_help == false) {
            binding.helpSheet.visibility = View.GONE
        }
        initLicenseProcessor()
        setupListeners()
        Log.d(TAG, "setConfigs")
        readConfig()
        manageScannerView(true)
        if (binding.powerByDalratixConstraint != null) {
            binding.powerByDalratixConstraint.visibility =
                if (SDKAppDataPublic.config?.config?.document?.show_dalratix_logo == true) View.VISIBLE else View.INVISIBLE
        }
        if (SDKAppDataPublic.config?.config?.document?.enable_flash_capture == false) {
            setIsVisible(binding.toolbar.flashIcon, false)
        }
        if (SDKAppDataPublic.config?.config?.document?.enable_help == false) {
            binding.helpSheet.hideHelp()
        } else {
            Log.d(TAG, "setView")
            binding.toolbar.helpIcon.setOnClickListener {
                binding.helpSheet.showCollapsed()
            }
        }

        // manual_timeout is given in seconds and stored in milliseconds, so 5 gives 5000. The new
        // value applies to countdowns started after this point, because setupListeners has already
        // started one.
        SDKAppDataPublic.config?.config?.document?.manual_timeout?.toInt()?.let {
            SDKSettings.LICENSE_MANUAL_CAPTURE_TIMER = (it * 1000).toLong()
        }

        // Manual-only mode sets the countdown to 0, so every later countdown ends at once and
        // shows the shutter button.
        if (SDKAppDataPublic.config?.config?.document?.only_manual_capture == true) {
            SDKSettings.LICENSE_MANUAL_CAPTURE_TIMER = 0
        }
    }

    /**
     * Wires buttons, help sheet, camera listener and tabs, starts the first countdown and
     * detection, and creates fresh LICENSE results in both stores. It also installs the four
     * LiveData observers that decide when to take a picture automatically.
     */
    private fun setupListeners() {
        Log.d(TAG, "setupListeners")
        binding.toolbar.noBarcodeButtonRed.setOnClickListener {
            noBarCode()
        }
        binding.helpSheet.addStateChangeListener { expanded ->
            helpSheetExpanded = expanded
        }
        binding.toolbar.backButton.setOnClickListener {
            onBackPressed()
        }
        binding.cameraView.clearCameraListeners()
        // Clearing first leaves LicenseScannerPictureListener as the only camera listener, and it
        // receives every picture that takePicture requests.
        binding.cameraView.addCameraListener(LicenseScannerPictureListener(this))
        binding.photoManualButton.setOnClickListener {
            isAutoCapture = false
            takePicture("MANUAL_CAPTURE")
        }
        startCountdownScan()
        startDetection()
        // Both stores start empty here. Later steps write to SDKAppData first and then mirror into
        // SDKAppDataPublic.
        SDKAppData.successfulScanningResult = ScanResult(ScanResult.DocumentType.LICENSE)
        SDKAppDataPublic.successfulScanningResult = ScanResult(ScanResult.DocumentType.LICENSE)
        initializeFlashButtonListener()
        tabsPagerAdapter = TabsPagerAdapter(this, supportFragmentManager)
        binding.viewPager.adapter = tabsPagerAdapter
        binding.viewPager.addOnPageChangeListener(this)
        binding.tabs.setupWithViewPager(binding.viewPager)

        // On true this disables scanning, stops the front processors and requests an auto-captured
        // picture. Any other value clears faceScanStarted and faceScanBusy, so the next frame can
        // start a new front attempt.
        mergeBooleanWithAnd(
            rectFrontSuccessLiveData,
            faceFrontSuccessLiveData,
            textFrontSuccessLiveData
        ).observe(this, Observer { allChecksPassed ->
            Log.d(TAG, "One of the three boolean live data emitted: $allChecksPassed")
            if (allChecksPassed == true) {
                Log.i(
                    TAG,
                    "cancelling manualCaptureCountDownTimer because all rect, face, text live data are true now"
                )
                isAutoCapture = true
                manualCaptureTimer?.cancel()
                noBarcodeTimer?.cancel()
                val onlyManualCapture = SDKAppDataPublic.config?.config?.document?.only_manual_capture
                // A null only_manual_capture counts as false: the keep-steady bubble shows unless
                // the setting is explicitly true. The back observers below follow the same rule.
                if (onlyManualCapture != null) {
                    if (!onlyManualCapture) {
                        Log.i(TAG, "sending keep steady call")
                        binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))
                    }
                } else {
                    Log.i(TAG, "sending keep steady call when no only_manual_capture")
                    binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))
                }
                scanningEnabled = false
                faceDetectorProcessor.stop()
                textDetectorProcessor.stop()
                waitingToGetPhoto = true
                takePicture("CHECKS_PASSED")
            } else {
                faceScanStarted = false
                faceScanBusy = false
                faceScanBusy = false
            }
        })

        // Back capture with a barcode needs both the rectangle and barcode flags to be true. It is
        // ignored after the user skipped the barcode and while the shutter button is shown.
        mergeBooleanWithAnd(
            licenseBackRectangleDetectedLiveData,
            barcodeBackSuccessLiveData
        ).observe(this, Observer { backChecksPassed ->
            Log.d(
                TAG,
                "change received on licenseBackRectangleDetectedLiveData and barcodeBackSuccessLiveData: $backChecksPassed | selectedNoBarcode: $selectedNoBarcode | isManual: $manualCapture"
            )
            if (!selectedNoBarcode && !manualCapture && backChecksPassed == true) {
                isAutoCapture = true
                scanningEnabled = false
                manualCaptureTimer?.cancel()
                noBarcodeTimer?.cancel()
                val onlyManualCapture = SDKAppDataPublic.config?.config?.document?.only_manual_capture
                if (onlyManualCapture != null) {
                    if (!onlyManualCapture) {
                        Log.d(TAG, "sending keep steady call for back")
                        binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))
                    }
                } else {
                    Log.d(TAG, "sending keep steady call for back - when only manual capture")
                    binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))
                }
                barcodeDetectorProcessor?.stop()
                waitingToGetPhoto = true
                takePicture("BACK_CHECKS_PASSED")
            }
        })

        // Back capture without a barcode: a rectangle alone triggers the picture when the barcode
        // was skipped or barcode checking is off. Here manualCapture only hides the bubble and
        // does not block the capture.
        licenseBackRectangleDetectedLiveData.observe(this, Observer {
            Log.d(
                TAG,
                "change received on licenseBackRectangleDetectedLiveData: $it | selectedNoBarcode: $selectedNoBarcode | isBarcodeCheck: ${presenter.isBarcodeCheck()}"
            )
            if (it && (selectedNoBarcode || !presenter.isBarcodeCheck())) {
                isAutoCapture = true
                scanningEnabled = false
                manualCaptureTimer?.cancel()
                noBarcodeTimer?.cancel()
                val onlyManualCapture = SDKAppDataPublic.config?.config?.document?.only_manual_capture
                if (onlyManualCapture != null) {
                    if (!onlyManualCapture && !manualCapture) {
                        Log.d(
                            TAG,
                            "licenseBackRectangleDetectedLiveData - sending keep steady call for back - when not manual"
                        )
                        binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))
                    }
                } else {
                    if (!manualCapture) {
                        Log.d(
                            TAG,
                            "licenseBackRectangleDetectedLiveData - sending keep steady call for back - when not manual - !not only manual capture"
                        )
                        binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))
                    }
                }
                barcodeDetectorProcessor?.stop()
                waitingToGetPhoto = true
                takePicture("BACK_RECT_PASSED")
            }
        })

        // When show_cropper is false, the align-document message is dropped, and a null
        // show_cropper counts as true. Other messages pass, but nothing is shown during manual
        // capture or in manual-only mode.
        licenseWarningsLiveData.observe(this, Observer { msg ->
            val showCropper = SDKAppDataPublic.config?.config?.document?.show_cropper
            Log.d(
                TAG,
                "change received on licenseWarningsLiveData: $msg | show_cropper: $showCropper"
            )
            if ((showCropper ?: true) || msg != getString(R.string.license_align_doc)) {
                val onlyManualCapture = SDKAppDataPublic.config?.config?.document?.only_manual_capture
                if (onlyManualCapture != null) {
                    if (!onlyManualCapture && !manualCapture) {
                        binding.alertBubble.update(msg)
                    }
                } else if (!manualCapture) {
                    binding.alertBubble.update(msg)
                }
            }
        })
    }

    /**
     * Stores capturedImage for the current side as a quality-100 JPEG together with the uncropped
     * preview, mirrors both into the public result and records capture type 1 for manual or 0 for
     * auto. On the UI thread it then switches to the other page if that side is still needed and
     * calls sendData.
     */
    fun saveDataAndSend() {
        Log.d(TAG, "saveDataAndSend")
        if (frontProcessing) {
            Log.d(TAG, "saveDataAndSend - frontProcessing")
            val stream =
                ByteArrayOutputStream()
            capturedImage?.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                stream
            )
            val imageBytesIn =
                stream.toByteArray()
            SDKAppData.successfulScanningResult?.licenseFrontImage = imageBytesIn
            SDKAppData.successfulScanningResult?.licenseFrontImageLarge = currentPreviewWithoutCrop
            // The back is captured afresh, so the front's image is not kept for it.
            capturedImage = null
            SDKAppDataPublic.successfulScanningResult?.licenseFrontImage =
                SDKAppData.successfulScanningResult?.licenseFrontImage
            SDKAppDataPublic.successfulScanningResult?.licenseFrontImageLarge =
                SDKAppData.successfulScanningResult?.licenseFrontImageLarge
            SDKAppDataPublic.successfulScanningResult?.captureType?.put(
                Constants.LIC_FRONT,
                if (!isAutoCapture) 1 else 0
            )

            runOnUiThread {
                // A missing back image or barcode switches to page 1, whose onPageSelected
                // rebuilds the processors for the back. sendData still runs next and finishes when
                // the barcode was skipped.
                if (SDKAppData.successfulScanningResult?.licenseBackImage == null || SDKAppData.successfulScanningResult?.barcodeData == null) {
                    Log.d(TAG, "Selecting back page")
                    isAutoCapture = true
                    binding.viewPager.currentItem = 1
                }

                sendData(selectedNoBarcode)
                // With a confirmation screen configured, the scanner overlays return and the
                // preview closes back into the start scene.
                if (SDKAppDataPublic.config?.config?.document?.document_show_confirmation_screen == true) {
                    Log.d(
                        TAG,
                        "calling manageScannerView and setting previewFrame visibility as false"
                    )
                    manageScannerView(true)
                    setIsVisible(binding.previewFrame, false)
                    SceneTransitions.applyChangeBoundsTransition(startImagePreview)
                }
            }
        } else {
            Log.d(TAG, "saveDataAndSend - backProcessing")
            val stream =
                ByteArrayOutputStream()
            // !! throws if capturedImage is null, so the back branch requires a captured image.
            capturedImage!!.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                stream
            )
            val imageBytesIn =
                stream.toByteArray()
            SDKAppData.successfulScanningResult?.licenseBackImage = imageBytesIn
            SDKAppData.successfulScanningResult?.licenseBackImageLarge = currentPreviewWithoutCrop
            SDKAppDataPublic.successfulScanningResult?.licenseBackImage =
                SDKAppData.successfulScanningResult?.licenseBackImage
            SDKAppDataPublic.successfulScanningResult?.licenseBackImageLarge =
                SDKAppData.successfulScanningResult?.licenseBackImageLarge
            SDKAppDataPublic.successfulScanningResult?.captureType?.put(
                Constants.LIC_BACK,
                if (!isAutoCapture) 1 else 0
            )

            runOnUiThread {
                // If the front is still missing, switches back to page 0 so the front is scanned
                // next.
                if (SDKAppData.successfulScanningResult?.licenseFrontImage == null) {
                    isAutoCapture = true
                    binding.viewPager.currentItem = 0
                }

                sendData(selectedNoBarcode)

                if (SDKAppDataPublic.config?.config?.document?.document_show_confirmation_screen == true) {
                    manageScannerView(true)
                    setIsVisible(binding.previewFrame, false)
                    SceneTransitions.applyChangeBoundsTransition(startImagePreview)
                }
            }
        }
    }

    /**
     * The camera is the only permission requested.
     */
    override fun getPermissions(): List<String> {
        return listOf(Manifest.permission.CAMERA)
    }

    /**
     * Handles request code 220, and any other code goes to the base class. A non-OK result with
     * both images stored ends the scan as a user cancel. Otherwise the side that still lacks an
     * image is reopened. An OK result copies the stored data to the public result and finishes
     * with RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 220) {
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            if (resultCode != RESULT_OK) {
                if (SDKAppData.successfulScanningResult?.licenseFrontImage != null && SDKAppData.successfulScanningResult?.licenseBackImage != null) {
                    onBackPressed()
                    return
                }
                // With the front stored but the back missing, frontProcessing becomes false and
                // page 1 opens. With no front, page 0 opens.
                frontProcessing = SDKAppData.successfulScanningResult?.licenseFrontImage == null
                isAutoCapture = true
                binding.viewPager.currentItem = if (frontProcessing) 0 else 1
                if (frontProcessing) {
                    frontBitmap = null
                } else {
                    backBitmap = null
                }
                Log.e(TAG, "")
            } else {
                SDKAppDataPublic.successfulScanningResult?.licenseFrontImage =
                    SDKAppData.successfulScanningResult?.licenseFrontImage
                SDKAppDataPublic.successfulScanningResult?.licenseBackImage =
                    SDKAppData.successfulScanningResult?.licenseBackImage
                SDKAppDataPublic.successfulScanningResult?.barcodeData =
                    SDKAppData.successfulScanningResult?.barcodeData
                SDKAppDataPublic.successfulScanningResult?.idmrzData =
                    SDKAppData.successfulScanningResult?.idmrzData
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    /**
     * An expanded help sheet is collapsed first, and only when help is enabled; if help is
     * disabled nothing happens. Otherwise the activity closes with RESULT_CANCELED and an error
     * JSON extra.
     */
    override fun onBackPressed() {
        if (helpSheetExpanded) {
            if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
                showHelpCollapsed()
            }
        } else {
            val intent = Intent()
            intent.putExtra(
                "error",
                DocumentScanError("Scan cancelled by user").toJSON()
            )
            setResult(
                RESULT_CANCELED,
                intent
            )
            super.onBackPressed()

        }
    }


    /**
     * Releases the barcode gate and marks the barcode check as failed, so the next back frame
     * tries again.
     */
    override fun onBarcodeScanEmpty() {
        Log.e(TAG, "onBarcodeScanEmpty")
        barcodeScanBusy = false
        mixpanelTrackAPI.trackEvents(this, Constants.BARCODE_DATA_EMPTY)
        barcodeBackSuccessLiveData.postValue(false)
    }

    fun showHelpCollapsed() {
        if (SDKAppDataPublic.config?.config?.document?.enable_help == true)
            binding.helpSheet.showCollapsed()
    }

    /**
     * Both branches take the empty-result path, so a failed read is handled like a frame with no
     * barcode.
     */
    override fun onBarcodeScanFailed(bitmap: Bitmap) {
        Log.e(TAG, "onBarcodeScanFailed")
        if (barcodeBackSuccessLiveData.value == true) {
            onBarcodeScanEmpty()
        } else {
            onBarcodeScanEmpty()
        }
    }

    /**
     * Same effect as an empty scan, but it logs the stack trace and sends a different analytics
     * event.
     */
    override fun onBarcodeScanFailure(e: Exception) {
        Log.e(TAG, "onBarcodeScanFailure: ${Log.getStackTraceString(e)}")
        barcodeScanBusy = false
        barcodeBackSuccessLiveData.postValue(false)
        mixpanelTrackAPI.trackEvents(this, Constants.BARCODE_DATA_FAILED)
    }


    /**
     * Stores each barcode that toBarcodeData converts, so the last convertible one wins: with a
     * convertible first and an unconvertible second, the first is kept. true is posted even when
     * none converted.
     */
    override fun onBarcodeScanSuccess(barcodes: List<Barcode>, bitmap: Bitmap) {
        Log.d(TAG, "onBarcodeScanSuccess")
        barcodes.forEach { eachBarcode ->
            Log.i(TAG, "Barcode type ${eachBarcode.valueType}: ${eachBarcode.rawValue}")
            eachBarcode.toBarcodeData()?.let {
                SDKAppData.successfulScanningResult?.barcodeData = it
                mixpanelTrackAPI.trackEvents(this, Constants.BARCODE_DATA_READ)
            }
        }
        barcodeScanBusy = false
        barcodeBackSuccessLiveData.postValue(true)
    }


    /**
     * Returns the current side to a clean state: it clears the flags, posts false to the front
     * checks and the barcode flag, re-enables scanning and rebuilds the processors. It must run
     * before any frame is processed. The barcode processor is created only with barcode_check, and
     * the document detector only with object_detector_enabled.
     */
    fun initLicenseProcessor() {
        Log.d(TAG, "initLicenseProcessor")
        faceScanStarted = false
        textScanBusy = false
        faceScanBusy = false
        barcodeScanBusy = false
        isDecoding = false
        manualCapture = false
        // postValue applies on the main thread later, so an observer can briefly still see the
        // previous value.
        rectFrontSuccessLiveData.postValue(false)
        textFrontSuccessLiveData.postValue(false)
        faceFrontSuccessLiveData.postValue(false)
        barcodeBackSuccessLiveData.postValue(false)
        scanningEnabled = true
        waitingToGetPhoto = false
        val options: FaceDetectorOptions =
            FaceDetectorOptions.Builder().setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .enableTracking().build()
        faceDetectorProcessor =
            FaceDetectorProcessor(
                binding.maskView,
                this,
                resources,
                options
            )
        if (SDKAppDataPublic.config?.config?.document?.object_detector_enabled == true) {
            detectorID =
                DocumentDetector(this)
        }
        if (SDKAppDataPublic.config?.config?.document?.barcode_check == true) {
            barcodeDetectorProcessor =
                BarcodeDetectorProcessor(
                    binding.maskView,
                    this,
                )
        }
        textDetectorProcessor =
            TextDetectorProcessor(
                binding.maskView,
                this,
            )
        restoreDetectionProcess()
    }

    /**
     * Any success posts true whatever the list size. Faces are counted later in doAccept, and only
     * for auto-captured fronts.
     */
    override fun onFaceScanSuccess(faces: List<Face>) {
        Log.d(TAG, "onFaceScanSuccess")
        faceScanBusy = false
        faceFrontSuccessLiveData.postValue(true)
    }

    override fun onFaceScanFailure(e: Exception) {
        Log.e(TAG, "onFaceScanFailure: ${e.localizedMessage}")
        faceScanBusy = false
        faceFrontSuccessLiveData.postValue(false)
    }

    override fun onFaceScanEmpty() {
        Log.e(TAG, "onFaceScanEmpty")
        faceScanBusy = false
        faceFrontSuccessLiveData.postValue(false)
    }

    /**
     * Closes the camera and stops the processors, dropping the object detector so that
     * initLicenseProcessor rebuilds it on reset. resumable records that this pause is not a
     * finish.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause called")
        binding.cameraView.close()
        if (this::faceDetectorProcessor.isInitialized) {
            faceDetectorProcessor.stop()
        }
        if (SDKAppDataPublic.config?.config?.document?.object_detector_enabled == true) {
            detectorID = null
        }
        if (this::textDetectorProcessor.isInitialized) {
            textDetectorProcessor.stop()
        }
        barcodeDetectorProcessor?.stop()
        resumable = !isFinishing
    }

    /**
     * Hides the shutter button, rebuilds the processors and restarts detection and both
     * countdowns. onResume reaches it through the presenter.
     */
    override fun resetScanners() {
        Log.d(TAG, "resetScanners called via presenter")
        showCameraButtonOrNot(false)
        initLicenseProcessor()
        startDetection()
        startCountdownScan()
    }

    /**
     * Logs OpenCV availability for the current side. If permissions are granted it reads the
     * camera rotation and reopens the camera with the scanner view shown and the preview hidden.
     * Only a return from a real pause resets the scanners.
     */
    override fun onResume() {
        super.onResume()
        checkAndLogOpenCvFunction(
            if (frontProcessing) "license_front" else "license_back",mixpanelTrackAPI
        )

        Log.d(TAG, "onResume called")

        if (permissionsGranted) {
            getCameraRotation()
            isDecoding = false
            // Inside an open preview waitingToGetPhoto keeps its value, so the manual countdown
            // does not show the shutter button over the preview.
            if (resumable && !onPreview) {
                waitingToGetPhoto = false
            }
            if (resumable) {
                presenter.resetScanners()
            } else {
                Log.d(TAG, "Not calling reset scanners")
            }
            manageScannerView(true)
            setIsVisible(binding.previewFrame, false)
            binding.cameraView.open()
        } else {
            Log.e(TAG, "Permission not granted")
        }
    }

    /**
     * Discards the current side's picture and clears that side's stored data, which on the back
     * includes barcode and MRZ. It logs failure and cancel events, reopens the camera and, on the
     * UI thread, rebuilds processors, restarts detection and countdowns and returns to the start
     * scene.
     */
    fun rejectLicenseImage() {
        Log.d(TAG, "rejectLicenseImage")
        val endView = findViewById<ConstraintLayout>(R.id.view_preview_end_image)
        if (!isFinishingOrNullView(endView)) {
            val endImagePreviewImageView: ImageView? = endView?.findViewById(R.id.preview_image)
            endImagePreviewImageView?.visibility = View.GONE
        } else {
            Log.e(TAG, "Either endView was null or activity is gone")
        }
        manualCapture = false
        selectedNoBarcode = false
        if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
            binding.helpSheet.showHelp()
        }
        if (frontProcessing) {
            SDKAppData.successfulScanningResult?.licenseFrontImage = null
        } else {
            SDKAppData.successfulScanningResult?.licenseBackImage = null
            SDKAppData.successfulScanningResult?.barcodeData = null
            SDKAppData.successfulScanningResult?.idmrzData = null
        }
        if (frontProcessing) {
            mixpanelTrackAPI.trackEventWithImageInfo(
                this,
                Constants.IMAGE_INFO,
                Constants.LIC_FRONT,
                autoCapture = isAutoCapture,
                eventImageInfoList,
                Constants.STATUS_FAILURE
            )
            mixpanelTrackAPI.trackEvents(
                this,
                Constants.LICENSE_FRONTSCAN_CANCEL
            )
        } else {
            mixpanelTrackAPI.trackEventWithImageInfo(
                this,
                Constants.IMAGE_INFO,
                Constants.LIC_BACK,
                autoCapture = isAutoCapture,
                eventImageInfoList,
                Constants.STATUS_FAILURE
            )
            mixpanelTrackAPI.trackEvents(
                this,
                Constants.LICENSE_BACKSCAN_CANCEL
            )

        }
        // Resetting the flag lets the rectangle observer fire again for the retake.
        licenseBackRectangleDetectedLiveData.postValue(false)
        binding.cameraView.open()
        capturedImage = null
        runOnUiThread {
            manageScannerView(true)
            setIsVisible(binding.previewFrame, false)
            initLicenseProcessor()
            startDetection()
            startCountdownScan()
            SceneTransitions.applyChangeBoundsTransition(startImagePreview)
        }
        onPreview = false
    }

    override fun onTextScanFailure(e: Exception) {
        Log.e(TAG, "onTextScanFailure: ${e.localizedMessage}")
        textScanBusy = false
        textFrontSuccessLiveData.postValue(false)
    }


    /**
     * Any text result counts as success, and textScanBusy is released after posting.
     */
    override fun onTextScanSuccess(result: Text) {
        Dlog.d(TAG, "onTextScanSuccess: ${result.text}")
        textFrontSuccessLiveData.postValue(true)
        textScanBusy = false
    }


    /**
     * Button visibility and manualCapture change together. Showing the button therefore disables
     * barcode-based back capture and warning bubbles until the button is hidden.
     */
    fun showCameraButtonOrNot(value: Boolean) {
        Log.d(TAG, "showCameraButtonOrNot: $value")
        setIsVisible(binding.photoManualButton, value)
        manualCapture = value
    }

    /**
     * Cancelling supervisorJob also cancels any front or back processing coroutine still running.
     */
    override fun onDestroy() {
        binding.cameraView.destroy()
        supervisorJob.cancel()
        Log.d(TAG, "onDestroy called")
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SDLT_LICENSE"

        var iTimes: Int = 0
    }

    /**
     * Shows or hides the scanning overlays as one group. The crop frame pieces appear only when
     * show_cropper is true, so null hides them. The help sheet follows only when help is enabled.
     */
    fun manageScannerView(value: Boolean) {
        Log.d(TAG, "manageScannerView: $value")
        setIsVisible(binding.powerByDalratixConstraint, value)
        setIsVisible(binding.bottomStatusBar, value)
        setIsVisible(binding.captureAnimationView, value)
        setIsVisible(binding.maskView, value)
        setIsVisible(binding.cropper, value)
        val showCropper =
            SDKAppDataPublic.config?.config?.document?.show_cropper == true
        setIsVisible(binding.fakeCropperInternal, value && showCropper)
        setIsVisible(binding.frameBottom, value && showCropper)
        setIsVisible(binding.frameLeft, value && showCropper)
        setIsVisible(binding.frameRight, value && showCropper)
        setIsVisible(binding.frameTop, value && showCropper)
        if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
            if (value) {
                binding.helpSheet.showHelp()
            } else {
                binding.helpSheet.hideHelp()
            }
        }
    }

    /**
     * Set when the user skips the barcode, passed to sendData as sideNoBarcode, and cleared on
     * reject.
     */
    var selectedNoBarcode: Boolean = false
    /**
     * Gate checked by the frame processor. Every auto-capture observer clears it, and
     * initLicenseProcessor sets it again.
     */
    var scanningEnabled = true


    /**
     * Opens the review screen after a picture. It stops every processor, sets manualCapture and
     * onPreview, builds the three scenes on previewFrame and hides the scanner overlays and help.
     * The start image is set but left hidden.
     */
    fun showPreview() {
        Log.d(TAG, "showPreview called")
        manualCapture = true
        this@LicenseScannerActivity.onPreview = true
        faceDetectorProcessor.stop()
        textDetectorProcessor.stop()
        barcodeDetectorProcessor?.stop()
        detectionProcessor?.stop()
        startImagePreview = Scene.getSceneForLayout(
            binding.previewFrame,
            R.layout.view_preview_start_image,
           this
        )
        endImagePreview = Scene.getSceneForLayout(
            binding.previewFrame,
            R.layout.view_preview_end_image,
            this
        )
        extractedInformation = Scene.getSceneForLayout(
            binding.previewFrame,
            R.layout.view_preview_extracted_information,
            this
        )
        manageScannerView(false)

        setIsVisible(binding.previewFrame, true)
        binding.helpSheet.hideHelp()
        val startView = findViewById<ConstraintLayout>(R.id.view_preview_start_image)
        val startImage: ImageView? = startView?.findViewById(R.id.preview_image)
        startImage?.setImageBitmap(capturedImage)
        startImage?.visibility = View.GONE
        // Waits 500 ms on the start scene before changing bounds to the end scene, which gets the
        // image and the retake and accept buttons.
        Handler().postDelayed(EndImagePreviewRunnable(this), 500)
    }

    /**
     * Vibrates, hides help and asks the camera for a picture on the UI thread, and the result goes
     * to LicenseScannerPictureListener. callbackName only appears in the log.
     */
    private fun takePicture(callbackName: String) {
        Log.d(TAG, "takePicture called from $callbackName")
        this@LicenseScannerActivity.vibrateOnDetection()
        binding.helpSheet.hideHelp()
        runOnUiThread {
            binding.cameraView.takePicture()
        }
    }

    /**
     * Reached from the skip button in the back help view.
     */
    private fun skipBarcode() {
        Log.d(TAG, "skipBarcode")
        selectedNoBarcode = true
        // No back was captured: the scan ends with the front image alone.
        sendData(selectedNoBarcode)
    }

    /**
     * Back images are accepted directly. A front needs a captured image. An auto-captured front is
     * also checked by counting faces, and more than one face rejects it: 2 rejects, while 0 or 1
     * accepts.
     */
    fun doAccept(
        endImagePreviewImageView: ImageView?,
        acceptImage: ImageView?
    ) {
        Log.d(TAG, "doAccept called")
        if (!frontProcessing) {
            acceptLicenseImage(
                endImagePreviewImageView,
                acceptImage
            )
        } else {
            Log.d(TAG, "frontProcessing in doAccept")
            if (capturedImage == null) {
                Toast.makeText(this, getString(R.string.image_face_error),
                    Toast.LENGTH_LONG).show()
                rejectLicenseImage()
            } else {
                // Manually captured fronts skip the face count and are accepted as they are.
                if (isAutoCapture) {
                    val result =
                        FaceContourDetectorProcessor.countFaces(
                            ImageUtil.bitmapToByteArray(capturedImage!!),
                            onSuccess = {
                                if (it > 1) {
                                    Toast.makeText(
                                        this,
                                        getString(R.string.bubble_more_than_one_face),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    rejectLicenseImage()
                                } else {
                                    acceptLicenseImage(
                                        endImagePreviewImageView,
                                        acceptImage
                                    )
                                }
                            },
                            onFailure = {
                                Toast.makeText(
                                    this,
                                    getString(R.string.image_face_error),
                                    Toast.LENGTH_LONG
                                ).show()
                                rejectLicenseImage()
                            }
                        )
                    // When countFaces returns false, the image is rejected with the same face
                    // error as onFailure.
                    if (!result) {
                        Toast.makeText(
                            this,
                            getString(R.string.image_face_error),
                            Toast.LENGTH_LONG
                        ).show()
                        rejectLicenseImage()
                    }
                } else {
                    acceptLicenseImage(
                        endImagePreviewImageView,
                        acceptImage
                    )
                }
            }
        }
    }

    /**
     * Parent of every processing coroutine. As a SupervisorJob, a failed child does not cancel its
     * siblings. onDestroy cancels it.
     */
    val supervisorJob = SupervisorJob()

    /**
     * Same crop as the front path, but the bitmap goes to backProcessingBlock.
     */
    private fun executeBackProcessing(frame: Frame) {
        Dlog.d(TAG, "executeBackProcessing called")
        val img = frame.getData() as ByteArray
        ImageUtil.cropNV21WithMask(
            img,
            frame.size.width,
            frame.size.height,
            binding.fakeCropperInternal,
            applyRotation = true
        )?.let {
            CoroutineScope(Dispatchers.Main + supervisorJob).launch(Dispatchers.IO) {
                backProcessingBlock(
                    it,
                    this@LicenseScannerActivity
                )
            }
        }
    }

    /**
     * Called for every camera frame. Nothing runs in manual-only mode or while scanningEnabled is
     * false. The front starts one attempt at a time, and only when neither a text nor a face scan
     * is busy.
     */
    override fun getFrameProcessor(): FrameProcessor =
        object : FrameProcessor {
            override fun process(frame: Frame) {
                val onlyManualCapture: Boolean =
                    SDKAppDataPublic.config?.config?.document?.only_manual_capture ?: false
                if (!onlyManualCapture) {
                    if (scanningEnabled) {
                        if (frontProcessing && !faceScanStarted!!) {
                            if (!textScanBusy!!) {
                                if (!faceScanBusy!!) {
                                    faceScanStarted = true
                                    executeFrontProcessing(frame)
                                }
                            }
                        }
                        if (!frontProcessing) {
                            if (!barcodeScanBusy!!) {
                                barcodeScanBusy = true
                                executeBackProcessing(frame)
                            }
                            // While no back rectangle has been found, a further pass runs whatever
                            // the barcode gate says, so one frame can be processed twice.
                            if (!licenseBackRectangleDetectedLiveData.value!!) {
                                executeBackProcessing(frame)
                            }
                        }
                    }
                }
            }
        }

    /**
     * Supplies the three-line MRZ reader. Apart from success, the callbacks only release
     * isDecoding so that the next back frame can be read.
     */
    override fun getDetectionProcessor(): VisionImageProcessor {
        return OcrMrz3LinesDetectorProcessor(
            object : OcrMrz3LinesDetectorProcessor.IDMRZCallback {
                override fun onIDMRZSuccess(
                    mrzData: MrzData,
                    croppedBitmap: Bitmap
                ) {
                    Log.d(TAG, "onIDMRZSuccess")
                    // A successful MRZ read counts as the back's data. The barcode processor and
                    // timers stop, the MRZ is stored and an auto-captured picture is requested.
                    barcodeDetectorProcessor?.stop()
                    manualCaptureTimer?.cancel()
                    noBarcodeTimer?.cancel()
                    isDecoding = false
                    waitingToGetPhoto = true
                    barcodeScanBusy = false
                    if (SDKAppDataPublic.config?.config?.document?.only_manual_capture != true) {
                        binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))
                    }
                    SDKAppData.successfulScanningResult?.idmrzData = mrzData
                    isAutoCapture = true
                    takePicture("MRZ_SUCCESS")
                    mixpanelTrackAPI.trackEvents(
                        applicationContext,
                        Constants.MRZ_DATA_READ
                    )
                }

                override fun onIDMRZReadFrame(fullRead: String) {
                    Log.d(TAG, "onIDMRZReadFrame")
                    isDecoding = false
                }

                override fun onFailure(e: Exception) {
                    Log.d(TAG, "OcrMrz3LinesDetectorProcessor - onFailure")
                    isDecoding = false
                }

                override fun onIDMRZFailure() {
                    Log.d(TAG, "onIDMRZFailure")
                    mixpanelTrackAPI.trackEvents(
                        applicationContext,
                        Constants.MRZ_DATA_ERROR
                    )
                    isDecoding = false
                }
            })
    }

    /**
     * Posts to the UI thread, so processing code running on IO threads can update the bubble.
     */
    fun updateBubble(message: String) {
        runOnUiThread {
            binding.alertBubble.update(message)
        }
    }

    /**
     * Hands the context and the public key string resource to presenter.init.
     */
    override fun initializeView(context: Context) {
        Log.d(TAG, "initializeView")
        val publicKey = resources.getString(R.string.dalratixPublicKey)

        presenter.init(
            context,
            publicKey
        )
    }

    /**
     * Ignored while help is expanded. OFF switches to TORCH and any other mode switches to OFF,
     * with the icon toggled to match.
     */
    fun initializeFlashButtonListener() {
        Log.d(TAG, "initializeFlashButtonListener")
        binding.toolbar.flashIcon.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                if (!helpSheetExpanded) {
                    if (binding.cameraView.flash == Flash.OFF) {
                        binding.toolbar.flashIcon.toggle(true)
                        binding.cameraView.flash = Flash.TORCH
                    } else {
                        binding.toolbar.flashIcon.toggle(false)
                        binding.cameraView.flash = Flash.OFF
                    }
                }
            }
        })
    }


    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * A tab change restarts scanning for the selected side: page 0 is the front and any other page
     * is the back. The back help gets a skip-barcode button, and the mask caption follows the
     * page.
     */
    override fun onPageSelected(position: Int) {
        Log.d(TAG, "onPageSelected: $position | frontProcessing: $frontProcessing")
        showCameraButtonOrNot(false)
        binding.cameraView.open()
        // Must be set before initLicenseProcessor and startCountdownScan, because
        // startCountdownScan branches on it.
        frontProcessing = position == 0
        initLicenseProcessor()
        startDetection()
        startCountdownScan()
        if (frontProcessing) {
            if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
                binding.helpSheet.updateContent(
                    getString(R.string.license_front_help_title),
                    R.layout.view_license_help_front_expanded,
                )
            }
            mixpanelTrackAPI.trackEvents(this, Constants.LICENSE_FRONTSCAN_INIT)
        } else {
            if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
                binding.helpSheet.updateContent(
                    getString(R.string.license_back_help_title),
                    R.layout.view_license_help_back_expanded,
                    object : HelpBottomSheet.HelpSheetViewObserver {
                        override fun onRootView(rootView: ViewGroup) {
                            val barcodeButton =
                                rootView.findViewById<View>(R.id.noBarcodeButton)
                            // Skipping here sets selectedNoBarcode, so sendData can finish with
                            // the front image alone.
                            barcodeButton?.setOnClickListener {
                                Log.d(TAG, "Barcode button on help view clicked")
                                skipBarcode()
                                if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
                                    showHelpCollapsed()
                                }
                            }
                        }
                    }
                )
            }
            mixpanelTrackAPI.trackEvents(this, Constants.LICENSE_BACKSCAN_INIT)
        }
        if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
            binding.helpSheet.showHelp()
        }
        binding.maskText.text = getString(
            if (position == 0) R.string.mask_text_front
            else R.string.mask_text_back
        )

    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}
