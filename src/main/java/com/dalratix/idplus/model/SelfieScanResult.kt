package com.dalratix.idplus.model

/**
 * The captured selfie as JPEG bytes.
 */
class SelfieScanResult(var imageData: ByteArray? = null)
