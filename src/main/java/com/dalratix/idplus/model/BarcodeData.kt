package com.dalratix.idplus.model

/**
 * Holder data read from a licence's barcode.
 */
data class BarcodeData(
    var firstName: String? = null,
    var lastName: String? = null,
    var addressStreet: String? = null,
    var addressCity: String? = null,
    var addressState: String? = null,
    var addressCountry: String? = null,
    var addressZip: String? = null,
    var mrzLine1: String? = null,
    var birthDate: DocumentDateBarcode? = null,
    var expirationDate: DocumentDateBarcode? = null,
    var issueDate: DocumentDateBarcode? = null,
    var licenseNumber: String? = null
)
