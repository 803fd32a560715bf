/*
 * Uploads a barcode string to a document instance's data endpoint. The payload is set in init, but
 * doInBackground first trims the string. When nothing is left, it reports error -2 to the listener
 * and skips the request. Otherwise it defers to the base doInBackground, and a successful response
 * triggers barcodeUploaded.
 */
package com.norrilin.acuantdocumentprocessing.service

import com.norrilin.acuantcommon.background.NorrilinWebService
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantdocumentprocessing.model.NorrilinDocumentInstance
import com.norrilin.acuantdocumentprocessing.model.BarcodeData
import com.norrilin.acuantdocumentprocessing.service.listener.UploadBarcodeListener
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException

class UploadBarcodeStringService(instance: NorrilinDocumentInstance, private val barcodeData: BarcodeData, private val uploadBarcodeListener: UploadBarcodeListener) :
    NorrilinWebService(URL(String.format("%s/AssureIDService/Document/%s/Data?type=0", Credential.get().endpoints.idEndpoint, instance.instanceID)), uploadBarcodeListener) {
    init {
        setPayload(barcodeData.barcodeString, "image/jpeg")
        setSuccessCodes(HttpURLConnection.HTTP_CREATED)
    }

    @Throws(IOException::class, JSONException::class)
    override fun doInBackground() {
        val barcodeString = barcodeData.barcodeString
        // Trim leading and trailing characters up to and including space
        var startHead = 0
        // Two indices close in from both ends; any character at or below ' ' counts as blank,
        // which includes tab and newline.
        var endTail = barcodeString.length -1
        var leadingEdge = true
        // Example: "  AB\n" moves startHead to 2, then endTail from 4 to 3, leaving "AB"; for "
        // " startHead passes endTail and the loop ends still on the leading edge.
        while (startHead <= endTail) {
            val isBlank = if (leadingEdge) barcodeString[startHead] <= ' ' else barcodeString[endTail] <= ' '
            if (leadingEdge) {
                if (isBlank) startHead++ else leadingEdge = false
            } else {
                if (isBlank) endTail-- else break
            }
        }
        // An empty or all-blank string yields an empty range here, e.g. subSequence(3, 3) for
        // three spaces.
        val trimmedBarcode = barcodeString.subSequence(startHead, endTail+1)
        // Only this check uses the trimmed text; the request still sends the payload set in init.
        if ("" == trimmedBarcode.toString()) {
            uploadBarcodeListener.onError(NorrilinError(-2, "Blank barcode, skipped upload."))
            return
        }
        super.doInBackground()
    }

    override fun onSuccess(responseCode: Int, responseText: String) {
        uploadBarcodeListener.barcodeUploaded()
    }
}
