/*
 * Sends a face image to the liveness endpoint from the stored credentials and passes the parsed
 * answer to a PassiveLivenessListener. The constructor builds the JSON body, a Base64 JPEG image
 * plus the subscription under Settings, and stores it with setPayload. onSuccess then parses the
 * response text through PassiveLivenessResult.
 */
package com.norrilin.acuantpassiveliveness.service

import android.graphics.Bitmap
import android.util.Base64
import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessData
import com.norrilin.acuantpassiveliveness.model.PassiveLivenessResult
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.URL

class PassiveLivenessWS(passiveLivenessData: PassiveLivenessData, private val listener: PassiveLivenessListener) :
    NorrilinWebService(URL(String.format("%s/liveness", Credential.get().endpoints.plEndpoint)), listener) {

    init {
        // Without a subscription, no payload is set here at all.
        if (Credential.get().subscription != null) {
            val settings = JSONObject()
            settings.put("SubscriptionId", Credential.get().subscription)
            val imageBitmap = passiveLivenessData.faceImage
            val baos = ByteArrayOutputStream()
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            val byteArray = baos.toByteArray()
            // NO_WRAP keeps the Base64 text on one line with no inserted newlines.
            val imageData = Base64.encodeToString(byteArray, Base64.NO_WRAP)
            val payloadObj = JSONObject()
            payloadObj.put("Image", imageData)
            payloadObj.put("Settings", settings)
            setPayload(payloadObj)
        }
    }

    override fun onSuccess(responseCode: Int, responseText: String) {
        val passiveLivenessResult = PassiveLivenessResult.initWithJsonString(responseText)
        // A null result means the text failed to parse; the listener then gets error code -5 with
        // the raw response text.
        if (passiveLivenessResult != null)
            listener.passiveLivenessFinished(passiveLivenessResult)
        else listener.onError(NorrilinError(-5, "Invalid Json response", responseText))
    }
}
