/*
 * Result of a package's initialization; a failure may report several errors at once.
 */
package com.norrilin.acuantcommon.initializer

import com.norrilin.acuantcommon.model.NorrilinError

interface INorrilinPackageCallback {
    fun onInitializeSuccess()
    fun onInitializeFailed(error: List<NorrilinError>)
}
