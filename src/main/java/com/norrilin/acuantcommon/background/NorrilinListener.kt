/*
 * The failure callback that every task and service listener in these packages extends.
 */
package com.norrilin.acuantcommon.background

import com.norrilin.acuantcommon.model.NorrilinError

/**
 * The error side that every listener of a background task or web service has.
 */
interface NorrilinListener {
    fun onError(error: NorrilinError)
}
