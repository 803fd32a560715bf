/*
 * Implemented by DalratixSdk. Each method writes one capture at once, so a side's images, read
 * data and capture mode are replaced together rather than field by field.
 */
package com.dalratix.idplus

import com.dalratix.idplus.model.BarcodeData
import com.dalratix.idplus.model.MrzData
import com.dalratix.idplus.model.SelfieScanResult

/**
 * Receives what the scanner screens capture.
 */
interface ScanResponse {
    fun setSelfieScanResult(result: SelfieScanResult, isAutoCapture: Boolean)

    fun setSuccessfulFrontImage(frontImage: ByteArray?, frontImageLarge: ByteArray?, isAutoCapture: Boolean)

    fun setSuccessfulBackImage(
        backImage: ByteArray?, backImageLarge: ByteArray?, barcodeData: BarcodeData?, idmrzData: MrzData?, isAutoCapture: Boolean
    )
}
