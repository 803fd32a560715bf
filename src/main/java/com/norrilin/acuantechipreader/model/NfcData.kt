package com.norrilin.acuantechipreader.model

import android.graphics.Bitmap
import com.norrilin.acuantechipreader.utils.NorrilinDateParser
import java.io.Serializable
import java.util.Calendar
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.DG1File

class NfcData(dg1: DG1File) : Serializable {
    enum class AuthStatus {
        Success, Failure, Skipped
    }

    enum class OzoneResultStatus {
        SUCCESS, FAILED, UNKNOWN, NOT_PERFORMED
    }

    enum class ByteGroup {
        DG1, DG2, DG3, DG4, DG5, DG6, DG7, DG8, DG9, DG10, DG11, DG12, DG13, DG14, DG15, SOD, COM
    }

    /**
     * The field dateOfBirth is provided by DG1.
     * Date format: yyMMdd. For example: march 29 2018: "180329"
     */
    var dateOfBirth: String = dg1.mrzInfo.dateOfBirth

    /**
     * The field documentExpiryDate is provided by DG1.
     * Date format: yyMMdd. For example: march 29 2023: "230329"
     */
    var documentExpiryDate: String = dg1.mrzInfo.dateOfExpiry

    /**
     * The field documentCode is provided by DG1.
     * Document type. For example, “P<” identifies the document as a passport. “I<” identifies an identity card.
     */
    var documentCode: String = dg1.mrzInfo.documentCode.replace('<', ' ').trim()

    /**
     * The field issuingState is provided by DG1.
     * Code of the country that issued the document.
     */
    var issuingAuthority: String = dg1.mrzInfo.issuingState.replace('<', ' ').trim()

    /**
     * The field documentNumber is provided by DG1.
     * Document number.
     */
    var documentNumber: String = dg1.mrzInfo.documentNumber.replace('<', ' ').trim()

    /**
     * The field nationality is provided by DG1.
     * Nationality of the document holder (e.g. “DEU”).
     */
    var nationality: String = dg1.mrzInfo.nationality.replace('<', ' ').trim()

    /**
     * The field personalNumber is provided by DG1.
     * Personal number (the individual identification code).
     */
    var personalNumber: String = dg1.mrzInfo.personalNumber.replace('<', ' ').trim()

    /**
     * The field firstName is provided by DG1.
     */
    var firstName: String = dg1.mrzInfo.secondaryIdentifier.replace('<', ' ').trim()

    /**
     * The field lastName is provided by DG1.
     */
    var lastName: String = dg1.mrzInfo.primaryIdentifier.replace('<', ' ').trim()

    /**
     * First character of the raw document code, e.g. "P" for "PD". An empty code yields "?" rather
     * than throwing on substring.
     */
    var documentType: String = if (dg1.mrzInfo.documentCode.isNotEmpty())
        dg1.mrzInfo.documentCode.substring(0, 1) else "?"


    /**
     * Second character of the raw code, e.g. "D" for "PD". A code shorter than two characters
     * yields "<", the same filler the machine-readable zone uses.
     */
    var documentSubType: String = if (dg1.mrzInfo.documentCode.length >= 2)
        dg1.mrzInfo.documentCode.substring(1, 2) else "<"

    /**
     * Matches the raw, untrimmed document code, so only exact two-letter codes translate. A plain
     * passport code "P<" falls to Default, as does any code not listed.
     */
    var translatedDocumentType = when (dg1.mrzInfo.documentCode) {
        "PD" -> TranslatedDocumentType.DiplomaticPassport
        "PE" -> TranslatedDocumentType.EmergencyPassport
        "PL" -> TranslatedDocumentType.TravelDocument
        "PM" -> TranslatedDocumentType.MilitaryPassport
        "PO" -> TranslatedDocumentType.OfficialOrServicePassport
        "PP" -> TranslatedDocumentType.NationalPassport
        "PR" -> TranslatedDocumentType.RefugeePassport
        "PS" -> TranslatedDocumentType.StatelessPassport
        "PT" -> TranslatedDocumentType.AlienPassport
        else -> TranslatedDocumentType.Default
    }

    /**
     * Any value other than MALE or FEMALE, including null, becomes "?".
     */
    var gender: String = when (dg1.mrzInfo.gender) {
        Gender.MALE -> "M"
        Gender.FEMALE -> "F"
        else -> "?"
    }

    /**
     * Bitmaps are not serializable, so serialization leaves the images out; the DG2 and DG7 bytes
     * they come from stay.
     */
    @Transient var image: Bitmap? = null
    @Transient var signatureImage: Bitmap? = null

