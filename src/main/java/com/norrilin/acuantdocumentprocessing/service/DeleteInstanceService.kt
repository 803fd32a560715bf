/*
 * Deletes a document instance, choosing the URL from instance.isHealthCard: the health endpoint
 * takes instance and subscription as query parameters, while the ID endpoint puts the instance id
 * in the path.
 */
package com.norrilin.acuantdocumentprocessing.service

import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantdocumentprocessing.model.NorrilinDocumentInstance
import com.norrilin.acuantdocumentprocessing.service.listener.DeleteListener
import java.net.HttpURLConnection
import java.net.URL

class DeleteInstanceService(instance: NorrilinDocumentInstance, private val deleteListener: DeleteListener) :
	NorrilinWebService(if (instance.isHealthCard) URL(String.format("%s/MedicalCard?instanceId=%s&subscriptionId=%s",
		Credential.get().endpoints.healthEndpoint, instance.instanceID, Credential.get().subscription))
	else URL(String.format("%s/AssureIDService/Document/%s",
		Credential.get().endpoints.idEndpoint, instance.instanceID)),
		deleteListener) {
	init {
		setRequestMethod("DELETE")
		// The auth header follows the same isHealthCard flag as the URL, so both target the same
		// service.
		setAuth(CredentialHelper.getNorrilinAuthHeader(Credential.get(), isHealthCard = instance.isHealthCard))
		setSuccessCodes(HttpURLConnection.HTTP_NO_CONTENT)
	}

	/**
	 * The response body is ignored; only the listener is notified.
	 */
	override fun onSuccess(responseCode: Int, responseText: String) {
		deleteListener.instanceDeleted()
	}
}
