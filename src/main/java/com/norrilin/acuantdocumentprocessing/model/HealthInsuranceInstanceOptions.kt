package com.norrilin.acuantdocumentprocessing.model

/**
 * Options of a health insurance card instance. The service takes none; the type picks the
 * health-card overload of NorrilinDocumentProcessor.createInstance.
 */
class HealthInsuranceInstanceOptions
