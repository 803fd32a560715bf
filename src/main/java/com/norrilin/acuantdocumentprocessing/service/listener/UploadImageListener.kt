/*
 * Signals an accepted side image with no data; failures use onError.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.background.NorrilinListener

/**
 * Callback for one side's image accepted by the service.
 */
interface UploadImageListener : NorrilinListener {
    fun imageUploaded()
}
