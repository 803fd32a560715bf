/*
 * ID-card variant of a document instance. It can be constructed only inside the module, and its
 * isHealthCard is always false. On top of the inherited image uploads and delete, it adds barcode
 * upload, classification and data retrieval. Each of these starts its service immediately and
 * returns it as a NorrilinAsync handle, with the listener handed to that service.
 */
package com.norrilin.acuantdocumentprocessing.model

import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantdocumentprocessing.service.GetDataService
import com.norrilin.acuantdocumentprocessing.service.GetDocumentClassificationService
import com.norrilin.acuantdocumentprocessing.service.UploadBarcodeStringService
import com.norrilin.acuantdocumentprocessing.service.listener.ClassificationListener
import com.norrilin.acuantdocumentprocessing.service.listener.GetIdDataListener
import com.norrilin.acuantdocumentprocessing.service.listener.UploadBarcodeListener
import java.net.MalformedURLException

class NorrilinIdDocumentInstance internal constructor(instanceID: String) : NorrilinDocumentInstance(instanceID, false) {
    fun uploadBarcode(barcodeData: BarcodeData, listener: UploadBarcodeListener): NorrilinAsync {
        val service = UploadBarcodeStringService(this, barcodeData, listener)
        service.execute()
        return service
    }

    /**
     * Of the three methods here, only getClassification declares MalformedURLException. Java
     * callers must catch it for this call but not for uploadBarcode or getData.
     */
    @Throws(MalformedURLException::class)
    fun getClassification(listener: ClassificationListener): NorrilinAsync {
        val service = GetDocumentClassificationService(this, listener)
        service.execute()
        return service
    }

    fun getData(listener: GetIdDataListener): NorrilinAsync {
        val service = GetDataService(this, listener)
        service.execute()
        return service
    }
}
