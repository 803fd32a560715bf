/*
 * Turns the JSON text of a liveness response into a PassiveLivenessResult, filling each field only
 * when its key is present and mapping the service's string values onto the NorrilinPassiveLiveness
 * enums. Fields whose keys are absent keep their defaults: null for the references and 0 for
 * score. Any JSONException while reading, such as text that is not a JSON object or a value of the
 * wrong type, discards the partial result and yields null. The web service reports that null to
 * its listener as an invalid response.
 */
package com.norrilin.acuantpassiveliveness.model

import com.norrilin.acuantpassiveliveness.NorrilinPassiveLiveness.LivenessAssessment
import com.norrilin.acuantpassiveliveness.NorrilinPassiveLiveness.PassiveLivenessErrorCode
import org.json.JSONException
import org.json.JSONObject

class PassiveLivenessResult {
    var livenessAssessment: LivenessAssessment? = null
    var transactionId: String? = null
    /**
     * Stays 0 when the response has no LivenessResult object or that object lacks Score, so a 0
     * alone does not show that a score was returned.
     */
    var score: Int = 0
    var errorDesc: String? = null
    var errorCode: PassiveLivenessErrorCode? = null

    companion object {
        /**
         * For example,
         * {"LivenessResult":{"Score":92,"LivenessAssessment":"Live"},"TransactionId":"t1","ErrorCode":null}
         * gives score 92, Live and transactionId t1, with errorCode and errorDesc left null.
         */
        fun initWithJsonString(jsonString: String): PassiveLivenessResult? {
            val passiveLivenessResult = PassiveLivenessResult()
            try {
                val jsonObject = JSONObject(jsonString)
                // A missing or JSON null LivenessResult skips both score and assessment instead of
                // throwing.
                if (jsonObject.has("LivenessResult") && !jsonObject.isNull("LivenessResult")) {
                    val livenessResultObj = jsonObject.getJSONObject("LivenessResult")
                    if (livenessResultObj.has("Score")) {
                        passiveLivenessResult.score = livenessResultObj.getInt("Score")
                    }
                    if (livenessResultObj.has("LivenessAssessment")) {
                        val livenessAssessment = livenessResultObj.getString("LivenessAssessment")
                        // Any assessment text other than the three known names becomes Error; when
                        // the key is absent the field stays null.
                        when(livenessAssessment) {
                            "Live" -> passiveLivenessResult.livenessAssessment = LivenessAssessment.Live
                            "NotLive" -> passiveLivenessResult.livenessAssessment = LivenessAssessment.NotLive
                            "PoorQuality" -> passiveLivenessResult.livenessAssessment = LivenessAssessment.PoorQuality
                            else -> passiveLivenessResult.livenessAssessment = LivenessAssessment.Error
                        }
                    }
                }
                if (jsonObject.has("TransactionId")) {
                    passiveLivenessResult.transactionId = jsonObject.getString("TransactionId")
                }
                // isNull is true both for an absent key and for JSON null, so either case leaves
                // errorCode null; a code not listed below maps to Unknown.
                if (!jsonObject.isNull("ErrorCode")) {
                    val errorCode = jsonObject.getString("ErrorCode")
                    when(errorCode) {
                        "NotFound" -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.NotFound
                        "FailedToReadImage" -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.FailedToReadImage
                        "FaceNotFound" -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.FaceNotFound
                        "InvalidRequest" -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.InvalidRequest
                        "Unauthorized" -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.Unauthorized
                        "FaceTooClose" -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.FaceTooClose
                        "FaceTooSmall" -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.FaceTooSmall
                        "InvalidRequestSettings" -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.InvalidRequestSettings
                        "FaceAngleTooLarge" -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.FaceAngleTooLarge
                        else -> passiveLivenessResult.errorCode = PassiveLivenessErrorCode.Unknown
                    }
                }
                if (!jsonObject.isNull("Error")) {
                    passiveLivenessResult.errorDesc = jsonObject.getString("Error")
                }
                return passiveLivenessResult
            } catch (e: JSONException) { return null }
        }
    }
}
