/*
 * Runs the front-of-license camera scan: each camera frame is cropped to the mask area and checked
 * for a document outline, a face and text, and when the three LiveData flags merge to true the
 * activity takes a picture by itself; otherwise a countdown reveals a manual capture button. A
 * captured JPEG is cropped into capturedImage, its full bytes are kept in picturePreviewOriginal,
 * and the presenter takes over through doDisplay. The flags waitingDecoding, frameProcessing,
 * textScanBusy and faceScanBusy gate the frame processor so a frame is analysed only while no
 * earlier one is pending, and the detection callbacks and the merged observer clear them.
 * Accepting writes both images into the shared SDKAppData scan result after one second and hands
 * them to the presenter; rejecting clears the result and restarts scanning. initLicenseProcessor
 * must run before frames arrive, since the busy flags start null and are read with !!.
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
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.transition.Scene
import com.github.ybq.android.spinkit.style.FadingCircle
import com.google.android.gms.vision.Detector
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.text.Text
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.dalratix.idplus.SDKAppData
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.DalratixSdk
import com.dalratix.idplus.error.DocumentScanError
import com.dalratix.idplus.model.ScanResult
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.scanner.base.VisionImageProcessor
import com.dalratix.idplus.scanner.face.FaceContourDetectorProcessor
import com.dalratix.idplus.scanner.face.FaceDetectorProcessor
import com.dalratix.idplus.scanner.license.documentdetector.Document
import com.dalratix.idplus.scanner.license.documentdetector.DocumentDetector
import com.dalratix.idplus.scanner.text.TextDetectorProcessor
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.sdk.release.databinding.ActivityLicenseFrontScannerBinding
import com.dalratix.idplus.settings.SDKSettings
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.Dlog
import com.dalratix.idplus.util.ImageUtil
import com.dalratix.idplus.util.MixpanelTrackAPI
import com.dalratix.idplus.util.getCameraRotation
import com.dalratix.idplus.util.mergeBooleanWithAnd
import com.dalratix.idplus.util.saveCroppedImage
import com.dalratix.idplus.util.setIsVisible
import com.dalratix.idplus.util.vibrateOnDetection
import com.dalratix.idplus.view.HelpBottomSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.opencv.android.OpenCVLoader

private const val TAG = "SDLT_LICENSE_FRONT"

/**
 * Implements the face and text scanner callbacks, whose results feed the three success LiveData
 * flags, and the presenter's view contract, whose overrides below are the entry points the
 * presenter works through.
 */
