package com.norrilin.acuantcommon.initializer

import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.SecureAuthorizations

import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

/**
 * The AcasInitializationWS class
 *
 * Used for initialize a WebService
 *
 * @property acasListener           The AcasListener class
 */

/**
 * The constructor for AcasInitializationWS object
 *
 * @param acasListener      The AcasListener class
 */
class AcasInitializationWS(private val acasListener: AcasListener) : NorrilinWebService(
        URL(String.format("%s/authorize", Credential.get().endpoints.acasEndpoint)),
        acasListener) {

    init {
        // The authorize request body asks for the mobile services scope on the caller's own
        // behalf.
        val payload = JSONObject()

        payload.put("sub", "@self")
        payload.put("q", JSONArray().put("mobile.norrilin.net/services"))

        setPayload(payload)
    }

    /**
     * Called when the connection is successful.
     *
     * @param responseCode The HTTP Status code
     * @param responseText The text returned from the WebService as JSON
     */
    override fun onSuccess(responseCode: Int, responseText: String) {
        val json = parseToJSONOrCallOnError(responseText)
        // A null result means the text did not parse as JSON, so the success listener is not
        // called.
        if (json != null) {
            // A new SecureAuthorizations is made for each response, so none is shared between
            // calls.
            val secureAuthorizations = SecureAuthorizations()
            val info = NorrilinInitializer.activateServices(json, true, secureAuthorizations)
            acasListener.networkRequestSucceeded(info)
        }
    }
}
