/*
 * Callback contract that receives the processed result of a health insurance card request.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantdocumentprocessing.resultmodel.HealthInsuranceCardResult

interface GetHealthInsuranceDataListener : NorrilinListener {
    fun processingResultReceived(result: HealthInsuranceCardResult)
}
