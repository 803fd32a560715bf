/*
 * Base for a document instance identified by instanceID. Each upload or delete call builds a
 * service bound to this instance, starts it at once and returns it as a NorrilinAsync handle. The
 * listener is handed to that service.
 */
package com.norrilin.acuantdocumentprocessing.model

import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantcommon.type.CardSide
import com.norrilin.acuantdocumentprocessing.service.DeleteInstanceService
import com.norrilin.acuantdocumentprocessing.service.UploadImageService
import com.norrilin.acuantdocumentprocessing.service.listener.DeleteListener
import com.norrilin.acuantdocumentprocessing.service.listener.UploadImageListener

abstract class NorrilinDocumentInstance(val instanceID: String, val isHealthCard: Boolean) {
    /**
     * These flags start false and can be set only from within the module; no method in this class
     * changes them.
     */
    var hasFrontBeenUploaded = false
        internal set
    var hasBackBeenUploaded = false
        internal set

    fun uploadFrontImage(imageData: EvaluatedImageData, listener: UploadImageListener): NorrilinAsync {
        // The card side is the only argument that differs from uploadBackImage; the service gets
        // the whole instance, not just its ID.
        val service = UploadImageService(this, CardSide.Front, imageData, listener)
        service.execute()
        return service
    }

    fun uploadBackImage(imageData: EvaluatedImageData, listener: UploadImageListener): NorrilinAsync {
        val service = UploadImageService(this, CardSide.Back, imageData, listener)
        service.execute()
        return service
    }

        fun deleteInstance(listener: DeleteListener): NorrilinAsync {
        val service = DeleteInstanceService(this, listener)
        service.execute()
        return service
    }
}
