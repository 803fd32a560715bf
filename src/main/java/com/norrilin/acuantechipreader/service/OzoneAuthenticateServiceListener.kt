/*
 * Callback contract that receives the parsed authentication result, extending the shared base
 * listener.
 */
package com.norrilin.acuantechipreader.service

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantechipreader.model.OzoneAuthResult

interface OzoneAuthenticateServiceListener : NorrilinListener {
    fun onSuccess(result: OzoneAuthResult)
}
