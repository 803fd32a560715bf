/*
 * Success hands over the SecureAuthorizations; failures arrive through the inherited onError.
 */
package com.norrilin.acuantcommon.initializer

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantcommon.model.SecureAuthorizations

interface AcasListener : NorrilinListener {
    fun networkRequestSucceeded(result: SecureAuthorizations)
}
