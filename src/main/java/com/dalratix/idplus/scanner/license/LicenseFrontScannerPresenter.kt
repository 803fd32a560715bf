/*
 * Drives the front-of-license scan screen by turning camera and setup events into calls on the
 * view, the tracker and the shared scan response. init stores the key that every later tracking
 * call sends, wires the view's listeners and records the init event, so it should run before
 * anything else tracks. startImageScanningProcess sets up image processing, the optional object
 * detector and auto-detection. onPictureTaken then routes each capture to detection or
 * enhancement. doDisplay either shows a preview or sends the result at once, and onSendScanResults
 * stores the images and tears the detector down.
 */
package com.dalratix.idplus.scanner.license

import android.content.Context
import android.util.Log
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.ScanResponse
import com.dalratix.idplus.model.PictureResultWrapper
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.MixpanelTrackAPI

class LicenseFrontScannerPresenter(
    private val view: LicenseFrontContract.View, private val scanResponse: ScanResponse,
    private val tracker: MixpanelTrackAPI, private val repository: ScannerRepository
) {

    private val logTag = "SDLT_LICENSE_FRONT_PRES"

    /**
     * Stays at its initial value until init assigns it; fireTrackEvent, doDisplay and init all
     * send it with their events.
     */
    private var dalratixKey: String = ""

    fun onPictureTaken(picture: PictureResultWrapper, hasDetector: Boolean) {
        Log.d(logTag, "onPictureTaken")

        // The view is reset and the original stored before branching, so both the detection and
        // enhancement paths start from a cleared state with the unprocessed picture kept.
        view.pictureReset()
        view.storePicturePreviewOriginal(picture.pictureData)

        // The listener passes true here when the activity's detectorID is non-null.
        if (hasDetector) {
            view.handlePictureDetection(picture.pictureData)
        } else {
            view.processPictureEnhancement(picture.pictureData)
        }
    }

    fun doDisplay(context: Context) {
        Log.d(logTag, "doDisplay: ${SDKAppDataPublic.config?.config?.document?.document_show_confirmation_screen}")

        // A null anywhere in the config chain compares unequal to true, so a missing config takes
        // the else branch: success is tracked and the result sent without a preview.
        if (SDKAppDataPublic.config?.config?.document?.document_show_confirmation_screen == true) {
            view.showPicturePreview()
        } else {
            tracker.trackEvents(context, dalratixKey, Constants.LICENSE_FRONTSCAN_SUCCESS)
            view.sendPictureResult()
        }
        // Runs after either branch.
        view.setWaitingDecodingStatus()
    }

    fun init(context: Context, dalratixKey: String) {
        Log.d(logTag, "init")

        this.dalratixKey = dalratixKey

        view.initListeners()

        tracker.trackEvents(context, this.dalratixKey, Constants.LICENSE_FRONTSCAN_INIT)
    }

    fun fireTrackEvent(context: Context, eventName: String) {
        tracker.trackEvents(context, dalratixKey, eventName)
    }

    fun startImageScanningProcess() {
        Log.d(logTag, "startImageScanningProcess")

        view.initImageProcessor()
        Log.d(logTag, "initObjectDetectorIfEnabled: ${repository.isObjectDetectorEnabled}")
        // The detector is created only when the repository flag is set, and the countdown starts
        // before auto-detection.
        if (repository.isObjectDetectorEnabled) {
            view.initObjectDetector()
        }

        view.startAutoDetectCountdown()
        view.startAutoDetection()
    }

    fun deactivateObjectDetectorIfEnabled() {
        Log.d(logTag, "initObjectDetectorIfEnabled: ${repository.isObjectDetectorEnabled}")
        if (repository.isObjectDetectorEnabled) {
            view.deactivateObjectDetector()
        }
    }

    /**
     * The images are recorded in scanResponse before the view is told to send results; the
     * confirmation modal is hidden only when the repository reports that screen disabled.
     */
    fun onSendScanResults(frontImage: ByteArray?, frontImageLarge: ByteArray?, isAutoCapture: Boolean) {
        Log.d(logTag, "onSendScanResults: ${repository.documentShowConfirmationScreenDisabled}")
        (scanResponse.setSuccessfulFrontImage(frontImage, frontImageLarge, isAutoCapture))
        view.sendScanningResults()
        deactivateObjectDetectorIfEnabled()
        if (repository.documentShowConfirmationScreenDisabled) view.hideConfirmationModal()
    }
}
