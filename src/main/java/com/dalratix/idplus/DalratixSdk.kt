package com.dalratix.idplus

import com.dalratix.idplus.model.SelfieScanResult

/**
 * The SDK singleton. The scanner screens hand their results to it; the host reads them here after
 * the screen ends with RESULT_OK.
 */
enum class DalratixSdk : ScanResponse {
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

    override fun setSelfieScanResult(result: SelfieScanResult, isAutoCapture: Boolean) {
        selfieScanResult = result
        isSelfieAutoCapture = isAutoCapture
    }

    override fun setSuccessfulFrontImage(frontImage: ByteArray?, frontImageLarge: ByteArray?, isAutoCapture: Boolean) {
        this.frontImage = frontImage
        this.frontImageLarge = frontImageLarge
        isFrontAutoCapture = isAutoCapture
    }
}
