/*
 * Starts a health-card document instance. The constructor points the request at the document
 * instance path under the configured ID endpoint and sets health-card authorization. It also
 * builds a fixed JSON device payload. onSuccess turns the response into a health-insurance
 * document instance and hands it to the listener. Credential.get() is read while the object is
 * constructed, so credentials must be in place before then.
 */
package com.norrilin.acuantdocumentprocessing.service

import android.os.Build
import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantdocumentprocessing.model.NorrilinHealthInsuranceDocumentInstance
import com.norrilin.acuantdocumentprocessing.model.HealthInsuranceInstanceOptions
import com.norrilin.acuantdocumentprocessing.service.listener.CreateHealthInsuranceInstanceListener
import java.net.HttpURLConnection
import java.net.URL

class CreateHealthInsuranceInstanceService(instanceOptions: HealthInsuranceInstanceOptions, private val listener: CreateHealthInsuranceInstanceListener) :
	NorrilinWebService(URL(String.format("%s/AssureIDService/Document/Instance", Credential.get().endpoints.idEndpoint)),
		listener) {
	init {
		setAuth(CredentialHelper.getNorrilinAuthHeader(Credential.get(), isHealthCard = true))
		setSuccessCodes(HttpURLConnection.HTTP_CREATED)
		// The JSON is assembled by hand; only the manufacturer and model strings vary between
		// devices, and every other field is a fixed literal.
		val data = "{\"Device\": {" +
				"\"HasContactlessChipReader\": false," +
				"\"HasMagneticStripeReader\": false," +
				"\"SerialNumber\": \"Android SDK 11.5.4\"," +
				"\"Type\": {" +
				"\"Manufacturer\": \"" + Build.MANUFACTURER + "\"," +
				"\"Model\": \"" + Build.MODEL + "\"," +
				"\"SensorType\": 3" +
				"}" +
				"}," +
				"\"ImageCroppingExpectedSize\": 1," +
				"\"ImageCroppingMode\": 0," +
				"\"ProcessMode\": 1" +
				"}"
		setPayload(data)
	}

	override fun onSuccess(responseCode: Int, responseText: String) {
		// The body is treated as a quoted string: dropping the first and last character turns
		// "abc" into abc, and a body shorter than two characters makes substring throw.
		val instance = NorrilinHealthInsuranceDocumentInstance(responseText.substring(1, responseText.length - 1))
		listener.instanceCreated(instance)
	}
}
