/*
 * Holds the latest selfie, front and back captures for the host in one enum constant, so every
 * caller shares a single instance. The properties have private setters, so they change only
 * through the ScanResponse methods. Each method overwrites its whole side, nulls included: a back
 * capture with no barcode clears the barcodeData of an earlier one. Nothing here clears the values
 * between scans, so a reader sees the last capture of each kind.
 */
package com.dalratix.idplus

import com.dalratix.idplus.model.BarcodeData
import com.dalratix.idplus.model.MrzData
import com.dalratix.idplus.model.SelfieScanResult

/**
 * The SDK singleton. The scanner screens hand their results to it; the host reads them here after
 * the screen ends with RESULT_OK.
 */
enum class DalratixSdk : ScanResponse {
    /**
     * The only constant; Kotlin code reaches the SDK as DalratixSdk.Instance.
     */
    Instance;

    var selfieScanResult: SelfieScanResult? = null
        private set
    var isSelfieAutoCapture: Boolean = false
        private set
    var frontImage: ByteArray? = null
        private set
    var frontImageLarge: ByteArray? = null
        private set
    var isFrontAutoCapture: Boolean = false
        private set
    var backImage: ByteArray? = null
        private set
    var backImageLarge: ByteArray? = null
        private set
    /** What the back's barcode or ID MRZ held, when one was read. */
    var barcodeData: BarcodeData? = null
        private set
    var idmrzData: MrzData? = null
        private set
    var isBackAutoCapture: Boolean = false
        private set

    override fun setSelfieScanResult(result: SelfieScanResult, isAutoCapture: Boolean) {
        selfieScanResult = result
        isSelfieAutoCapture = isAutoCapture
    }

    override fun setSuccessfulFrontImage(frontImage: ByteArray?, frontImageLarge: ByteArray?, isAutoCapture: Boolean) {
        this.frontImage = frontImage
        this.frontImageLarge = frontImageLarge
        isFrontAutoCapture = isAutoCapture
    }

    override fun setSuccessfulBackImage(
        backImage: ByteArray?, backImageLarge: ByteArray?, barcodeData: BarcodeData?, idmrzData: MrzData?, isAutoCapture: Boolean
    ) {
        this.backImage = backImage
        this.backImageLarge = backImageLarge
        this.barcodeData = barcodeData
        this.idmrzData = idmrzData
        isBackAutoCapture = isAutoCapture
    }
}
