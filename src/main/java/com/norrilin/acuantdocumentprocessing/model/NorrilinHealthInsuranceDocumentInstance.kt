/*
 * Health-insurance variant of a document instance. It can be built only inside the module, and its
 * isHealthCard is always true. getData starts a data service bound to this instance and returns it
 * as a handle.
 */
package com.norrilin.acuantdocumentprocessing.model

import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantdocumentprocessing.service.HealthInsuranceGetDataService
import com.norrilin.acuantdocumentprocessing.service.listener.GetHealthInsuranceDataListener
import java.net.MalformedURLException

class NorrilinHealthInsuranceDocumentInstance internal constructor(instanceID: String): NorrilinDocumentInstance(instanceID, true) {
    @Throws(MalformedURLException::class)
    fun getData(listener: GetHealthInsuranceDataListener): NorrilinAsync {
        val service = HealthInsuranceGetDataService(this, listener)
        service.execute()
        return service
    }
}
