/*
 * A serializable set of four authorization flags and a processing mode, which start as false and
 * Default and can be changed only from within the module.
 */
package com.norrilin.acuantcommon.model

import com.norrilin.acuantcommon.type.ProcessingMode

import java.io.Serializable

class SecureAuthorizations: Serializable {
    var basicAuth = false
        internal set
    var ozoneAuth = false
        internal set
    var chipExtract = false
        internal set
    var ipLiveness = false
        internal set
    var processingMode = ProcessingMode.Default
        internal set
}
