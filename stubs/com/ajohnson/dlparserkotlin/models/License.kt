package com.ajohnson.dlparserkotlin.models

/**
 * STAND-IN for the licence-barcode parser's model (not served): the holder data parsed from a
 * licence's barcode, with the members the app reads.
 */
class License {
    var firstName: String? = null
}
