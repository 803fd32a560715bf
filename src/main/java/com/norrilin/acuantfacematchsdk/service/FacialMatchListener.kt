package com.norrilin.acuantfacematchsdk.service

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantfacematchsdk.model.FacialMatchResult

/**
 *  FacialMatchListener
 *
 *  Listener for Face Match Process
 */
interface FacialMatchListener : NorrilinListener {
    /**
     * This function is called when the face match process is finished.
     *
     * @param result               Result from the Face Match Process
     */
    fun facialMatchFinished(result: FacialMatchResult)
}
