/*
 * Callback contract that receives the processed result of an ID document request.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantdocumentprocessing.resultmodel.IDResult

interface GetIdDataListener : NorrilinListener {
    fun processingResultReceived(result: IDResult)
}
