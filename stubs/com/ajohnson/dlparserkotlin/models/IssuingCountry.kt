package com.ajohnson.dlparserkotlin.models

/**
 * STAND-IN for the parser's issuing country (see License): the countries whose licences carry an
 * AAMVA barcode, by their code in it.
 */
enum class IssuingCountry(val rawValue: String) {
    UNITED_STATES("USA"),
    CANADA("CAN")
}
