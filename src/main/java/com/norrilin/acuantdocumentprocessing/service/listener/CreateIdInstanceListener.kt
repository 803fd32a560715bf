/*
 * Hands over the new ID document instance once the service has created it; failures use onError.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantdocumentprocessing.model.NorrilinIdDocumentInstance

/**
 * Callback handing back the ID document instance the service created.
 */
interface CreateIdInstanceListener : NorrilinListener {
    fun instanceCreated(instance: NorrilinIdDocumentInstance)
}
