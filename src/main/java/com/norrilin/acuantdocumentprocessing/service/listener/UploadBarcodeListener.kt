/*
 * Signals accepted barcode text with no data; failures use onError.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.background.NorrilinListener

/**
 * Callback for barcode text accepted by the service.
 */
interface UploadBarcodeListener : NorrilinListener {
    fun barcodeUploaded()
}
