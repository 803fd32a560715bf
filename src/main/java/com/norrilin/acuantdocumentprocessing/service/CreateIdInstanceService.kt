/*
 * Creates an ID document instance. The init block picks a process mode from the credential's
 * processing mode. It then assembles a JSON request with the two sensitivities, an optional
 * country code, a device description and the subscription, and sets it as the payload. On success,
 * the quoted instance id in the response becomes a document instance passed to the listener.
 */
package com.norrilin.acuantdocumentprocessing.service

import android.os.Build
import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.type.ProcessingMode
import com.norrilin.acuantdocumentprocessing.model.NorrilinIdDocumentInstance
import com.norrilin.acuantdocumentprocessing.model.IdInstanceOptions
import com.norrilin.acuantdocumentprocessing.service.listener.CreateIdInstanceListener
import java.net.HttpURLConnection
import java.net.URL

/**
 * @suppress
 */
class CreateIdInstanceService(instanceOptions: IdInstanceOptions, private val listener: CreateIdInstanceListener) :
	NorrilinWebService(URL(String.format("%s/AssureIDService/Document/Instance", Credential.get().endpoints.idEndpoint)), listener) {
		init {
			val processingMode = Credential.get().secureAuthorizations.processingMode

			val manual = processingMode == ProcessingMode.Default || processingMode == ProcessingMode.DataCapture
			// In Default mode manual is always true, so processType stays 1; Authentication sets
			// 2, and DataCapture or any other mode keeps 1.
			var processType = 1

			if (processingMode == ProcessingMode.Default) {
				processType = if (!manual) 2 else 1
			} else if (processingMode == ProcessingMode.Authentication) {
				processType = 2
			}

			setSuccessCodes(HttpURLConnection.HTTP_CREATED)
			// The country fragment carries its own trailing comma, so when countryCode is null the
			// key is left out and the JSON stays well formed.
			var countryCode = ""
			if (instanceOptions.countryCode != null) {
				countryCode = "\"CountryCode\": \"${instanceOptions.countryCode}\","
			}
			// The sensitivity labels are written without quotes, so each label must already be a
			// valid JSON value.
			val data = "{" +
					"\"AuthenticationSensitivity\": ${instanceOptions.authenticationSensitivity.label}," +
					"\"TamperSensitivity\": ${instanceOptions.tamperSensitivity.label}," +
					countryCode +
					"\"ClassificationMode\": 0," +
					"\"Device\": {" +
					"\"HasContactlessChipReader\": false," +
					"\"HasMagneticStripeReader\": false," +
					"\"SerialNumber\": \"Android SDK 11.5.4\"," +
					"\"Type\": {" +
					"\"Manufacturer\": \"${Build.MANUFACTURER}\"," +
					"\"Model\": \"${Build.MODEL}\"," +
					"\"SensorType\": 3" +
					"}" +
					"}," +
					"\"ImageCroppingExpectedSize\": 0," +
					"\"ImageCroppingMode\": 0," +
					"\"ManualDocumentType\": null," +
					"\"ProcessMode\": $processType," +
					"\"SubscriptionId\": \"${Credential.get().subscription}\"" +
					"}"
			setPayload(data)
	}

	override fun onSuccess(responseCode: Int, responseText: String) {
		// As in the health-card service, the first and last characters of the body are stripped to
		// get the id.
		val instance = NorrilinIdDocumentInstance(responseText.substring(1, responseText.length - 1))
		listener.instanceCreated(instance)
	}
}
