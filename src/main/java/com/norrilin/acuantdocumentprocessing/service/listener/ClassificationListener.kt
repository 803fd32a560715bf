/*
 * Callback contract for a document classification request, delivering a classified flag together
 * with the Classification result.
 */
package com.norrilin.acuantdocumentprocessing.service.listener

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantdocumentprocessing.resultmodel.Classification

interface ClassificationListener : NorrilinListener {
    fun documentClassified(classified: Boolean, classification: Classification)
}
