/*
 * A mutable result built up during a scan; only type is fixed at construction. Every image and
 * data field starts null and captureType starts as an empty map, so readers check each one before
 * use.
 */
package com.dalratix.idplus.model

/**
 * What a document scan captured: the images (cropped and large originals), the data read from the
 * document and, per side, whether it was captured manually (1) or automatically (0).
 */
class ScanResult(val type: DocumentType) {
    enum class DocumentType {
        PASSPORT,
        LICENSE
    }

    var passportImage: ByteArray? = null
    var passportImageLarge: ByteArray? = null
    var mrzData: MrzData? = null

    var licenseFrontImage: ByteArray? = null
    var licenseFrontImageLarge: ByteArray? = null
    var licenseBackImage: ByteArray? = null
    var licenseBackImageLarge: ByteArray? = null
    var barcodeData: BarcodeData? = null
    var idmrzData: MrzData? = null

    /** Keyed by Constants.LIC_FRONT / LIC_BACK. */
    var captureType: MutableMap<String, Int>? = HashMap()
}
