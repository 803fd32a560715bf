/*
 * Starts a face-match web request from the given face data and returns the running service as a
 * NorrilinAsync handle.
 */
package com.norrilin.acuantfacematchsdk

import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantfacematchsdk.model.FacialMatchData
import com.norrilin.acuantfacematchsdk.service.FacialMatchListener
import com.norrilin.acuantfacematchsdk.service.FacialMatchService

object NorrilinFaceMatch {
    @JvmStatic
    fun processFacialMatch(facialData: FacialMatchData, listener: FacialMatchListener): NorrilinAsync {
        val service = FacialMatchService(facialData, listener)
        // Results reach the listener through the service's callbacks, not through the returned
        // value.
        service.execute()
        return service
    }
}
