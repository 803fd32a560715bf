/*
 * Mutable holder for the files read from an electronic passport chip, with one nullable slot per
 * ICAO data group plus the SOD, COM, card access and card security files; each slot stays null
 * until something assigns it.
 */
package com.norrilin.acuantechipreader.model

import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.CardSecurityFile
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG3File
import org.jmrtd.lds.icao.DG4File
import org.jmrtd.lds.icao.DG5File
import org.jmrtd.lds.icao.DG6File
import org.jmrtd.lds.icao.DG7File

class InternalNfcData {
    internal var sodFile: SODFile? = null
    internal var dg1File: DG1File? = null //mrz
    internal var dg2File: DG2File? = null //face
    internal var dg3File: DG3File? = null //finger
    internal var dg4File: DG4File? = null //iris
    internal var dg5File: DG5File? = null // display image
    internal var dg6File: DG6File? = null // reserved RFU
    internal var dg7File: DG7File? = null //signature
    internal var dg11File: DG11File? = null //additionalpersonaldetails
    internal var dg12File: DG12File? = null //additionalDocumentDetails
    /**
     * DG14 carries the chip authentication security info defined in ICAO 9303.
     */
    internal var dg14File: DG14File? = null
    /**
     * DG15 holds the chip's active authentication public key.
     */
    internal var dg15File: DG15File? = null
    internal var comFile: COMFile? = null
    internal var cardAccessFile: CardAccessFile? = null
    internal var cardSecurityFile: CardSecurityFile? = null
    /**
     * Starts empty rather than null, so callers can append without a null check.
     */
    internal var decodedCOM: MutableList<Int> = ArrayList()
}
