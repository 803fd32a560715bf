package com.dalratix.idplus.model

/**
 * Fields read from a machine-readable zone (the passport's two lines, or an ID card's three).
 */
data class MrzData(
    var documentType: String? = null,
    var issuingCountry: String? = null,
    var lastName: String? = null,
    var firstName: String? = null,
    var documentNumber: String? = null,
    var nationality: String? = null,
    var birthDate: DocumentDateBarcode? = null,
    var sex: String? = null,
    var expirationDate: DocumentDateBarcode? = null,
    var personalNumber: String? = null,
    var mrzLines: List<String>? = null
)
