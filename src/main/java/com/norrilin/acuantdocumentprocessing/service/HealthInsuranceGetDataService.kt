/*
 * Fetches a health-card result with a GET to the medical-card endpoint, sending subscription and
 * instance id as query parameters under health-card authorization. The body is parsed into a
 * HealthInsuranceCardResult for the listener.
 */
package com.norrilin.acuantdocumentprocessing.service

import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantdocumentprocessing.model.NorrilinDocumentInstance
import com.norrilin.acuantdocumentprocessing.resultmodel.HealthInsuranceCardResult
import com.norrilin.acuantdocumentprocessing.service.listener.GetHealthInsuranceDataListener
import java.net.URL
import org.json.JSONException

/**
 * instance is kept as a property because onSuccess still needs its instanceID after construction.
 */
class HealthInsuranceGetDataService(private val instance: NorrilinDocumentInstance, private val getDataListener: GetHealthInsuranceDataListener) :
	NorrilinWebService(URL(String.format("%s/MedicalCard?subscriptionId=%s&instanceId=%s",
			Credential.get().endpoints.healthEndpoint, Credential.get().subscription, instance.instanceID)), getDataListener) {
	init {
		setRequestMethod("GET")
		setAuth(CredentialHelper.getNorrilinAuthHeader(Credential.get(), isHealthCard = true))
	}

	override fun onSuccess(responseCode: Int, responseText: String) {
		try {
			// The instance id is passed with the JSON so the result carries it; a parse failure is
			// reported as error -5 with the raw body.
			val result = HealthInsuranceCardResult.initWithJsonString(responseText, instance.instanceID)
			getDataListener.processingResultReceived(result)
		} catch (e: JSONException) {
			getDataListener.onError(NorrilinError(-5, "Invalid Json response", responseText))
		}
	}
}
