package com.dalratix.idplus.model

/**
 * A date read from a barcode or an MRZ, as the digits found (month "01" to "12").
 */
data class DocumentDateBarcode(val year: String, val month: String, val day: String)
