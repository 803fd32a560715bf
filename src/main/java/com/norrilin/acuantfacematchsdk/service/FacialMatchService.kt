/*
 * Turns two face bitmaps into a JSON request body and hands it to the base web-service class for
 * the /facematch path of the configured FRM endpoint. The init block builds the body only when a
 * subscription is set: each image becomes quality-80 JPEG bytes, then one-line Base64, nested
 * under Data beside a Settings object holding the subscription id. On success the response text is
 * parsed into a FacialMatchResult for the listener, and unparseable text becomes error -5.
 */
package com.norrilin.acuantfacematchsdk.service

import android.graphics.Bitmap
import android.util.Base64
import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantfacematchsdk.model.FacialMatchData
import com.norrilin.acuantfacematchsdk.model.FacialMatchResult
import java.io.ByteArrayOutputStream
import java.net.URL
import org.json.JSONObject

class FacialMatchService(
    facialData: FacialMatchData,
    private val listener: FacialMatchListener
) : NorrilinWebService(
    URL("${Credential.get().endpoints.frmEndpoint}/facematch"),
    listener
) {
    init {
        // With a null subscription, setPayload is never called.
        Credential.get().subscription?.let { subscription ->
            val settings = JSONObject().apply {
                put("SubscriptionId", Credential.get().subscription)
            }

            val data = JSONObject().apply {
                val imageOneBytes = ByteArrayOutputStream().apply {
                    facialData.faceImageOne.compress(Bitmap.CompressFormat.JPEG, 80, this)
                }.toByteArray()
                val imageOne: String = Base64.encodeToString(imageOneBytes, Base64.NO_WRAP)
                val imageTwoBytes = ByteArrayOutputStream().apply {
                    facialData.faceImageTwo.compress(Bitmap.CompressFormat.JPEG, 80, this)
                }.toByteArray()
                val imageTwo: String = Base64.encodeToString(imageTwoBytes, Base64.NO_WRAP)
                put("ImageOne", imageOne)
                put("ImageTwo", imageTwo)
            }

            // Resulting shape:
            // {"Data":{"ImageOne":...,"ImageTwo":...},"Settings":{"SubscriptionId":...}}.
            val payload = JSONObject().apply {
                put("Data", data)
                put("Settings", settings)
            }
            setPayload(payload)
        }
    }

    override fun onSuccess(responseCode: Int, responseText: String) {
        // Exactly one listener callback fires here, and the raw text is kept in the error.
        FacialMatchResult.initWithJSONString(responseText)?.let {
            listener.facialMatchFinished(it)
        } ?: listener.onError(NorrilinError(-5, "Invalid Json response", responseText))
    }
}
