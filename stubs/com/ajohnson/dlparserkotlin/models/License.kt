package com.ajohnson.dlparserkotlin.models

import java.util.Date

/**
 * STAND-IN for the licence-barcode parser's model (not served): the holder data parsed from a
 * licence's barcode, with the members the app reads.
 */
class License {
    var firstName: String? = null
    var lastName: String? = null
    var streetAddress: String? = null
    var city: String? = null
    var state: String? = null
    var country: IssuingCountry? = null
    var postalCode: String? = null
    var birthdate: Date? = null
    var expirationDate: Date? = null
    var issuedDate: Date? = null
    var licenseNumber: String? = null
}
