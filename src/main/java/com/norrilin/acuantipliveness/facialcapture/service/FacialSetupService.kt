/*
 * Requests the token, user id and capture endpoint for a liveness session and hands them to
 * FacialSetupListener; the URL comes from Credential at construction.
 */
package com.norrilin.acuantipliveness.facialcapture.service

import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantipliveness.facialcapture.model.FacialSetupResult

import java.net.URL

class FacialSetupService(private val listener: FacialSetupListener) : NorrilinWebService(URL(String.format("%s/Liveness?subscriptionId=%s", Credential.get().endpoints.ipEndpoint, Credential.get().subscription)), listener)
{
    override fun onSuccess(responseCode: Int, responseText: String)
    {
        parseToJSONOrCallOnError(responseText)?.let {
            // Missing or null fields become empty strings, which the check below rejects.
            val token = if (it.has("Token") && !it.isNull("Token")) it.getString("Token") else ""
            val userId = if (it.has("UserId") && !it.isNull("UserId")) it.getString("UserId") else ""
            val apiEndpoint = if (it.has("ApiEndpoint") && !it.isNull("ApiEndpoint")) it.getString("ApiEndpoint") else ""

            // allowScreenshots keeps its default false; nothing here reads it from the response.
            val result = FacialSetupResult(token, userId, apiEndpoint)

            // All three values must be non-empty; any gap yields error -1003 rather than a partial
            // setup.
            if (result.apiEndpoint != "" && result.userId != "" && result.token != "") {
                listener.onDataReceived(result)
            } else {
                listener.onError(NorrilinError(-1003, "Failed to set up IProov"))
            }
        }
    }
}
