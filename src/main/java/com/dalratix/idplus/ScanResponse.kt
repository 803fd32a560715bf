package com.dalratix.idplus

import com.dalratix.idplus.model.SelfieScanResult

/**
 * Receives what the scanner screens capture.
 */
interface ScanResponse {
    fun setSelfieScanResult(result: SelfieScanResult, isAutoCapture: Boolean)

    fun setSuccessfulFrontImage(frontImage: ByteArray?, frontImageLarge: ByteArray?, isAutoCapture: Boolean)
}
