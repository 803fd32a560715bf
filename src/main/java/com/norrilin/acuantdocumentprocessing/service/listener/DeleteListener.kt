/*
 * Signals a finished delete with no data; failures use the inherited onError.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.background.NorrilinListener

/**
 * Callback for a document instance deleted on the service.
 */
interface DeleteListener : NorrilinListener {
    fun instanceDeleted()
}
