package com.norrilin.acuantipliveness.facialcapture.service

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantipliveness.facialcapture.model.FacialCaptureResult

/**
 * Listener to retrieve the result of the liveness request.
 * And Listener to retrieve error.
 */
interface FacialCaptureListener : NorrilinListener {
    /**
     * Called only when the response has a non-empty Image. Otherwise onError is called.
     */
    fun onDataReceived(facial: FacialCaptureResult)
}
