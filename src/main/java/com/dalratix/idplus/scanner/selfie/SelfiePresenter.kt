/*
 * Drives the selfie capture screen. It sets the manual-capture timer, starts the view's detection
 * steps, and decides whether a captured image goes to a preview or is sent straight out through
 * ScanResponse. The view reports captures through pictureTaken; when the confirmation screen is
 * enabled, the final result is stored only once onImageAccepted runs. Each step logs a tracking
 * event keyed by dalratixKey, which init stores for the later calls.
 */
package com.dalratix.idplus.scanner.selfie

import android.content.Context
import com.dalratix.idplus.ScanResponse
import com.dalratix.idplus.model.SelfieScanResult
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.MixpanelTrackAPI

internal class SelfiePresenter(
    private val contractView: SelfiePresenterContract.View,
    private val scanResponse: ScanResponse,
    private val tracker: MixpanelTrackAPI,
    private val repository: ScannerRepository
) {

    /**
     * Keeps reStartFaceScan from running again before startFaceScan has restarted the view steps
     * and cleared this flag.
     */
    private var restartInProgress = false
    private var dalratixKey = ""

    val manualOnly: Boolean
        get() = repository.selfieManualCapture

    val showConfirmationScreen: Boolean
        get() = repository.selfieShowConfirmationModal

    val isHelpHidden: Boolean
        get() = repository.hideSelfieHelp

    fun init(context: Context, fromError: Boolean, selfieResult: SelfieScanResult, dalratixKey: String) {
        this.dalratixKey = dalratixKey
        if (fromError) {
            contractView.closeByError()
        } else {
            // Manual-only mode sets the timer to 0; otherwise the timeout is read as seconds, so
            // 10 becomes 10000 ms.
            if (repository.selfieManualCapture) {
                repository.updateSelfieManualCaptureTimer(0L)
            }
            else {
                repository.updateSelfieManualCaptureTimer(repository.selfieManualTimeout * 1000L)
            }
            startFaceScan(selfieResult)
            if (repository.hideSelfieHelp) {
                contractView.hideSelfieHelp()
            }
            else{
                contractView.handleHelp()
            }
        }
        tracker.trackEvents(context, this.dalratixKey, Constants.SELFIE_DATA_INIT)
    }

    fun pictureTaken(context: Context, imageResult: SelfieScanResult, isAutoCapture: Boolean) {
        contractView.setNormalImagePreview(imageResult.imageData)
        // imageData must be non-null here, because the crop call asserts it.
        contractView.cropImagePreview(
            imageData = imageResult.imageData!!
        )

        tracker.trackEvents(context, dalratixKey, Constants.SELFIE_SCAN_CAPTURED)

        if (showConfirmationScreen) {
            contractView.showPreview()

        } else {
            contractView.stopFaceScan()

            scanResponse.setSelfieScanResult(imageResult, isAutoCapture)

            contractView.sendFaceResult()
        }

    }

    fun startFaceScan(selfieResult: SelfieScanResult, isAutoCapture: Boolean = false){
        // Stores the initial result before the view steps start; isAutoCapture defaults to false.
        scanResponse.setSelfieScanResult(selfieResult, isAutoCapture )

        contractView.initializeDetector()
        contractView.setupListeners()
        contractView.startCountdownScan()
        contractView.handleBlinkDetection()
        contractView.faceDetectionProcess()
        contractView.observeEyesAndFace()
        restartInProgress = false
    }

    fun reStartFaceScan(context: Context, selfieResult: SelfieScanResult) {
        // A second call made while a restart is pending returns without tracking or restarting.
        if(restartInProgress) return
        restartInProgress = true
        tracker.trackEvents(context, dalratixKey, Constants.SELFIE_DATA_CANCELED)

        if (repository.selfieManualCapture) {
            repository.updateSelfieManualCaptureTimer(0L)
        } else {
            repository.updateSelfieManualCaptureTimer(repository.selfieManualTimeout * 1000L)
        }

        startFaceScan(selfieResult)
    }

    fun onImageAccepted(context: Context, imageResult: SelfieScanResult, isAutoCapture: Boolean) {
        tracker.trackEvents(context, dalratixKey, Constants.SELFIE_DATA_SUCCESS).also {
            // Uses the same store, stop and send order as the no-preview path of pictureTaken,
            // once the user accepts the preview.
            scanResponse.setSelfieScanResult(imageResult, isAutoCapture)
            contractView.stopFaceScan()
            contractView.sendFaceResult()   }
    }
}
