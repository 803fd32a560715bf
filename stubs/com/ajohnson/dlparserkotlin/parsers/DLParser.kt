package com.ajohnson.dlparserkotlin.parsers

import com.ajohnson.dlparserkotlin.models.IssuingCountry
import com.ajohnson.dlparserkotlin.models.License
import standin.AamvaText
import java.time.ZoneId
import java.util.Date

/**
 * STAND-IN for the licence-barcode parser (not served): the AAMVA text of a licence barcode, read
 * by the document service stand-in's reader (standin.AamvaText), as a License. Text that is not
 * AAMVA gives an empty License.
 */
class DLParser(private val data: String) {

    fun parse(): License {
        val license = License()
        val aamva = AamvaText.parse(data) ?: return license
        license.firstName = aamva.get("DAC", "DCT")
        license.lastName = aamva.get("DCS", "DAB")
        license.streetAddress = aamva.get("DAG")
        license.city = aamva.get("DAI")
        license.state = aamva.get("DAJ")
        license.country = IssuingCountry.values().firstOrNull { it.rawValue == aamva.get("DCG") }
        license.postalCode = aamva.get("DAK")
        license.birthdate = date(aamva, "DBB")
        license.expirationDate = date(aamva, "DBA")
        license.issuedDate = date(aamva, "DBD")
        license.licenseNumber = aamva.get("DAQ")
        return license
    }

    private fun date(aamva: AamvaText, id: String): Date? =
        aamva.date(id)?.let { Date.from(it.atStartOfDay(ZoneId.systemDefault()).toInstant()) }
}
