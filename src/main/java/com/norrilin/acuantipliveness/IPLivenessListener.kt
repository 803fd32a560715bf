/*
 * Callbacks for each stage of a facial liveness capture, from connecting through success, failure
 * or cancellation.
 */
package com.norrilin.acuantipliveness

import android.graphics.Bitmap

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantcommon.model.NorrilinError

interface IPLivenessListener: NorrilinListener
{
    // progress is the capture fraction times 100, truncated.
    fun onProgress(status: String, progress: Int)
    fun onSuccess(userId: String, token: String, frame: Bitmap?)
    fun onFail(error: NorrilinError)
    fun onConnecting()
    fun onConnected()
    fun onCancel()
}
