package com.norrilin.acuantpassiveliveness

import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessData
import com.norrilin.acuantpassiveliveness.service.PassiveLivenessListener
import com.norrilin.acuantpassiveliveness.service.PassiveLivenessWS
import kotlin.jvm.JvmStatic

object NorrilinPassiveLiveness {
    enum class PassiveLivenessErrorCode { Unknown, FaceTooClose, FaceNotFound, FaceTooSmall, FaceAngleTooLarge, FailedToReadImage, InvalidRequest, InvalidRequestSettings, Unauthorized, NotFound };
    enum class LivenessAssessment { Error, PoorQuality, Live, NotLive};
    /**
     * Asynchronously process the face liveness request given the Face Image details
     */
    @JvmStatic fun processFaceLiveness(passiveLivenessData: PassiveLivenessData, listener: PassiveLivenessListener): NorrilinAsync {
        // Building the service compresses and Base64-encodes the image on the calling thread,
        // before execute starts the request; the same object is returned as the NorrilinAsync
        // handle.
        val service = PassiveLivenessWS(passiveLivenessData, listener)
        service.execute()
        return service
    }
}
