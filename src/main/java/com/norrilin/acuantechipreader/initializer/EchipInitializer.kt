/*
 * Initializes the e-chip reader package from a Credential and reports the outcome through the
 * package callback.
 */
package com.norrilin.acuantechipreader.initializer

import android.content.Context
import com.norrilin.acuantcommon.initializer.INorrilinPackage
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantechipreader.NorrilinEchipReader

class EchipInitializer: INorrilinPackage {
    override fun initialize(
        credential: Credential,
        context: Context,
        callback: INorrilinPackageCallback
    ) {
        // Without secure authorizations the reader is not initialized, and the failure is reported
        // as a one-item error list with code -1.
        if (credential.secureAuthorizations != null) {
            NorrilinEchipReader.init(credential.secureAuthorizations!!)
            callback.onInitializeSuccess()
        } else callback.onInitializeFailed(listOf(NorrilinError(-1, "Invalid credentials")))
    }
}
