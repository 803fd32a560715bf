/*
 * Wraps the barcode string that uploadBarcode passes to its service.
 */
package com.norrilin.acuantdocumentprocessing.model

class BarcodeData(val barcodeString: String)
