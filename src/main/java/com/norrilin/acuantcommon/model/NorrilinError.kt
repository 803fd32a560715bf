/*
 * Holds an error code, a description and optional details; toString joins them with commas and
 * leaves the details out when they are null.
 */
package com.norrilin.acuantcommon.model

import java.io.Serializable

class NorrilinError @JvmOverloads constructor(val errorCode: Int, val errorDescription: String, val additionalDetails: String? = null): Serializable {
    override fun toString(): String {
        if (additionalDetails != null) {
            return "$errorCode, $errorDescription, $additionalDetails"
        }
        return "$errorCode, $errorDescription"
    }
}
