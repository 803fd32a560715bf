/*
 * Pairs a token string with its expiry date and checks whether it is valid against the current
 * system clock.
 */
package com.norrilin.acuantcommon.model

import java.util.Date

class NorrilinJwtToken(val value: String, val expiration: Date) {
    fun isValid(): Boolean {
        return System.currentTimeMillis() < expiration.time
    }

    override fun toString(): String {
        return value
    }
}
