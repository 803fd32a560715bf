/*
 * Uploads one side's image bytes for a document instance to the AssureIDService image URL, then on
 * success records that side as uploaded on the shared instance and notifies the listener. init
 * reads those upload flags to pick PUT for a repeat upload of the same side, so each successful
 * upload changes how the next one for that side is sent.
 */
package com.norrilin.acuantdocumentprocessing.service

import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.type.CardSide
import com.norrilin.acuantdocumentprocessing.model.NorrilinDocumentInstance
import com.norrilin.acuantdocumentprocessing.model.EvaluatedImageData
import com.norrilin.acuantdocumentprocessing.service.listener.UploadImageListener
import java.net.HttpURLConnection
import java.net.URL

internal class UploadImageService(
    private val instance: NorrilinDocumentInstance,
    private val side: CardSide,
    imageData: EvaluatedImageData,
    private val uploadImageListener: UploadImageListener
) : NorrilinWebService(
    getUrl(instance, side), uploadImageListener
) {

    override fun onSuccess(responseCode: Int, responseText: String) {
        if (side == CardSide.Front)
            instance.hasFrontBeenUploaded = true
        else
            instance.hasBackBeenUploaded = true
        uploadImageListener.imageUploaded()
    }

    companion object {
        /**
         * Front maps to side=0 and any other side to side=1; for example, a back image for
         * instance ID abc gives .../Document/abc/Image?side=1&light=0.
         */
        private fun getUrl(instance: NorrilinDocumentInstance, side: CardSide) = URL(
            String.format(
                "%s/AssureIDService/Document/%s/Image?side=%s&light=0",
                Credential.get().endpoints.idEndpoint,
                instance.instanceID,
                if (side === CardSide.Front) 0 else 1
            )
        )
    }

    init {
        // A repeat upload of an already uploaded side switches to PUT; otherwise the base class's
        // request method stays unchanged.
        if ((side === CardSide.Front && instance.hasFrontBeenUploaded) ||
            (side === CardSide.Back && instance.hasBackBeenUploaded)
        ) {
            requestMethod = "PUT"
        }
        if (instance.isHealthCard) {
            val credential = Credential.get()
            setAuth(CredentialHelper.getNorrilinAuthHeader(credential, isHealthCard = true))
            setSuccessCodes(HttpURLConnection.HTTP_CREATED)
        } else {
            if (side === CardSide.Front)
                setSuccessCodes(listOf(HttpURLConnection.HTTP_CREATED, HttpURLConnection.HTTP_NO_CONTENT))
            else
                setSuccessCodes(HttpURLConnection.HTTP_CREATED)
        }
        setPayload(imageData.imageBytes)
    }
}
