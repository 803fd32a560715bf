/*
 * Keeps a passport scan's state in SDKAppDataPublic.successfulScanningResult and drives the screen
 * from it. init and retakeImage install a fresh ScanResult and restart detection, and mrzSuccess
 * takes a picture. pictureTaken closes the camera and then reopens it, opens the preview, or
 * accepts the image at once. acceptTakenImage copies the images to the public result and asks the
 * screen to send.
 */
package com.dalratix.idplus.scanner.passport

import android.content.Context
import com.dalratix.idplus.SDKAppData
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.ScanResponse
import com.dalratix.idplus.model.MrzData
import com.dalratix.idplus.model.ScanResult
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.MixpanelTrackAPI

/**
 * Runs a passport scan: set up from the configuration, MRZ found → picture → preview (or straight
 * on without the confirmation screen) → the images on the public result → the screen sends it.
 */
class PassportScannerPresenter(
    private val view: PassportScannerContract.View,
    private val scanResponse: ScanResponse,
    private val tracker: MixpanelTrackAPI,
    private val repository: ScannerRepository
) {
    /**
     * Set only by init and sent with the MRZ_DATA_READ event.
     */
    private var dalratixKey: String = ""

    fun init(context: Context, scanResult: ScanResult, dalratixKey: String) {
        this.dalratixKey = dalratixKey
        SDKAppDataPublic.successfulScanningResult = scanResult
        // Manual-only capture gets a 0 timer; otherwise the timeout is multiplied by 1000, so 15
        // becomes 15000.
        repository.updatePassportManualCaptureTimer(
            if (repository.onlyManualCapture) 0L else repository.documentManualTimeout * 1000L
        )
        view.setupListeners()
        if (!repository.showCropper) view.hideCropper()
        if (!repository.flashEnabled) view.hideFlashButton()
        if (repository.documentHelpEnabled) view.handleHelp() else view.disableHelpView()
        // Here the countdown starts before the process restarts, while retakeImage uses the
        // reverse order.
        view.startCountdownScan()
        view.reStartProcess()
    }

    /** A new attempt on a fresh result, in auto capture. */
    fun retakeImage(context: Context, scanResult: ScanResult) {
        SDKAppDataPublic.successfulScanningResult = scanResult
        view.isAutoCapture(true)
        view.reStartProcess()
        view.startCountdownScan()
    }

    fun isManual(): Boolean = repository.onlyManualCapture

    fun mrzSuccess(context: Context, mrzData: MrzData) {
        tracker.trackEvents(context, dalratixKey, Constants.MRZ_DATA_READ)
        view.takePicture()
    }

    fun pictureTaken(context: Context, data: ByteArray, isAutoCapture: Boolean) {
        view.closeCamera(data)
        // closeCamera runs first with the raw bytes, so when nothing usable comes back the camera
        // is reopened after having been closed.
        if (view.updateCurrentPreview(data) == null) {
            // Nothing usable was cut from the picture: the camera goes on.
            view.openCamera()
            return
        }
        if (repository.documentShowConfirmationScreenDisabled) {
            // Called before the images are read from SDKAppData's result and passed on.
            view.setGlobalPassportImage()
            acceptTakenImage(
                context,
                SDKAppData.successfulScanningResult?.passportImageLarge,
                SDKAppData.successfulScanningResult?.passportImage,
                isAutoCapture
            )
        } else {
            view.showPreview()
        }
    }

    fun acceptTakenImage(context: Context, largeImage: ByteArray?, image: ByteArray?, isAutoCapture: Boolean) {
        // With no public result the images are not stored, yet sendData still runs.
        SDKAppDataPublic.successfulScanningResult?.let {
            it.passportImageLarge = largeImage
            it.passportImage = image
        }
        view.sendData()
    }
}
