/*
 * Fetches the liveness result for a finished capture by GET and reports it to
 * FacialCaptureListener. Token and user id are URL-encoded into the query, with the endpoint and
 * subscription read from Credential when the object is built.
 */
package com.norrilin.acuantipliveness.facialcapture.service

import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantipliveness.facialcapture.model.FacialCaptureResult

import java.net.URL
import java.net.URLEncoder

class FacialCaptureWS(token: String, userId: String, private val listener: FacialCaptureListener) : NorrilinWebService(URL(String.format("%s/Liveness?token=%s&userId=%s&subscriptionId=%s", Credential.get().endpoints.ipEndpoint, URLEncoder.encode(token, "UTF-8"), URLEncoder.encode(userId, "UTF-8"), Credential.get().subscription)), listener)
{
    init {
        requestMethod = "GET"
    }

    override fun onSuccess(responseCode: Int, responseText: String)
    {
        parseToJSONOrCallOnError(responseText)?.let {
            // Absent or null fields fall back to not live and an empty image.
            val isLive = if (it.has("IsLive") && !it.isNull("IsLive")) it.getBoolean("IsLive") else false
            val image = if (it.has("Image") && !it.isNull("Image")) it.getString("Image") else ""

            val result = FacialCaptureResult(isLive, image)
            // Without an image the listener gets error -1001, even when IsLive is true.
            if (result.frame != "") {
                listener.onDataReceived(result)
            } else {
                listener.onError(NorrilinError(-1001, "Failed to capture during IProov"))
            }
        }
    }
}
