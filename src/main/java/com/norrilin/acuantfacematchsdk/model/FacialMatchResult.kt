/*
 * Parses a face-match JSON response into a score, a match flag and a transaction id, leaving the
 * defaults where keys are absent.
 */
package com.norrilin.acuantfacematchsdk.model

import org.json.JSONException
import org.json.JSONObject

class FacialMatchResult {
    var score: Int = 0
    var isMatch: Boolean? = null
    var transactionId: String? = null
    
    companion object {
        /**
         * Returns null on malformed JSON or on a value that can't be converted; for example,
         * {"Score":85} yields score 85, isMatch null and transactionId null.
         */
        fun initWithJSONString(jsonString: String): FacialMatchResult? {
            val result = FacialMatchResult()
            try {
                val json = JSONObject(jsonString)
                if (json.has("Score"))
                    result.score = json.getInt("Score")
                if (json.has("IsMatch"))
                    result.isMatch = json.getBoolean("IsMatch")
                if (json.has("TransactionId"))
                    result.transactionId = json.getString("TransactionId")
                return result
            } catch (e: JSONException) {
                return null
            }
        }
    }
}
