package com.norrilin.acuantipliveness.facialcapture.service

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantipliveness.facialcapture.model.FacialSetupResult

/**
 * Listener to retrieve the IProov setup.
 * And Listener to retrieve error.
 */
interface FacialSetupListener : NorrilinListener {
    /**
     * Called only when token, userId and apiEndpoint are all non-empty.
     */
    fun onDataReceived(setup: FacialSetupResult)
}
