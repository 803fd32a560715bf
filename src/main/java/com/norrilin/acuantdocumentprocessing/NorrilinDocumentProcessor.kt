/*
 * Entry point for creating document instances. Each overload builds the creation service that
 * matches its options type, starts it with execute, and returns the service as a NorrilinAsync
 * handle. The listener goes to the service unchanged.
 */
package com.norrilin.acuantdocumentprocessing

import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantdocumentprocessing.model.HealthInsuranceInstanceOptions
import com.norrilin.acuantdocumentprocessing.model.IdInstanceOptions
import com.norrilin.acuantdocumentprocessing.service.CreateHealthInsuranceInstanceService
import com.norrilin.acuantdocumentprocessing.service.CreateIdInstanceService
import com.norrilin.acuantdocumentprocessing.service.listener.CreateHealthInsuranceInstanceListener
import com.norrilin.acuantdocumentprocessing.service.listener.CreateIdInstanceListener

object NorrilinDocumentProcessor {
    /**
     * JvmStatic lets Java callers call createInstance directly on the object, with no INSTANCE
     * reference.
     */
    @JvmStatic
    fun createInstance(options: IdInstanceOptions, listener: CreateIdInstanceListener): NorrilinAsync {
        val service = CreateIdInstanceService(options, listener)
        // The service is started before it is returned, so the caller always gets a handle whose
        // work is already running.
        service.execute()
        return service
    }

    @JvmStatic
    fun createInstance(options: HealthInsuranceInstanceOptions, listener: CreateHealthInsuranceInstanceListener): NorrilinAsync {
        val service = CreateHealthInsuranceInstanceService(options, listener)
        service.execute()
        return service
    }
}
