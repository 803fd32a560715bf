/*
 * Callback for an NFC chip read, delivering parsed NfcData on success and text status updates.
 */
package com.norrilin.acuantechipreader.echipreader

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantechipreader.model.NfcData

interface NfcTagReadingListener: NorrilinListener {
    fun tagReadSucceeded(nfcData: NfcData)
    fun tagReadStatus(status: String)
}
