package com.norrilin.acuantpassiveliveness.service

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessResult

/**
 *  PassiveLivenessListener
 *
 *  Listener for Liveness Process
 */
interface PassiveLivenessListener : NorrilinListener {
    /**
     * This function is called when the liveness process is finished.
     *
     * @param result               Result from the Liveness Process
     */
    fun passiveLivenessFinished(result: PassiveLivenessResult)
}