    /**
     * Every authentication status reads Skipped until something sets it after the chip session.
     */
    var BACStatus = AuthStatus.Skipped
    var PACEStatus = AuthStatus.Skipped
    var activeAuthenticationStatus = AuthStatus.Skipped
    var chipAuthenticationStatus = AuthStatus.Skipped

    var passportDataValid = false
    /**
     * These stay UNKNOWN until a signature check assigns a result.
     */
    var passportCountrySigned = OzoneResultStatus.UNKNOWN
    var passportSigned = OzoneResultStatus.UNKNOWN


    /**
     * Raw data-group bytes stay internal and are read from outside through getBytes. Each stays
     * null until assigned.
     */
    internal var dg1: ByteArray? = null
    internal var dg2: ByteArray? = null
    internal var dg3: ByteArray? = null
    internal var dg4: ByteArray? = null
    internal var dg5: ByteArray? = null
    internal var dg6: ByteArray? = null
    internal var dg7: ByteArray? = null
    internal var dg8: ByteArray? = null
    internal var dg9: ByteArray? = null
    internal var dg10: ByteArray? = null
    internal var dg11: ByteArray? = null
    internal var dg12: ByteArray? = null
    internal var dg13: ByteArray? = null
    internal var dg14: ByteArray? = null
    internal var dg15: ByteArray? = null
    internal var sod: ByteArray? = null
    internal var com: ByteArray? = null

    /**
     * Evaluated against the current clock on every call and never cached, so the result can change
     * between calls for the same document.
     */
    fun getAge() = NorrilinDateParser.getAge(Calendar.getInstance().time, NorrilinDateParser.parseDobDate(Calendar.getInstance().time, dateOfBirth))

    /**
     * Like getAge, this depends on the moment of the call rather than on the time the chip was
     * read.
     */
    fun isExpired() = NorrilinDateParser.isExpired(Calendar.getInstance().time, NorrilinDateParser.parseExpDate(Calendar.getInstance().time, documentExpiryDate))

    /**
     * Returns null both for a null group and for a group whose bytes were never stored.
     */
    fun getBytes(byteGroup: ByteGroup?): ByteArray? {
        return when (byteGroup) {
            ByteGroup.DG1 -> dg1
            ByteGroup.DG2 -> dg2
            ByteGroup.DG3 -> dg3
            ByteGroup.DG4 -> dg4
            ByteGroup.DG5 -> dg5
            ByteGroup.DG6 -> dg6
            ByteGroup.DG7 -> dg7
            ByteGroup.DG8 -> dg8
            ByteGroup.DG9 -> dg9
            ByteGroup.DG10 -> dg10
            ByteGroup.DG11 -> dg11
            ByteGroup.DG12 -> dg12
            ByteGroup.DG13 -> dg13
            ByteGroup.DG14 -> dg14
            ByteGroup.DG15 -> dg15
            ByteGroup.SOD -> sod
            ByteGroup.COM -> com
            else -> null
        }
    }

    /**
     * The output includes personal data such as name, birth date and document number.
     */
    override fun toString(): String {
        return cardDetailsString()
    }

    fun cardDetailsString(): String {
        var cardDetails = "dateOfBirth :$dateOfBirth\n"
        cardDetails += "dateOfExpiry :$documentExpiryDate\n"
        cardDetails += "documentCode :$documentCode\n"
        cardDetails += "issuingState :$issuingAuthority\n"
        cardDetails += "documentNumber :$documentNumber\n"
        cardDetails += "nationality :$nationality\n"
        cardDetails += "personalNumber :$personalNumber\n"
        cardDetails += "primaryIdentifier :$lastName\n"
        cardDetails += "secondaryIdentifier :$firstName\n"
        cardDetails += "documentType :$documentType\n"
        cardDetails += "documentSubType :$documentSubType\n"

        cardDetails += "gender :$gender\n"
        cardDetails += "passportDataValid :$passportDataValid\n"
        cardDetails += "passportSigned :$passportSigned\n"
        cardDetails += "passportCountrySigned :$passportCountrySigned"

        return cardDetails
    }

    enum class TranslatedDocumentType(private val displayName: String) {
        Default("Default"), NationalPassport("National Passport"),
        EmergencyPassport("Emergency Passport"),
        DiplomaticPassport("Diplomatic Passport"),
        OfficialOrServicePassport("Official/Service Passport"),
        RefugeePassport("Refugee Passport"),
        AlienPassport("Alien Passport"),
        StatelessPassport("Stateless Passport"),
        TravelDocument("Travel Document"),
        MilitaryPassport("Military Passport");

        fun displayName(): String {
            return displayName
        }

        /**
         * Overridden so interpolation shows the display text, e.g. "National Passport", instead of
         * the constant name.
         */
        override fun toString(): String {
            return displayName
        }
    }
}
