/*
 * Gives each scanner screen a fixed start-up order. onStart asks for getPermissions through
 * Dexter, and initializeView runs only when all of them are granted. A refusal shows a dialog that
 * can't be cancelled, whose button and dismissal go to the scanner listeners. The subclass then
 * registers its camera view, and restoreDetectionProcess and stopDetectionProcess swap or drop the
 * frame processor and detection processor together. The OpenCV check sets a flag shared by every
 * scanner.
 */
package com.dalratix.idplus.scanner.base

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.ActivityUtils
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.Dlog
import com.dalratix.idplus.util.MixpanelTrackAPI
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.frame.FrameProcessor
import org.opencv.android.OpenCVLoader

/**
 * What every document scanner shares: the permissions it asks for before its view starts, the
 * camera view with the frame processor and the detection processor it feeds, and the edge
 * indicator.
 */
abstract class BaseScannerActivity : ActivityUtils() {

    /** The permission dialog shown after a refusal; cleared when it is dismissed. */
    @JvmField
    var permissionDialog: AlertDialog? = null

    /**
     * Set once all permissions are granted, so later onStart calls skip the request.
     */
    var permissionsGranted: Boolean = false

    /** True while a captured image is shown for confirmation. */
    var onPreview: Boolean = false

    /** The processor the frames are handed to, made by getDetectionProcessor on each restore. */
    @JvmField
    var detectionProcessor: VisionImageProcessor? = null

    private var cameraView: CameraView? = null

    abstract fun getPermissions(): List<String>

    /** Called once the permissions are granted. */
    abstract fun initializeView(context: Context)

    abstract fun getDetectionProcessor(): VisionImageProcessor?

    abstract fun getFrameProcessor(): FrameProcessor

    fun setCameraView(cameraView: CameraView) {
        this.cameraView = cameraView
    }

    override fun onStart() {
        super.onStart()
        // No new request while the refusal dialog is up; otherwise each return to the screen would
        // stack another request over it.
        if (!permissionsGranted && permissionDialog == null) checkPermissions()
    }

    private fun checkPermissions() {
        Dexter.withContext(this)
            .withPermissions(getPermissions())
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        permissionsGranted = true
                        initializeView(this@BaseScannerActivity)
                    } else if (!isFinishing) {
                        showPermissionDialog()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>,
                    token: PermissionToken
                ) {
                    // No rationale is shown; the request goes on at once.
                    token.continuePermissionRequest()
                }
            })
            .check()
    }

    private fun showPermissionDialog() {
        permissionDialog = AlertDialog.Builder(this)
            .setTitle(R.string.permission_required_title)
            .setMessage(R.string.permission_required_message)
            .setCancelable(false)
            .setPositiveButton(R.string.permission_required_close, ScannerCancelListener(this))
            .setOnDismissListener(ScannerDismissListener(this))
            .show()
    }

    /** A new detection processor, and the frame processor on the camera in place of the old ones. */
    fun restoreDetectionProcess() {
        // The old processor is stopped first, so results still in flight for it are dropped rather
        // than reaching the screen beside the new one's.
        detectionProcessor?.stop()
        detectionProcessor = getDetectionProcessor()
        cameraView?.let {
            // Cleared before adding, so exactly one frame processor runs; without this, each
            // restore would stack another.
            it.clearFrameProcessors()
            it.addFrameProcessor(getFrameProcessor())
        }
    }

    fun stopDetectionProcess() {
        // The stopped processor stays referenced until the next restore replaces it.
        detectionProcessor?.stop()
        cameraView?.clearFrameProcessors()
    }

    /** Lights the edge indicator while the document's edges are found. */
    fun showEdgeDetected(detected: Boolean?) {
        // Posted to the UI thread because the frame processor may call this from its own thread;
        // null counts as not found.
        runOnUiThread {
            findViewById<View>(R.id.edge_detected_indicator)?.visibility =
                if (detected == true) View.VISIBLE else View.INVISIBLE
        }
    }

    /** Loads OpenCV, notes whether this device runs it, and tracks it for the scanner. */
    fun checkAndLogOpenCvFunction(scanner: String, tracker: MixpanelTrackAPI?) {
        // Overwrites the shared flag each time any scanner calls this.
        opencvSupported = OpenCVLoader.initDebug()
        Dlog.d("SDLT_BASE", "OpenCV supported for $scanner: $opencvSupported")
        tracker?.trackEventWithAttrs(
            this, Constants.OPENCV_CHECK,
            android.util.Pair("scanner", scanner), android.util.Pair("supported", opencvSupported.toString())
        )
    }

    companion object {
        @JvmStatic
        var opencvSupported: Boolean = false
    }
}
