/*
 * Forwards each message to Android's Log.d; @JvmStatic lets Java call Dlog.d directly.
 */
package com.dalratix.idplus.util

import android.util.Log

/**
 * The SDK's debug log.
 */
object Dlog {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
