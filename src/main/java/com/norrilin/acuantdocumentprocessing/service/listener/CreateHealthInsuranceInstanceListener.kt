/*
 * Hands over the new health insurance card instance once the service has created it; failures use
 * the inherited onError.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantdocumentprocessing.model.NorrilinHealthInsuranceDocumentInstance

/**
 * Callback handing back the health insurance card instance the service created.
 */
interface CreateHealthInsuranceInstanceListener : NorrilinListener {
    fun instanceCreated(instance: NorrilinHealthInsuranceDocumentInstance)
}
