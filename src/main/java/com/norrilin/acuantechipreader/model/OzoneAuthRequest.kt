/*
 * Holds the MRZ and SOD strings sent for document authentication.
 */
package com.norrilin.acuantechipreader.model

data class OzoneAuthRequest(val mrz: String, val sod: String)
