/*
 * Wraps the raw image bytes passed to the front and back uploads.
 */
package com.norrilin.acuantdocumentprocessing.model

class EvaluatedImageData(val imageBytes: ByteArray)
