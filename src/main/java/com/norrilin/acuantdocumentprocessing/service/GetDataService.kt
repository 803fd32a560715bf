/*
 * Fetches the processing result of an ID document instance with a GET to its document URL. It
 * parses the body into an IDResult for the listener.
 */
package com.norrilin.acuantdocumentprocessing.service

import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantdocumentprocessing.model.NorrilinDocumentInstance
import com.norrilin.acuantdocumentprocessing.resultmodel.IDResult
import com.norrilin.acuantdocumentprocessing.service.listener.GetIdDataListener
import java.net.URL
import org.json.JSONException

class GetDataService(instance: NorrilinDocumentInstance, private val getDataListener: GetIdDataListener) :
	NorrilinWebService(URL(String.format("%s/AssureIDService/Document/%s",
			Credential.get().endpoints.idEndpoint, instance.instanceID)),
		getDataListener) {
	init {
		setRequestMethod("GET")
	}

	override fun onSuccess(responseCode: Int, responseText: String) {
		try {
			val result = IDResult.initWithJsonString(responseText)
			getDataListener.processingResultReceived(result)
		} catch (e: JSONException) {
			getDataListener.onError(NorrilinError(-5, "Invalid Json response", responseText))
		}
	}
}