class LicenseFrontScannerActivity : BaseScannerActivity(), FaceDetectorProcessor.FaceScannerCallback,
    TextDetectorProcessor.TextScannerCallback, LicenseFrontContract.View {
    internal var bitmap: Bitmap? = null
    private var countdownTimer: CountDownTimer? = null
    /**
     * Object detector for the next analysed frame only: the frame processor uses it once and then
     * clears it through deactivateObjectDetector, so later frames go through processFrontBitmap
     * until initObjectDetector sets it again.
     */
    internal var detectorID: Detector<Document>? = null
    internal lateinit var faceDetectorProcessor: FaceDetectorProcessor
    internal lateinit var textDetectorProcessor: TextDetectorProcessor
    /**
     * True while the manual capture button or a preview is on screen; while true, warnings from
     * licenseWarningsLiveData do not reach the alert bubble.
     */
    private var manual = false
    lateinit var presenter: LicenseFrontScannerPresenter
    /**
     * Mirrors the help sheet state; while true the flash icon does nothing and Back collapses the
     * sheet instead of leaving.
     */
    internal var helpSheetExpanded = false
    /**
     * Full, uncropped JPEG bytes of the last picture, stored as the large front image when results
     * are sent.
     */
    private var picturePreviewOriginal: ByteArray? = null
    /**
     * Cropped front image, written from the IO coroutine in processPictureEnhancement or from
     * processDocument under lock, and read when previewing, counting faces and sending.
     */
    internal var capturedImage: Bitmap? = null
    lateinit var binding:ActivityLicenseFrontScannerBinding
    /**
     * The three preview scenes are created only in showPicturePreview; rejectFrontImageLicense and
     * acceptFrontImageLicense use them, so that call has to come first.
     */
    internal lateinit var endImagePreview: Scene
    private lateinit var startImagePreview: Scene
    private lateinit var extractedInformation: Scene

    /**
     * Gate for the frame processor: true while a detection is awaited, set false once all three
     * flags succeed, and set true again by initLicenseProcessor or setWaitingDecodingStatus.
     */
    private var waitingDecoding = true
    /**
     * One flag per check, each reset to false by initLicenseProcessor; the rectangle flag is also
     * posted false at the start of every analysed frame, so an outline from an earlier frame can't
     * complete a capture.
     */
    internal var rectFrontSuccessLiveData = MutableLiveData<Boolean>()
    internal var textFrontSuccessLiveData = MutableLiveData<Boolean>()
    internal var faceFrontSuccessLiveData = MutableLiveData<Boolean>()
    /**
     * Warning text observed in startAutoDetection and shown in the alert bubble unless manual mode
     * or manual-only capture is on.
     */
    internal var licenseWarningsLiveData = MutableLiveData<String>()
    var mixpanelTrackAPI = MixpanelTrackAPI()

    // Guards the cropped image written from detection results
    private val lock = Any()

    /**
     * Implemented in native code through JNI; returns a float array computed from the bitmap.
     */
    private external fun getPoints(bitmap: Bitmap): FloatArray

    /**
     * Native JNI function taking a bitmap and four x,y coordinate pairs and returning a new
     * bitmap.
     */
    private external fun getScannedBitmap(
        finalBmp: Bitmap,
        x: Float,
        y: Float,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x3: Float,
        y3: Float,
    ): Bitmap


    /**
     * Leaves manual mode so warnings show again, binds the camera to this activity's lifecycle and
     * attaches the frame processor that feeds the detectors.
     */
    internal fun startDetection() {
        Log.d(TAG, "startDetection")
        manual = false
        binding.cameraView.setLifecycleOwner(this)
        binding.cameraView.addFrameProcessor(getFrameProcessor())
    }

    /**
     * Resets every gate and success flag to its starting value and builds fresh face and text
     * processors. getFrameProcessor reads the busy flags with !!, and they start as null, so this
     * has to run before the first frame is analysed.
     */
    internal fun initLicenseProcessor() {
        Log.d(TAG, "initLicenseProcessor")
        frameProcessing = false
        textScanBusy = false
        faceScanBusy = false
        manual = false
        rectFrontSuccessLiveData.postValue(false)
        textFrontSuccessLiveData.postValue(false)
        faceFrontSuccessLiveData.postValue(false)
        waitingDecoding = true
        pictureTaken = false

        // Accurate mode with all landmarks and classifications, plus tracking so the same face
        // keeps an ID across frames.
        val faceDetectorOptions =
            FaceDetectorOptions.Builder()
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .enableTracking()
                .build()
        // Both processors get the mask view and report back through this activity's face and text
        // callbacks.
        faceDetectorProcessor = FaceDetectorProcessor(
            binding.maskView,
            this,
            resources, faceDetectorOptions
        )

        textDetectorProcessor = TextDetectorProcessor(binding.maskView, this)

    }

    /**
     * Shows the help sheet collapsed, only when help is enabled in config; a missing config counts
     * as disabled.
     */
    fun showHelpCollapsed() {
        if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
            binding.helpSheet.showCollapsed()
        }
    }

    /**
     * Keeps manual in step with the button: showing it enters manual mode, hiding it leaves manual
     * mode.
     */
    internal fun setPhotoManualVisible(visible: Boolean) {
        setIsVisible(binding.photoManualButton, visible)
        manual = visible
    }

    /**
     * Clears the one-shot object detector so the next frame takes the processFrontBitmap path.
     */
    override fun deactivateObjectDetector() {
        detectorID = null
    }

    override fun doDisplay() {
        Log.d(TAG, "Called doDisplay")
        presenter.doDisplay(this)
    }

    /**
     * No detection processor here; frames are analysed by the FrameProcessor that startDetection
     * attaches.
     */
    override fun getDetectionProcessor(): VisionImageProcessor? = null

    /**
     * Called for every camera frame but analyses one only when decoding is awaited and no frame,
     * face or text scan is in progress.
     */
    override fun getFrameProcessor(): FrameProcessor =
        FrameProcessor { frame ->
            if (waitingDecoding && !frameProcessing!! && !textScanBusy!! && !faceScanBusy!!) {
                // Closes the gate at once so frames arriving during analysis are skipped; the
                // merged observer reopens it when the combined result is not true.
                frameProcessing = true
                rectFrontSuccessLiveData.postValue(false)
                val data = frame.getData<ByteArray>()
                val width = frame.size.width
                val height = frame.size.height


                // The NV21 frame is cropped to the area of the internal cropper view and turned
                // into a bitmap; a null result skips analysis for this frame.
                val bitmap: Bitmap? =
                    ImageUtil.cropNV21WithMask(data, width, height, binding.fakeCropperInternal, true)
                if (bitmap != null)
                    // Analysis runs on the IO dispatcher as a child of job, so job.cancel in
                    // onDestroy also cancels pending work.
                    CoroutineScope(Dispatchers.Main + job).launch(Dispatchers.IO) {
                        // If OpenCV fails to load, the frame also goes to processFrontBitmap; only
                        // a loaded OpenCV together with a set object detector takes the face and
                        // text path.
                        if (OpenCVLoader.initDebug()) {
                            // Without an object detector the frame gets the edge check, which
                            // sets the rectangle flag, before face and text detection.
                            if (detectorID == null) {
                                processFrontBitmap(bitmap)
                            } else withContext(Dispatchers.Main) {
                                Log.d(
                                    TAG,
                                    "Frame Processing - opencv initDebug Success, number of faces: ${bitmap.byteCount}"
                                )
                                // Face and text processors share the same cropped bitmap and
                                // detector; their results come back through the onFaceScan and
                                // onTextScan callbacks, which set the matching flags.
                                faceDetectorProcessor.processBitmap(bitmap, detectorID)
                                textDetectorProcessor.processBitmap(bitmap, detectorID)
                                // The detector is dropped after this frame, so following frames go
                                // through processFrontBitmap.
                                deactivateObjectDetector()
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                Log.d(
                                    TAG,
                                    "Frame Processing -  opencv initDebug Failure, , number of faces: ${bitmap.byteCount}"
                                )

                            }
                            processFrontBitmap(bitmap)

                        }
                    }
            }
        }

    /**
     * The busy flags start as null and are read with !!; initLicenseProcessor sets them to false.
     */
    internal var frameProcessing: Boolean? = null
    internal var textScanBusy: Boolean? = null
    internal var faceScanBusy: Boolean? = null

    /**
     * Only the camera permission is requested.
     */
    override fun getPermissions(): List<String> {
        return listOf(android.Manifest.permission.CAMERA)
    }

    /**
     * Decodes the JPEG, rotates it by the angle getPictureRotation reads from the bytes (0 when
     * none is found), re-encodes it and posts FrontDocumentDetectTask on the UI thread. A null at
     * any step ends the chain with no task posted.
     */
    override fun handlePictureDetection(pictureData: ByteArray) {
        Log.d(TAG, "handlePictureDetection")
        pictureData.let { data ->
            ImageUtil.let {
                it.toBitmap(data)?.let { bitmap ->
                    val orientation = it.getPictureRotation(data)?: 0f
                    it.rotate(bitmap, orientation)?.let { rotatedBitmap ->
                        it.bitmapToByteArray(rotatedBitmap)?.let { rotatedBitmapData ->
                            Log.d(TAG, "detectDocumentManually")
                            this.runOnUiThread(FrontDocumentDetectTask(this, rotatedBitmapData))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns to the live scanner; the preview frame is hidden and the start scene restored only
     * once showPicturePreview has built that scene.
     */
    override fun hideConfirmationModal() {
        Log.d(TAG, "hideConfirmationModal")
        runOnUiThread {
            manageScannerView(true)
            binding.previewFrame?.let {
                if(::startImagePreview.isInitialized) {
                    setIsVisible(binding.previewFrame, false)
                    SceneTransitions.applyChangeBoundsTransition(startImagePreview)
                }
            }
        }
    }

    /**
     * Hands the cropper, mask, mask text, flash icon and status bar views to the base class, with
     * null for the fifth slot, then resets the license processors.
     */
    override fun initImageProcessor() {
        Log.d(TAG, "initImageProcessor")
        setConfigs(
            binding.cropper,
            binding.maskView,
            binding.maskText,
            binding.toolbar.flashIcon,
            null,
            binding.bottomStatusBar
        )
        initLicenseProcessor()
    }

    /**
     * Wires the help sheet, back button, manual capture, camera, flash and the merged success
     * observer. Camera listeners are cleared first, so only one PictureTakenListener is attached
     * even if this runs again.
     */
    override fun initListeners() {

        Log.d(TAG, "initListeners")

        binding.helpSheet.updateContent(getString(R.string.license_front_help_title), R.layout.view_license_help_front_expanded)
        binding.helpSheet.addStateChangeListener(object : HelpBottomSheet.HelpSheetStateObserver {
            override fun onStateChanged(isExpanded: Boolean) {
                // Collapsing the sheet restarts the manual capture countdown.
                helpSheetExpanded = isExpanded
                if (!isExpanded) {
                    startCountdownScan()
                }
            }
        })
        Log.d(TAG, "setupListeners")
        binding.toolbar.backButton.setOnClickListener(FrontCancelClickListener(this))

        binding.photoManualButton.setOnClickListener(LicenseFrontManualCaptureListener(this))

        binding.cameraView.clearCameraListeners()
        binding.cameraView.addCameraListener(PictureTakenListener(this))
        // Flash switches between OFF and TORCH; any mode other than OFF switches to OFF. Taps are
        // ignored while help is expanded.
        binding.toolbar.flashIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!helpSheetExpanded)
                    if (binding.cameraView.getFlash() == Flash.OFF) {
                        binding.toolbar.flashIcon.toggle(true)
                        binding.cameraView.setFlash(Flash.TORCH)
                    } else {
                        binding.toolbar.flashIcon.toggle(false)
                        binding.cameraView.setFlash(Flash.OFF)
                    }
            }
        })

        // Combines the outline, face and text flags; a true result triggers the automatic capture,
        // any other result reopens the frame gates.
        mergeBooleanWithAnd(
            rectFrontSuccessLiveData,
            faceFrontSuccessLiveData,
            textFrontSuccessLiveData
        ).observe(this,
            Observer { isSuccess: Boolean? ->
                if (isSuccess == true) {
                    Log.d(TAG, "all live data are true")
                    // Marks the capture as automatic, so doAccept later demands a face on the
                    // image, and closes the gate so no further frames are analysed.
                    isAutoCapture = true
                    waitingDecoding = false
                    if (null != countdownTimer) countdownTimer!!.cancel()
                    if(SDKAppDataPublic.config?.config?.document?.only_manual_capture != true) {
                        binding.alertBubble.update(getString(R.string.license_status_bar_keep_steady))
                    }
                    faceDetectorProcessor.stop()
                    textDetectorProcessor.stop()
                    // Set here so a countdown restarted later, for example by collapsing help,
                    // does not show the manual button in onFinish.
                    pictureTaken = true
                    Log.d(TAG, "takePicture")
                    this@LicenseFrontScannerActivity.vibrateOnDetection()
                    // Hides the help sheet
                    binding.helpSheet.hideHelp()
                    runOnUiThread(LicenseFrontCaptureRunnable(this@LicenseFrontScannerActivity))
                } else {
                    // Reopens all three gates so the next frame can be analysed.
                    faceScanBusy = false
                    frameProcessing = false
                    textScanBusy = false
                }
            })
    }

    /**
     * Creates a document detector that the next analysed frame uses once.
     */
    override fun initObjectDetector() {
        detectorID = DocumentDetector(this)
    }

    /**
     * Initialises the presenter with the context and a string resource, then reads config; the
     * help sheet is hidden only when enable_help is explicitly false, not when it is missing.
     */
    override fun initializeView(context: Context) {
        Log.d(TAG, "initializeView")
        presenter.init(context, resources.getString(R.string.dalratixPublicKey))

        readConfig()

        if (SDKAppDataPublic.config?.config?.document?.enable_help == false)
            binding.helpSheet.visibility = View.GONE
        System.out.println("BASE SCANNER - FINISHED initializeview >>>>>>>>>>>")
    }

    /**
     * Back with help expanded collapses the sheet and stays; otherwise it sets RESULT_CANCELED
     * with a DocumentScanError JSON under the error extra before closing.
     */
    override fun onBackPressed() {
        if (helpSheetExpanded) {

            if (SDKAppDataPublic.config?.config?.document?.enable_help == true) {
                showHelpCollapsed()
            }
        } else {
            val returnIntent = Intent()
            returnIntent.putExtra("error", DocumentScanError("Scan cancelled by user").toJSON())
            setResult(RESULT_CANCELED, returnIntent)

            super.onBackPressed()
        }
    }

    /**
     * Parent of every coroutine this activity launches; as a SupervisorJob, one failing child does
     * not cancel the others. Cancelled in onDestroy.
     */
    internal val job = SupervisorJob()

    companion object {

        var iTimes = 0
    }

    /**
     * Inflates the binding, then builds the presenter with this view, the SDK instance, a tracking
     * API and a repository on the config; the scanner overlay is shown 500 ms later.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        binding = ActivityLicenseFrontScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        presenter = LicenseFrontScannerPresenter(
            this,
            DalratixSdk.Instance,
            MixpanelTrackAPI(),
            ScannerRepository(config)
        )

        // Handler without a looper argument binds to the current thread's looper, the main one in
        // onCreate.
        Handler().postDelayed(object : Runnable{
            override fun run() {

                manageScannerView(true)
            }
        },500)


    }

    /**
     * Cancelling job stops any frame analysis or enhancement coroutine that is still running.
     */
    override fun onDestroy() {
        binding.cameraView.destroy()
        job.cancel()
        super.onDestroy()
    }

    /**
     * No face found fails the face check and frees the face scanner.
     */
    override fun onFaceScanEmpty() {
        Log.d(TAG, "onFaceScanEmpty")
        faceScanBusy = false
        faceFrontSuccessLiveData.postValue(false)
    }

    override fun onFaceScanFailure(e: Exception) {
        Log.e(TAG, "onFaceScanFailure: ${e.message}")
        faceFrontSuccessLiveData.postValue(false)
        faceScanBusy = false
    }

    /**
     * Any successful face scan passes the face check, whatever the number of faces in results.
     */
    override fun onFaceScanSuccess(results: List<Face>) {
        Log.d(TAG, "FaceScanSuccess. number of faces: ${results.size}")
        faceFrontSuccessLiveData.postValue(true)
        faceScanBusy = false
    }

    /**
     * Stops both processors and the presenter's object detector only when permissions were
     * granted; the camera is closed in either case.
     */
    override fun onPause() {
        super.onPause()
        if (permissionsGranted) {
            faceDetectorProcessor.stop()
            presenter.deactivateObjectDetectorIfEnabled()
            textDetectorProcessor.stop()

            if (isFinishing) {
            }
        }
        binding.cameraView.close()

    }

    /**
     * Checks the OpenCV functions and logs the result; with permission, resets the view to live
     * scanning with the manual button hidden, opens the camera and starts the presenter's scanning
     * process.
     */
    override fun onResume() {
        super.onResume()
        checkAndLogOpenCvFunction("license_front", mixpanelTrackAPI)
        if (permissionsGranted) {
            getCameraRotation()
            setPhotoManualVisible(false)
            manageScannerView(true)

            setIsVisible(binding.previewFrame, false)
            binding.cameraView.open()
            presenter.startImageScanningProcess()

            presenter.fireTrackEvent(this, Constants.LICENSE_FRONTSCAN_INIT)
        }
    }

    /**
     * A text failure fails the text check and frees the text scanner.
     */
    override fun onTextScanFailure(e: Exception) {
        Log.d(TAG, "onTextScanFailure: ${e.localizedMessage}")
        textFrontSuccessLiveData.postValue(false)
        textScanBusy = false

    }

    /**
     * Any recognised text passes the text check and frees the text scanner.
     */
    override fun onTextScanSuccess(results: Text) {
        Dlog.d(TAG, "onTextScanSuccess: ${results.text}")
        textFrontSuccessLiveData.postValue(true)
        textScanBusy = false
    }

    /**
     * Set when a capture starts automatically and cleared by initLicenseProcessor; while set, the
     * countdown does not reveal the manual button.
     */
    var pictureTaken = false

    /**
     * Closes the camera and rewires the manual button to take a picture directly, marked as a
     * manual capture.
     */
    override fun pictureReset() {
        Log.d(TAG, "pictureReset")
        binding.cameraView.close()
        binding.photoManualButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                isAutoCapture = false
                binding.cameraView.takePicture()
            }
        })
    }

    /**
     * Uses the visible cropper only for an automatic capture without OpenCV support; every other
     * case crops with the internal cropper. The JPEG is cropped and rotated by the orientation
     * read from its bytes.
     */
    override fun processPictureEnhancement(pictureData: ByteArray) {
        Log.d(TAG, "processPictureEnhancement")
        val cropper = if (!opencvSupported && isAutoCapture) {
            binding.cropper
        } else {
            binding.fakeCropperInternal
        }
        val orientation = ImageUtil.getPictureRotation(pictureData)
        val finalBmp = ImageUtil.cropJPEGImageAutoRotate(
            pictureData,
            cropper, true,
            true, orientation,
            false
        )

        // A null crop is only logged; nothing is stored or displayed.
        if (finalBmp != null)
        {
            // Stores the crop and the original bytes before the enhancement task runs, because its
            // path leads on to display and sending, which read both.
            CoroutineScope(Dispatchers.Main + job).launch(Dispatchers.IO) {
                synchronized(lock) {
                    capturedImage = finalBmp
                }
                storePicturePreviewOriginal(pictureData)
                // Edge crop and light check; its runnables go on to doDisplay.
                FrontPictureEnhancementTask(finalBmp, this@LicenseFrontScannerActivity, pictureData).process()
            }
        } else {
            Log.e(TAG, "Error occurred - no image received after first crop")
        }


    }

    /**
     * Sends without a preview: logs a success image-info event, stops detection and, after 1000 ms
     * on the main looper, writes the cropped image as JPEG bytes and the original bytes into the
     * shared result before handing both to the presenter. With no result object set, the writes
     * are skipped and the presenter gets nulls.
     */
    override fun sendPictureResult() {
        Log.d(TAG, "sendPictureResult")
        mixpanelTrackAPI.trackEventWithImageInfo(
            this,
            Constants.IMAGE_INFO,
            Constants.LIC_FRONT,
            isAutoCapture,
            eventImageInfoList,
            Constants.STATUS_SUCCESS
        )

        faceDetectorProcessor.stop()
        textDetectorProcessor.stop()

        Handler(Looper.getMainLooper()).postDelayed(object: Runnable{
            public override fun run() {
                Log.d(TAG, "saveDataAndSend")
                SDKAppData.successfulScanningResult?.licenseFrontImage =
                    capturedImage?.let { ImageUtil.bitmapToByteArray(it) }

                SDKAppData.successfulScanningResult?.licenseFrontImageLarge = picturePreviewOriginal

                presenter.onSendScanResults(
                    SDKAppData.successfulScanningResult?.licenseFrontImage,
                    SDKAppData.successfulScanningResult?.licenseFrontImageLarge,
                    isAutoCapture
                )
            }
        },1000)

    }

    /**
     * Finishes with RESULT_OK and the activity's own intent, only when the shared result already
     * holds a front image; otherwise nothing happens.
     */
    override fun sendScanningResults() {
        Log.d(TAG, "sendScanningResults")
        runOnUiThread {
                if (SDKAppData.successfulScanningResult?.licenseFrontImage != null) {
                    faceDetectorProcessor.stop()
                    textDetectorProcessor.stop()
                    setResult(RESULT_OK, intent)
                    finish()
                }

        }
    }

    /**
     * Reopens the frame gate after a capture closed it.
     */
    override fun setWaitingDecodingStatus() {
        waitingDecoding = true
    }

    /**
     * Builds the three preview scenes on the preview frame, stops detection and hides the scanner,
     * bubble and help; manual is set so warnings stay out of the bubble. The captured image goes
     * into the start scene's image view but stays hidden, and ShowPreviewRunnable follows after
     * 500 ms.
     */
    override fun showPicturePreview() {
        Log.d(TAG, "showPicturePreview")
        Log.d(TAG, "showPreview")
        manual = true
        onPreview = true
        faceDetectorProcessor.stop()
        textDetectorProcessor.stop()
        startImagePreview = Scene.getSceneForLayout(binding.previewFrame, R.layout.view_preview_start_image, this)
        endImagePreview = Scene.getSceneForLayout(binding.previewFrame, R.layout.view_preview_end_image, this)
        extractedInformation = Scene.getSceneForLayout(binding.previewFrame, R.layout.view_preview_extracted_information, this)
        manageScannerView(false)
        setIsVisible(binding.previewFrame, true)
        setIsVisible(binding.alertBubble, false)
        binding.helpSheet.hideHelp()

        val startImageConstraintLayout : ConstraintLayout? = findViewById(R.id.view_preview_start_image)
        val imageView: ImageView? =  startImageConstraintLayout?.findViewById(R.id.preview_image)

        imageView?.setImageBitmap(capturedImage)
        imageView?.setVisibility(View.GONE)

        Handler().postDelayed(ShowPreviewRunnable(this), 500)
    }

    /**
     * Starts the countdown after which the manual capture button appears.
     */
    override fun startAutoDetectCountdown() {
        Log.d(TAG, "startAutoDetectCountdown")

        startCountdownScan()
    }

    /**
     * Attaches the frame processor, starts a fresh internal scan result (the public one is created
     * only when missing), routes warnings to the bubble and applies config for flash, help and the
     * manual timer.
     */
    override fun startAutoDetection() {
        Log.d(TAG, "startAutoDetection")

        startDetection()

        SDKAppData.successfulScanningResult = ScanResult(ScanResult.DocumentType.LICENSE)
        if (SDKAppDataPublic.successfulScanningResult == null) {
            SDKAppDataPublic.successfulScanningResult = ScanResult(ScanResult.DocumentType.LICENSE)
        }

        licenseWarningsLiveData.observe(this, object : Observer<String> {
            override fun onChanged(message: String) {
                if(SDKAppDataPublic.config?.config?.document?.only_manual_capture != true) {
                    if (!manual) {
                        binding.alertBubble.update(message)
                    }
                }
            }
        })

        mixpanelTrackAPI.trackEvents(this, Constants.LICENSE_FRONTSCAN_INIT)
        Log.d(TAG, "setConfigs")
        readConfig()
        manageScannerView(true)
        if (SDKAppDataPublic.config?.config?.document?.enable_flash_capture == false)
            setIsVisible(binding.toolbar.flashIcon, false)

        if (SDKAppDataPublic.config?.config?.document?.enable_help == false)
            binding.helpSheet.hideHelp()
        else
        {
            Log.d(TAG, "setView")
            binding.toolbar.helpIcon.setOnClickListener(LicenseFrontHelpClickListener(this))
        }

        // Sets timer from config file
        SDKAppDataPublic.config?.config?.document?.manual_timeout?.let {
            // manual_timeout is in seconds; a value of 8 becomes 8000 ms.
            SDKSettings.LICENSE_MANUAL_CAPTURE_TIMER = (it * 1000).toLong()
        }

        // Manual-only capture overrides any timeout with 0, so the countdown finishes at once and
        // the manual button shows right away.
        if (SDKAppDataPublic.config?.config?.document?.only_manual_capture == true) {
            SDKSettings.LICENSE_MANUAL_CAPTURE_TIMER = 0
        }

    }

    /**
     * Hides the manual button and restarts a countdown of LICENSE_MANUAL_CAPTURE_TIMER ms with 1 s
     * ticks; any earlier timer is cancelled first, so only one runs. On finish, if no picture was
     * taken, the manual button is shown and, unless capture is manual-only, the bubble prompts for
     * it.
     */
    fun startCountdownScan() {
        Log.d(TAG, "startCountdownScan")
        setPhotoManualVisible(false)

        val circleAnimation = FadingCircle()

        this@LicenseFrontScannerActivity.runOnUiThread(Runnable {
            countdownTimer?.cancel()
            countdownTimer = object : CountDownTimer(SDKSettings.LICENSE_MANUAL_CAPTURE_TIMER, 1000) {
                override fun onTick(millisUntilFinished: Long) {}
                override fun onFinish() {
                    if (pictureTaken == false)
                    {
                        setPhotoManualVisible(true)
                        if(SDKAppDataPublic.config?.config?.document?.only_manual_capture != true)
                            binding.alertBubble.update(getString(R.string.bubble_manual_capture))
                    }
                }
            }
            countdownTimer!!.start()
        })
    }

    override fun storePicturePreviewOriginal(pictureData: ByteArray) {
        picturePreviewOriginal = pictureData
    }

    /**
     * Cuts the document out of the detected frame using its quad points and rotation, under lock
     * because the enhancement coroutine writes the same field.
     */
    fun processDocument(document: Document) {
        Log.d(TAG, "processDocument")
        synchronized(lock) {
            capturedImage = saveCroppedImage(
                document.image.bitmap,
                document.image.metadata.rotation,
                document.detectedQuad.points
            )
        }
        // The document cut from the picture goes on to the preview or straight to the result.
        doDisplay()
    }

    /**
     * Posts the bubble update to the UI thread, so callers on worker threads can use it.
     */
    fun updateBubble(message: String) {
        runOnUiThread(LicenseFrontAlertRunnable(this, message))
    }

    /**
     * A null image shows an error toast and rejects. An automatic capture must pass a face count,
     * whose handlers accept or fail, and a false return from countFaces rejects at once. A manual
     * capture is accepted without a face check.
     */
    fun doAccept(preview: ImageView?, check: ImageView?) {
        Log.d(TAG, "doAccept")
        if (capturedImage == null) {
            Toast.makeText(this, getString(R.string.image_face_error), Toast.LENGTH_LONG).show()
            rejectFrontImageLicense()
        } else if (isAutoCapture) {
            // Accepts only when a face is found on the captured image
            val result = FaceContourDetectorProcessor.countFaces(
                capturedImage?.let { ImageUtil.bitmapToByteArray(it) }!!,
                FrontFaceCountHandler(this, preview, check),
                { FrontFaceCountFailureHandler(this)() }
            )
            if (!result) {
                Toast.makeText(this, getString(R.string.image_face_error), Toast.LENGTH_LONG).show()
                rejectFrontImageLicense()
            }
        } else {
            acceptFrontImageLicense(preview, check)
        }
    }

    /**
     * Undoes a capture: hides the end scene's image when that view exists, clears the stored front
     * image, logs failure and cancel events, reopens the camera, restarts scanning and brings back
     * the live scanner. It uses startImagePreview, so showPicturePreview must have run first.
     */
    fun rejectFrontImageLicense() {
        Log.d(TAG, "rejectFrontImageLicense")

        var endView : ConstraintLayout? = findViewById(R.id.view_preview_end_image)
        if (!isFinishingOrNullView(endView)) {
            val imageView: ImageView? =  endView?.findViewById(R.id.preview_image)
            imageView?.setVisibility(View.GONE)
        } else {
            Log.e(TAG, "Either endView was null or activity is gone")
        }

        manual = false

        SDKAppData.successfulScanningResult?.licenseFrontImage = null

        mixpanelTrackAPI.trackEventWithImageInfo(
            this,
            Constants.IMAGE_INFO,
            Constants.LIC_FRONT,
            isAutoCapture,
            eventImageInfoList,
            Constants.STATUS_FAILURE
        )

        mixpanelTrackAPI.trackEvents(this, Constants.LICENSE_FRONTSCAN_CANCEL)
        binding.cameraView.open()
        presenter.startImageScanningProcess()
        // Cleared after scanning restarts; the next capture sets it again.
        capturedImage = null

        this.runOnUiThread(object : Runnable {
            override fun run() {
                manageScannerView(true)
                setIsVisible(binding.previewFrame, false)
                if(SDKAppDataPublic.config?.config?.document?.enable_help == true)
                    binding.helpSheet.showHelp()
                SceneTransitions.applyChangeBoundsTransition(startImagePreview)
            }
        })
        onPreview = false
    }

    /**
     * Shows or hides the scanner overlay. The internal cropper and the four frame views appear
     * only when show_cropper is also true, and a missing config counts as false. The help sheet
     * follows visible only when help is enabled.
     */
    fun manageScannerView(visible: Boolean) {
        Log.d(TAG, "manageScannerView: $visible")

        setIsVisible(binding.maskView, visible)
        setIsVisible(binding.powerByDalratixConstraint,visible)
        setIsVisible(binding.bottomStatusBar, visible)
        setIsVisible(binding.captureAnimationView, visible)
        setIsVisible(binding.cropper, visible)
        setIsVisible(binding.fakeCropperInternal, visible && (SDKAppDataPublic.config?.config?.document?.show_cropper ?: false))
        setIsVisible(binding.frameBottom, visible && (SDKAppDataPublic.config?.config?.document?.show_cropper ?: false))
        setIsVisible(binding.frameLeft, visible && (SDKAppDataPublic.config?.config?.document?.show_cropper ?: false))
        setIsVisible(binding.frameRight, visible && (SDKAppDataPublic.config?.config?.document?.show_cropper ?: false))
        setIsVisible(binding.frameTop, visible && (SDKAppDataPublic.config?.config?.document?.show_cropper ?: false))
        if (SDKAppDataPublic.config?.config?.document?.enable_help == true)
            if(visible == true) binding.helpSheet.showHelp()
                else binding.helpSheet.hideHelp()
    }

    /**
     * Marks the preview as accepted, shows the cropped image in the extracted-information scene,
     * logs success events and, after 1000 ms, stores both images in the shared result and passes
     * them to the presenter. The !! on the scene's layout needs showPicturePreview to have built
     * that scene.
     */
    fun acceptFrontImageLicense(preview: ImageView?, check: ImageView?) {
        Log.d(TAG, "acceptFrontImageLicense")
        // Hides image preview
        preview?.visibility = View.GONE

        // Displays yes
        check?.background = getDrawable(R.drawable.ic_yes_pressed)
        this.runOnUiThread {
            SceneTransitions.applyChangeBoundsTransition(extractedInformation)
            val imageView: ImageView? = findViewById<ConstraintLayout>(R.id.view_preview_extracted_information)!!
                .findViewById(R.id.preview_image)
            imageView?.setImageBitmap(capturedImage)
        }

        // Tracks accept front license
        mixpanelTrackAPI.trackEvents(this, Constants.LICENSE_FRONTSCAN_SUCCESS)
        mixpanelTrackAPI.trackEventWithImageInfo(
            this,
            Constants.IMAGE_INFO,
            Constants.LIC_FRONT,
            isAutoCapture,
            eventImageInfoList,
            Constants.STATUS_SUCCESS
        )

        // Handler without a looper argument binds to the calling thread's looper.
        Handler().postDelayed(object : Runnable {
            override fun run() {

                Log.d(TAG, "saveDataAndSend")


                if (SDKAppData.successfulScanningResult != null) {
                    SDKAppData.successfulScanningResult!!.licenseFrontImage =
                        capturedImage?.let { ImageUtil.bitmapToByteArray(it) }
                }


                SDKAppData.successfulScanningResult?.licenseFrontImageLarge = picturePreviewOriginal

                presenter.onSendScanResults(
                    SDKAppData.successfulScanningResult?.licenseFrontImage,
                    SDKAppData.successfulScanningResult?.licenseFrontImageLarge,
                    isAutoCapture
                )
            }
        }, 1000) // Delay the code

        onPreview = false
    }
}
