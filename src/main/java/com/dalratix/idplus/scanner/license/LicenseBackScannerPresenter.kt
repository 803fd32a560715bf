/*
 * Coordinates the back side of a licence scan between the screen, the repository, the shared
 * SDKAppData result and tracking. startImageScanningProcess starts detection. Each picture goes
 * through onPictureTaken to either detection or enhancement, and doDisplay then shows the preview
 * or sends the result. Barcodes read are written into SDKAppData.successfulScanningResult, which
 * sendScannedImages reads to hand the back image and its data to ScanResponse.
 */
package com.dalratix.idplus.scanner.license

import android.content.Context
import android.util.Log
import com.dalratix.idplus.SDKAppData
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.ScanResponse
import com.dalratix.idplus.model.PictureResultWrapper
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.MixpanelTrackAPI
import com.dalratix.idplus.util.toBarcodeData
import com.google.mlkit.vision.barcode.Barcode

/**
 * Drives the back-license scan: what the barcode holds, the captured pictures, preview or direct
 * result, and the hand-off of the back image with its data.
 */
class LicenseBackScannerPresenter(
    private val view: LicenseBackContract.View, private val scanResponse: ScanResponse,
    private val tracker: MixpanelTrackAPI, private val repository: ScannerRepository
) {

    private val logTag = "SDLT_LICENSE_BACK_PRES"

    /**
     * Set by init and sent with every tracking event, so events sent before init do not carry the
     * caller's key.
     */
    private var dalratixKey: String = ""

    /** Set when the user goes on without a barcode; the document alone then triggers capture. */
    var selectedNoBarcode: Boolean = false

    /**
     * True only when config, its config, its document and barcode_check are all present and
     * barcode_check is true; a null anywhere in the chain gives false.
     */
    val isBarcodeCheck: Boolean
        get() = SDKAppDataPublic.config?.config?.document?.barcode_check == true

    fun init(context: Context, dalratixKey: String) {
        Log.d(logTag, "init")
        this.dalratixKey = dalratixKey
        view.initListeners()
        tracker.trackEvents(context, this.dalratixKey, Constants.LICENSE_BACKSCAN_INIT)
    }

    fun fireTrackEvent(context: Context, eventName: String) {
        tracker.trackEvents(context, dalratixKey, eventName)
    }

    fun startImageScanningProcess() {
        Log.d(logTag, "startImageScanningProcess")
        view.initImageProcessor()
        if (repository.isObjectDetectorEnabled) {
            view.initObjectDetector()
        }
        view.startAutoDetectCountdown()
        view.startAutoDetection()
    }

    fun deactivateObjectDetectorIfEnabled() {
        if (repository.isObjectDetectorEnabled) {
            view.deactivateObjectDetector()
        }
    }

    /**
     * The view's preview is reset and the unprocessed bytes are stored before either path runs, so
     * both paths keep the original for the preview.
     */
    fun onPictureTaken(picture: PictureResultWrapper, hasCropData: Boolean) {
        Log.d(logTag, "onPictureTaken")
        view.pictureReset()
        view.storePicturePreviewOriginal(picture.pictureData)
        if (hasCropData) {
            view.handlePictureDetection(picture.pictureData)
        } else {
            view.processPictureEnhancement(picture.pictureData)
        }
    }

    fun doDisplay(context: Context) {
        // Only an explicit true shows the confirmation preview.
        if (SDKAppDataPublic.config?.config?.document?.document_show_confirmation_screen == true) {
            view.showPicturePreview()
        } else {
            tracker.trackEvents(context, dalratixKey, Constants.LICENSE_BACKSCAN_SUCCESS)
            view.sendPictureResult()
        }
        view.setWaitingDecodingStatus()
    }

    /**
     * The licence data of the barcodes read; the last one with licence data wins.
     */
    fun onBarcodesRead(context: Context, barcodes: List<Barcode>) {
        // Every barcode with licence data sends its own BARCODE_DATA_READ event, even when
        // successfulScanningResult is null and the data is dropped; two readable barcodes give two
        // events.
        barcodes.forEach { barcode ->
            barcode.toBarcodeData()?.let {
                SDKAppData.successfulScanningResult?.barcodeData = it
                tracker.trackEvents(context, dalratixKey, Constants.BARCODE_DATA_READ)
            }
        }
    }

    /**
     * The back image, its original and what was read go to scanResponse before the screen ends.
     */
    fun sendScannedImages() {
        Log.d(logTag, "sendScannedImages")
        val result = SDKAppData.successfulScanningResult
        // The last flag is true only when captureType has a LIC_BACK entry equal to 0; a null
        // result or a missing entry gives false.
        scanResponse.setSuccessfulBackImage(
            result?.licenseBackImage,
            result?.licenseBackImageLarge,
            result?.barcodeData,
            result?.idmrzData,
            result?.captureType?.get(Constants.LIC_BACK) == 0
        )
        view.sendScanningResults()
        deactivateObjectDetectorIfEnabled()
        // This flag comes from the repository, while doDisplay reads
        // document_show_confirmation_screen from the public config.
        if (repository.documentShowConfirmationScreenDisabled) view.hideConfirmationModal()
    }
}
