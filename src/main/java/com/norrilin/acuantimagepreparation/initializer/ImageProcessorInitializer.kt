/*
 * Initializes the image preparation package from a credential. When secureAuthorizations is
 * present, it passes them to NorrilinImagePreparation.init and reports success before returning.
 * Otherwise it reports one error, with code -1 and the message Invalid credentials, and
 * initializes nothing.
 */
package com.norrilin.acuantimagepreparation.initializer

import android.content.Context

import com.norrilin.acuantcommon.initializer.INorrilinPackage
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantimagepreparation.NorrilinImagePreparation

class ImageProcessorInitializer : INorrilinPackage {
    override fun initialize(
        credential: Credential,
        context: Context,
        callback: INorrilinPackageCallback
    ) {
        if (credential.secureAuthorizations != null) {
            NorrilinImagePreparation.init(
                credential.secureAuthorizations!!
            )
            callback.onInitializeSuccess()
        } else {
            callback.onInitializeFailed(listOf(NorrilinError(-1, "Invalid credentials")))
        }
    }
}
