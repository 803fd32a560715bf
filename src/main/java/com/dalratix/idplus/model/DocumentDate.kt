package com.dalratix.idplus.model

/**
 * A date printed on a document, as numbers (month 1 to 12).
 */
data class DocumentDate(val year: Int, val month: Int, val day: Int)
