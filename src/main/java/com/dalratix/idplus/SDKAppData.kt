/*
 * A process-wide Kotlin object, so every scanner shares one scan result and one key. The private
 * key field is reached only through its plain setter and getter.
 */
package com.dalratix.idplus

import com.dalratix.idplus.model.ScanResult

/**
 * SDK-internal state shared by the scanners: the result being built by the running scan and the
 * public key (with its prefix) the uploads send.
 */
object SDKAppData {
    var successfulScanningResult: ScanResult? = null

    private var dalratixPublicKey: String? = null

    fun setDalratixPublicKey(key: String?) {
        dalratixPublicKey = key
    }

    fun getDalratixPublicKey(): String? = dalratixPublicKey
}
