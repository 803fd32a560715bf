/*
 * Requests the classification of a document instance with a GET. It tells the listener whether the
 * document was classified and passes the parsed Classification either way.
 */
package com.norrilin.acuantdocumentprocessing.service

import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantdocumentprocessing.model.NorrilinDocumentInstance
import com.norrilin.acuantdocumentprocessing.resultmodel.Classification
import com.norrilin.acuantdocumentprocessing.service.listener.ClassificationListener
import java.net.URL
import org.json.JSONException
import com.norrilin.acuantcommon.model.Credential

class GetDocumentClassificationService(instance: NorrilinDocumentInstance, private val classificationListener: ClassificationListener) :
    NorrilinWebService(URL(String.format("%s/AssureIDService/Document/%s/Classification", Credential.get().endpoints.idEndpoint, instance.instanceID)), classificationListener) {

    init {
        setRequestMethod("GET")
    }

    override fun onSuccess(responseCode: Int, responseText: String) {
        try {
            val classification = Classification.initWithJsonString(responseText)
            // The flag comes from type.Class alone: 0 gives false, and any other value, e.g. 3,
            // gives true.
            if (classification.type.Class == 0) {
                classificationListener.documentClassified(false, classification)
            } else {
                classificationListener.documentClassified(true, classification)
            }
        } catch (e: JSONException) {
            // A parse failure becomes error -5 carrying the raw response, and documentClassified
            // is not called.
            classificationListener.onError(NorrilinError(-5, "Invalid Json response", responseText))
        }
    }
}
