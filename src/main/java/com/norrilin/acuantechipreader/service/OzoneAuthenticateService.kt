/*
 * Sends a document's MRZ and SOD as a JSON payload to the authenticate path of the configured
 * endpoint, and turns the reply text into two pass/fail statuses. The payload is built once in the
 * init block from the request and the current time. onSuccess reduces the response to two
 * substring checks and passes an OzoneAuthResult to the listener.
 */
package com.norrilin.acuantechipreader.service

import android.os.Build
import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantechipreader.model.NfcData
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.model.OzoneAuthResult
import java.net.MalformedURLException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/**
 * The URL comes from the credential endpoint, so an endpoint value that does not form a valid URL
 * makes construction throw MalformedURLException.
 */
class OzoneAuthenticateService @Throws(MalformedURLException::class)
constructor(request: OzoneAuthRequest, private val listener: OzoneAuthenticateServiceListener) :
    NorrilinWebService(URL(Credential.get().endpoints.ozoneEndpoint + "/mrtd/authenticate"), listener) {

    init {
        setSuccessCodes(listOf(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED))
        val cid = "Norrilin Mobile SDK 11.5.4 - Android " + Build.VERSION.SDK_INT
        // tid holds the current time in Date.toString form, and cid names the SDK together with
        // the device's Android API level.
        val date = Calendar.getInstance().time
        setPayload("{\"mrz\": \"" + request.mrz + "\", \"sod\": \"" + request.sod + "\", \"api\": 1, \"tid\": \"" + date + "\", \"cid\":\"" + cid + "\"}")

    }

    override fun onSuccess(responseCode: Int, responseText: String) {
        // The document check passes if the profile marker appears anywhere in the response.
        val isDocumentSigned = responseText.indexOf("analyzer.profile.sigpass") != -1
        var details = responseText.substringAfter("details", "")
        // The country check passes only when "permit" begins within the first 15 characters after
        // the first "details". If "details" is absent, the remainder is empty and the status is
        // FAILED.
        val isCountrySigned = details.indexOf("permit") > -1 && details.indexOf("permit") < 15
        listener.onSuccess(OzoneAuthResult(
            if (isCountrySigned) NfcData.OzoneResultStatus.SUCCESS else NfcData.OzoneResultStatus.FAILED,
            if (isDocumentSigned) NfcData.OzoneResultStatus.SUCCESS else NfcData.OzoneResultStatus.FAILED))
    }
}
