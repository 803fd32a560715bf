/*
 * Reads an ICAO electronic travel document chip over NFC on a background thread and reports the
 * result to an NfcTagReadingListener on the UI thread. doInBackground drives the whole session. It
 * opens a jmrtd PassportService on the tag's IsoDep channel and tries PACE, then falls back to BAC
 * with a key built from document number, birth date and expiry date. It then reads EF.COM, EF.SOD
 * and each data group COM lists through readDgFile. Raw bytes go into NfcData and parsed jmrtd
 * files into InternalNfcData, and the image, chip authentication, active authentication, hash and
 * Ozone steps read back from both, so they must run after readFiles.
 */
package com.norrilin.acuantechipreader.echipreader

import android.app.Activity
import android.graphics.Bitmap
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Base64
import android.util.Log
import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantechipreader.NorrilinEchipReader
import com.norrilin.acuantechipreader.R
import com.norrilin.acuantechipreader.model.InternalNfcData
import com.norrilin.acuantechipreader.model.NfcData
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.model.OzoneAuthResult
import com.norrilin.acuantechipreader.service.OzoneAuthenticateServiceListener
import com.norrilin.acuantechipreader.utils.NorrilinByteToBitmapParser
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.ArrayList
import java.util.Arrays
import javax.crypto.Cipher
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequenceGenerator
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.Util
import org.jmrtd.lds.ActiveAuthenticationInfo
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.CardSecurityFile
import org.jmrtd.lds.ChipAuthenticationInfo
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.PACEInfo
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.SecurityInfo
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
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

/**
 * Each instance reads one tag through doInBackground; the same listener is handed to NorrilinAsync
 * and used for every status, success and error callback below.
 */
class NdefReaderTask(
    activity: Activity,
    private val documentNumber: String,
    private val dateOfBirth: String,
    private val dateOfExpiry: String,
    private val performOzoneAuth: Boolean,
    private val tag: Tag?,
    private val listener: NfcTagReadingListener
) : NorrilinAsync(listener) {
    /**
     * Holding the activity weakly lets it be collected during a long read; every callback checks
     * get() and silently drops the message, result or error when the activity is gone.
     */
    private val contextActivity: WeakReference<Activity> = WeakReference(activity)
    /**
     * Assigned at the start of doInBackground and shared by the PACE and BAC attempts, so neither
     * may run before that assignment.
     */
    private lateinit var bacKey: BACKey

    /**
     * Copies the Ozone country-signed and document-signed outcomes onto cardDetails on the calling
     * thread, then hands the record to tagReadSucceeded on the UI thread.
     */
    private fun callListenerAfterSuccess(cardDetails: NfcData, result: OzoneAuthResult) {
        val ctx = contextActivity.get()
        cardDetails.passportCountrySigned = result.isCountrySigned
        cardDetails.passportSigned = result.isDocumentSigned

        ctx?.runOnUiThread {
            listener.tagReadSucceeded(cardDetails)
        }
    }

    /**
     * Wraps the message in a NorrilinError with code -3001. A null message, e.g. from an exception
     * without a localized message, is replaced by a fixed connection-or-key text.
     */
    private fun callListenerAfterFailure(msg: String?) {
        val ctx = contextActivity.get()
        ctx?.runOnUiThread {
            val error = NorrilinError(
                -3001,
                msg ?: "Error reading eChip. Connection lost to passport or incorrect key."
            )
            listener.onError(error)
        }
    }

    /**
     * Passes an error from the Ozone service unchanged to the listener on the UI thread.
     */
    private fun callListenerAfterFailure(error: NorrilinError) {
        val ctx = contextActivity.get()
        ctx?.runOnUiThread {
            listener.onError(error)
        }
    }

    /**
     * Status strings come from the weakly held activity's resources, so a collected activity
     * yields null here and the update is dropped before any thread hop.
     */
    private fun callListenerWithUpdate(msg: String?) {
        if (msg == null) return
        val ctx = contextActivity.get()
        ctx?.runOnUiThread {
            listener.tagReadStatus(msg)
        }
    }

    /**
     * Runs the read in a fixed order: channel setup, PACE, BAC if needed, DG1, EF.CardSecurity,
     * EF.COM, then SOD and the listed groups, image decoding, chip authentication, active
     * authentication, hash check, and finally the Ozone step or a direct success. Any exception
     * not caught by an inner step reaches the outer catch and is reported as one failure; the
     * finally block closes the DG1 stream and the passport service on every path.
     */
    override fun doInBackground() {
        var ins: InputStream? = null
        var ps: PassportService? = null
        try {
            Thread.currentThread().priority = Thread.MAX_PRIORITY

            this.bacKey = BACKey(documentNumber, dateOfBirth, dateOfExpiry)
            // A tag without IsoDep cannot carry the APDU exchange this reader needs; the branch
            // below reports the tag's technology names and returns before any service is opened.
            val isoDep = IsoDep.get(tag)
            if (isoDep == null) {
                val techs = tag?.techList
                var techStr = StringBuilder()
                // Example: a tech list of android.nfc.tech.NfcA and android.nfc.tech.Ndef builds
                // "android.nfc.tech.NfcA android.nfc.tech.Ndef " and is trimmed to drop the
                // trailing space before it goes inside the parentheses.
                if (techs != null && techs.isNotEmpty()) {
                    for (tech in techs) {
                        techStr.append(tech).append(" ")
                    }
                    techStr = StringBuilder(techStr.toString().trim { it <= ' ' })
                }
                // A null or empty tech list gives the message without parentheses.
                if (techStr.isEmpty())
                    callListenerAfterFailure("The e-Chip is not supported")
                else
                    callListenerAfterFailure("The e-Chip ($techStr) is not supported")
                return
            }
            // The IsoDep timeout is in milliseconds, so each exchange may wait up to three seconds
            // before failing.
            isoDep.timeout = 3000
            val cs = CardService.getInstance(isoDep)
            // The service uses the extended transceive length and the default block size; open
            // must succeed before any file or authentication command below.
            ps = PassportService(cs, PassportService.EXTENDED_MAX_TRANCEIVE_LENGTH, PassportService.DEFAULT_MAX_BLOCKSIZE, true, false)
            ps.open()

            // Collects the parsed jmrtd files and the data group numbers decoded from COM, and is
            // passed to every later helper that needs them.
            val internalNfcData = InternalNfcData()
            var paceStatus = NfcData.AuthStatus.Skipped
            var bacStatus = NfcData.AuthStatus.Skipped
            // PACE is optional: any exception from reading EF.CardAccess or from doPACE is only
            // printed, and the read goes on with paceStatus Skipped.
            try {
                callListenerWithUpdate(contextActivity.get()?.getString(R.string.reading_card_access))

                val cardAccessFile = CardAccessFile(ps.getInputStream(PassportService.EF_CARD_ACCESS, PassportService.DEFAULT_MAX_BLOCKSIZE))
                internalNfcData.cardAccessFile = cardAccessFile

                // find PACE
                val securityInfoCollection = cardAccessFile.securityInfos
                val paceInfos = getPACEInfos(securityInfoCollection)
                // A card access file without PACEInfo leaves paceStatus Skipped without any PACE
                // attempt.
                if (paceInfos.isNotEmpty()) {
                    callListenerWithUpdate(contextActivity.get()?.getString(R.string.performing_pace))
                    // Only the first PACEInfo is tried. Its parameter id is turned into a
                    // parameter spec, and the same BAC key serves as the PACE secret.
                    val paceInfo = paceInfos[0]
                    ps.doPACE(
                        bacKey,
                        paceInfo.objectIdentifier,
                        PACEInfo.toParameterSpec(paceInfo.parameterId),
                        null
                    )
                    paceStatus = NfcData.AuthStatus.Success
                }

            } catch (e: Exception) {
                e.printStackTrace()
                paceStatus = NfcData.AuthStatus.Skipped // PACE failed, falling back to BAC
            }

            // Selects the application, passing whether PACE succeeded.
            ps.sendSelectApplet(paceStatus == NfcData.AuthStatus.Success)
            try {
                // Reading one byte of EF.COM is a probe: if it succeeds the channel is already
                // usable and BAC is skipped, while any exception runs BAC. An exception from doBAC
                // itself is not caught here and fails the whole read.
                ps.getInputStream(PassportService.EF_COM, PassportService.DEFAULT_MAX_BLOCKSIZE).read() // Check if BAC is required
            } catch (e: Exception) {
                // bacStatus is set before doBAC runs; if doBAC throws, control jumps to the outer
                // catch and no NfcData carrying this status is delivered.
                bacStatus = NfcData.AuthStatus.Success
                // PACE that reported success but still left EF.COM unreadable is downgraded to
                // Failure; a skipped PACE stays Skipped.
                if (paceStatus != NfcData.AuthStatus.Skipped) {
                    paceStatus = NfcData.AuthStatus.Failure
                }
                callListenerWithUpdate(contextActivity.get()?.getString(R.string.performing_bac))
                ps.doBAC(bacKey)
            }

            // Kept in ins so the finally block can close it.
            ins = ps.getInputStream(PassportService.EF_DG1, PassportService.DEFAULT_MAX_BLOCKSIZE)
            callListenerWithUpdate(
                contextActivity.
                get()?.
                resources?.
                getQuantityString(R.plurals.reading_data_group, 1, 1)
            )
            // DG1 is parsed first so NfcData can be built from the MRZ before anything else is
            // read; a read or cast error here fails the whole task.
            val dg1File = LDSFileUtil.getLDSFile(PassportService.EF_DG1, ins) as DG1File
            val cardDetails = NfcData(dg1File)
            // EF.CardSecurity is optional and any failure reading it is ignored, leaving
            // cardSecurityFile unset.
            try {
                internalNfcData.cardSecurityFile = CardSecurityFile(
                    ps.getInputStream(
                        PassportService.EF_CARD_SECURITY,
                        PassportService.DEFAULT_MAX_BLOCKSIZE
                    )
                )
            } catch (_: Exception) { }

            cardDetails.BACStatus = bacStatus
            cardDetails.PACEStatus = paceStatus
            internalNfcData.dg1File = dg1File
            // readDgFile fills both cardDetails.com and internalNfcData.comFile; if the chip
            // refuses the file, comFile stays null and readFiles below throws.
            readDgFile(ps, cardDetails, internalNfcData, PassportService.EF_COM)
            val comFile = internalNfcData.comFile
            if (comFile != null) {
                val tagList = comFile.tagList
                // Each COM tag is mapped to its data group number, e.g. the DG2 tag becomes 2;
                // these numbers decide which groups readFiles fetches and whether the images below
                // are decoded.
                for (tag in tagList) {
                    val dg = LDSFileUtil.lookupDataGroupNumberByTag(tag)
                    internalNfcData.decodedCOM.add(dg)
                }
            }

            readFiles(ps, cardDetails, internalNfcData)

            // The face image is decoded only when COM lists DG2; if DG2 was listed but could not
            // be read, dg2File is null and the image stays null.
            cardDetails.image = if (
                internalNfcData.decodedCOM.contains(2)
            ) {
                callListenerWithUpdate(
                    contextActivity.get()?.getString(R.string.decoding_face_image)
                )
                faceImage(internalNfcData.dg2File)
            } else null

            // The same rule applies to DG7: an unread DG7 file gives a null signature image.
            cardDetails.signatureImage = if (internalNfcData.decodedCOM.contains(7)) { // Signature image.
                callListenerWithUpdate(contextActivity.get()?.getString(R.string.decoding_signature))
                signatureImage(internalNfcData.dg7File)
            } else null

            callListenerWithUpdate(contextActivity.get()?.getString(R.string.performing_chip_auth))
            // Chip authentication needs the DG14 file read by readFiles; an exception not handled
            // inside chipAuthentication is recorded as Failure instead of ending the read.
            try {
                cardDetails.chipAuthenticationStatus = chipAuthentication(ps, internalNfcData)
            } catch (e: Exception) {
                e.printStackTrace()
                cardDetails.chipAuthenticationStatus = NfcData.AuthStatus.Failure
            }

            callListenerWithUpdate(contextActivity.get()?.getString(R.string.performing_active_auth))
            // Active authentication needs DG15; runtime exceptions that escape
            // activeAuthentication are recorded as Failure here.
            try {
                cardDetails.activeAuthenticationStatus = activeAuthentication(ps, internalNfcData)
            } catch (e: Exception) {
                e.printStackTrace()
                cardDetails.activeAuthenticationStatus = NfcData.AuthStatus.Failure
            }

            callListenerWithUpdate(contextActivity.get()?.getString(R.string.checking_dg_hashes))
            try {
                // Compares the SOD hashes with the raw bytes stored in cardDetails; any exception
                // counts as invalid data.
                cardDetails.passportDataValid = checkHashes(cardDetails, internalNfcData)
            } catch (e: Exception) {
                e.printStackTrace()
                cardDetails.passportDataValid = false
            }

            // Built before the performOzoneAuth check, so an error building it fails the read
            // through the outer catch even when Ozone is off. It needs the DG1 file and the SOD
            // bytes that readFiles stored.
            val ozoneAuthRequest = OzoneAuthRequest(getMrzCharacters(internalNfcData), getSODFile(cardDetails))
            if (performOzoneAuth) {
                callListenerWithUpdate(contextActivity.get()?.getString(R.string.performing_ozone))
                // The callbacks use only cardDetails and the listener, not the passport service,
                // which the finally block closes when this method returns.
                NorrilinEchipReader.authenticate(ozoneAuthRequest, object :
                    OzoneAuthenticateServiceListener {
                    override fun onSuccess(result: OzoneAuthResult) {
                        callListenerAfterSuccess(cardDetails, result)
                    }

                    override fun onError(error: NorrilinError) {
                        callListenerAfterFailure(error)
                    }

                })
            } else {
                // Without Ozone, both signed flags are set to NOT_PERFORMED and success is
                // reported at once.
                callListenerAfterSuccess(cardDetails, OzoneAuthResult(NfcData.OzoneResultStatus.NOT_PERFORMED, NfcData.OzoneResultStatus.NOT_PERFORMED))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The exception's localized message becomes the error text; a null message falls back
            // to the default text in callListenerAfterFailure.
            callListenerAfterFailure(e.localizedMessage)
        } finally {
            // Runs on every path, including the early return for a tag without IsoDep, where both
            // references are still null.
            try {
                ins?.close()
                ps?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Encodes the raw EF.SOD bytes as Base64 on one line with no line breaks; relies on readDgFile
     * having stored cardDetails.sod.
     */
    private fun getSODFile(cardDetails: NfcData): String {
        return String(Base64.encode(cardDetails.sod, Base64.NO_WRAP))
    }

    @Throws(Exception::class)
    private fun getMrzCharacters(internalNfcData: InternalNfcData): String {
        val dg1File = internalNfcData.dg1File ?: throw Exception()
        val documentCode: String = dg1File.mrzInfo.documentCode
        return if (documentCode.length > 1) {
            documentCode + dg1File.mrzInfo.issuingState
        } else {
            documentCode + "<" + dg1File.mrzInfo.issuingState
        }
    }

    /**
     * Returns true only if every SOD hash whose group has stored bytes matches the digest of those
     * bytes. Groups with null bytes, including keys outside 1 to 15 and groups the chip refused,
     * are skipped and count as matched. A missing SOD, a missing hash map, a null or unknown
     * digest algorithm, or any length or byte mismatch returns false at once.
     */
    private fun checkHashes(
        cardDetails: NfcData,
        internalNfcData: InternalNfcData
    ): Boolean {
        val sodFile = internalNfcData.sodFile ?: return false
        val dataGroupHashes = sodFile.dataGroupHashes ?: return false
        val keySet = dataGroupHashes.keys
        for (key in keySet) {
            val value = dataGroupHashes[key]
            try {
                // A fresh MessageDigest is created for each group from the algorithm named in the
                // SOD, so no digest state carries over between groups.
                val messageDigest =
                    MessageDigest.getInstance(sodFile.digestAlgorithm ?: return false)
                var dgByte: ByteArray? = null
                when (key) {
                    1 -> dgByte = cardDetails.dg1
                    2 -> dgByte = cardDetails.dg2
                    3 -> dgByte = cardDetails.dg3
                    4 -> dgByte = cardDetails.dg4
                    5 -> dgByte = cardDetails.dg5
                    6 -> dgByte = cardDetails.dg6
                    7 -> dgByte = cardDetails.dg7
                    8 -> dgByte = cardDetails.dg8
                    9 -> dgByte = cardDetails.dg9
                    10 -> dgByte = cardDetails.dg10
                    11 -> dgByte = cardDetails.dg11
                    12 -> dgByte = cardDetails.dg12
                    13 -> dgByte = cardDetails.dg13
                    14 -> dgByte = cardDetails.dg14
                    15 -> dgByte = cardDetails.dg15
                }
                var dgDigest: ByteArray? = null
                if (dgByte != null) {
                    dgDigest = messageDigest.digest(dgByte)
                }
                if (dgDigest != null && dgDigest.isNotEmpty()) {
                    // A stored hash of another length, e.g. 20 bytes against a 32-byte SHA-256
                    // digest, fails without any byte comparison.
                    if (value == null || dgDigest.size != value.size) {
                        Log.d(
                            TAG,
                            "Hash did not match for key $key    value :" + Arrays.toString(value) + "    length=" + (value?.size
                                ?: 0)
                        )
                        return false
                    } else {
                        // The first differing byte logs both arrays and returns false.
                        for (i in dgDigest.indices) {
                            if (dgDigest[i] != value[i]) {
                                Log.d(
                                    TAG,
                                    "i=$i    dgDigest=" + dgDigest[i] + "        value=" + value[i] + "   Hash did not match for key " + key + "    value :" + Arrays.toString(
                                        value
                                    ) + "    length=" + value.size + "   dgDigest=" + Arrays.toString(
                                        dgDigest
                                    )
                                )
                                return false
                            }
                        }

                    }
                }
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                return false
            }

            // Also logged for groups that were skipped because their bytes were null.
            Log.d(TAG, "Hash matched for key $key")
        }
        return true
    }

    /**
     * EF.SOD is read first, regardless of COM; a null comFile then aborts with a bare Exception
     * that doInBackground reports as a failure. Groups are read in the order COM lists them, and
     * if COM lists DG1 it is read again, replacing the earlier DG1 bytes and file.
     */
    private fun readFiles(ps: PassportService, cardDetails: NfcData, internalNfcData: InternalNfcData) {
        readDgFile(ps, cardDetails, internalNfcData, PassportService.EF_SOD)
        if (internalNfcData.comFile == null) throw Exception()
        for (i in internalNfcData.decodedCOM) {
            val dgNumber = i.toInt()
            val fid = LDSFileUtil.lookupFIDByDataGroupNumber(dgNumber)
            Log.d(TAG, "Reading DG$dgNumber")
            readDgFile(ps, cardDetails, internalNfcData, fid)
        }
    }

    /**
     * Reads one elementary file twice. The first stream is drained into raw bytes on cardDetails,
     * and a second stream is parsed by LDSFileUtil into the matching InternalNfcData field,
     * because readFile has consumed the first. DG8, DG9, DG10 and DG13 are kept as raw bytes only,
     * and a file id the when does not handle opens a stream and does nothing. A
     * CardServiceException, e.g. a file the chip refuses, is printed and swallowed so the
     * remaining groups can still be read.
     */
    @Throws(IOException::class)
    private fun readDgFile(ps: PassportService, cardDetails: NfcData, internalNfcData: InternalNfcData, fid: Short) {
        var inputStream: InputStream? = null
        try {
            inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
            when (fid) {
                PassportService.EF_COM -> {
                    callListenerWithUpdate(contextActivity.get()?.getString(R.string.reading_com))
                    val bytes = readFile(inputStream)
                    cardDetails.com = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.comFile = LDSFileUtil.getLDSFile(fid, inputStream) as COMFile
                }

                PassportService.EF_DG1 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 1, 1)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg1 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg1File = LDSFileUtil.getLDSFile(fid, inputStream) as DG1File
                }

                PassportService.EF_DG2 -> {
                    callListenerWithUpdate(contextActivity.get()?.getString(R.string.reading_face_image))
                    val bytes = readFile(inputStream)
                    cardDetails.dg2 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg2File = LDSFileUtil.getLDSFile(fid, inputStream) as DG2File
                }

                PassportService.EF_DG3 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 3, 3)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg3 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg3File = LDSFileUtil.getLDSFile(fid, inputStream) as DG3File
                }

                PassportService.EF_DG4 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 4, 4)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg4 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg4File = LDSFileUtil.getLDSFile(fid, inputStream) as DG4File
                }

                PassportService.EF_DG5 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 5, 5)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg5 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg5File = LDSFileUtil.getLDSFile(fid, inputStream) as DG5File
                }

                PassportService.EF_DG6 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 6, 6)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg6 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg6File = LDSFileUtil.getLDSFile(fid, inputStream) as DG6File
                }

                PassportService.EF_DG7 -> {
                    callListenerWithUpdate(contextActivity.get()?.getString(R.string.reading_signature))
                    val bytes = readFile(inputStream)
                    cardDetails.dg7 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg7File = LDSFileUtil.getLDSFile(fid, inputStream) as DG7File
                }

                PassportService.EF_DG8 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 8, 8)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg8 = bytes
                }

                PassportService.EF_DG9 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 9, 9)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg9 = bytes
                }

                PassportService.EF_DG10 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 10, 10)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg10 = bytes
                }

                PassportService.EF_DG11 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 11, 11)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg11 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg11File = LDSFileUtil.getLDSFile(fid, inputStream) as DG11File
                }

                PassportService.EF_DG12 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 12, 12)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg12 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg12File = LDSFileUtil.getLDSFile(fid, inputStream) as DG12File
                }

                PassportService.EF_DG13 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 13, 13)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg13 = bytes
                }

                PassportService.EF_DG14 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 14, 14)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg14 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg14File = LDSFileUtil.getLDSFile(fid, inputStream) as DG14File
                }

                PassportService.EF_DG15 -> {
                    callListenerWithUpdate(
                        contextActivity.
                        get()?.
                        resources?.
                        getQuantityString(R.plurals.reading_data_group, 15, 15)
                    )
                    val bytes = readFile(inputStream)
                    cardDetails.dg15 = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.dg15File = LDSFileUtil.getLDSFile(fid, inputStream) as DG15File
                }

                PassportService.EF_SOD -> {
                    callListenerWithUpdate(contextActivity.get()?.getString(R.string.reading_sod))
                    val bytes = readFile(inputStream)
                    cardDetails.sod = bytes
                    inputStream = ps.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE)
                    internalNfcData.sodFile = LDSFileUtil.getLDSFile(fid, inputStream) as SODFile
                }
            }
        } catch (e: CardServiceException) {
            e.printStackTrace()
        }
        catch (ioe: IOException) {
            // I/O errors propagate to the caller, which in doInBackground ends the whole read.
            throw ioe
        } catch (e: Exception) {
            // Other exceptions, such as a ClassCastException from a parsed file of unexpected
            // type, are logged and rethrown to doInBackground.
            Log.e(TAG, "Please report the following exception:")
            throw e
        } finally {
            // Closes whichever stream inputStream holds at that point.
            try {
                inputStream?.close()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
        }
    }

    /**
     * Drains the stream in chunks of up to 1024 bytes until read returns -1; e.g. a 2500-byte file
     * arrives as 1024, 1024 and 452 bytes. An empty stream gives an empty array.
     */
    private fun readFile(fis: InputStream): ByteArray {
        val baos = ByteArrayOutputStream()
        var bytesRead = 0
        val buffer = ByteArray(1024)
        bytesRead = fis.read(buffer, 0, buffer.size)
        while (bytesRead != -1) {
            baos.write(buffer, 0, bytesRead)
            bytesRead = fis.read(buffer, 0, buffer.size)
        }
        baos.flush()
        return baos.toByteArray()
    }

    /**
     * Decodes every face image in DG2 into a Bitmap and returns the last one decoded; a DG2
     * without images yields null. Each image is read with readFully into a buffer of its declared
     * length, so a shorter stream throws EOFException. As an IOException it is rethrown and fails
     * the read in doInBackground, while card errors and other exceptions return null.
     */
    private fun faceImage(dg2file: DG2File?): Bitmap? {
        if (dg2file == null) return null
        var bitmap: Bitmap? = null
        try {
            val faceInfos: List<FaceInfo> = dg2file.faceInfos
            for (faceInfo in faceInfos) {
                val allFaceImageInfos: List<FaceImageInfo> = faceInfo.faceImageInfos
                for (faceImageInfo in allFaceImageInfos) {
                    val imageLength: Int = faceImageInfo.getImageLength()
                    val dataInputStream = DataInputStream(faceImageInfo.imageInputStream)
                    val buffer = ByteArray(imageLength)
                    dataInputStream.readFully(buffer, 0, imageLength)
                    bitmap = NorrilinByteToBitmapParser.parse(buffer)
                }
            }
        } catch (ce: CardServiceException) {
            ce.printStackTrace()
            return null
        } catch (ioe: IOException) {
            throw ioe
        } catch (e: Exception) {
            Log.e(TAG, "Please report the following exception:")
            e.printStackTrace()
            return null
        }
        return bitmap
    }

    /**
     * Walks the DG7 signature images the same way, and the last decoded image wins. Only
     * CardServiceException becomes null, so I/O or parser exceptions reach doInBackground's outer
     * catch.
     */
    private fun signatureImage(dg7File: DG7File?): Bitmap? {
        if (dg7File == null) return null
        var bitmap: Bitmap? = null
        try {
            val images = dg7File.images
            for (image in images) {
                val imageLength: Int = image.getImageLength()
                val dataInputStream = DataInputStream(image.imageInputStream)
                val buffer = ByteArray(imageLength)
                dataInputStream.readFully(buffer, 0, imageLength)
                bitmap = NorrilinByteToBitmapParser.parse(buffer)
            }
        } catch (ce: CardServiceException) {
            ce.printStackTrace()
            return null
        }
        return bitmap
    }

    // Chip authentication.
    private fun chipAuthentication(ps: PassportService, internalNfcData: InternalNfcData): NfcData.AuthStatus {
        // Returns Skipped when DG14 was not read or lacks a chip authentication OID or public key.
        // With several entries, the last ChipAuthenticationInfo OID and the last non-null key, key
        // id and key OID are used. A CardServiceException or NumberFormatException gives Failure,
        // and other exceptions propagate to doInBackground, which also records Failure.
        try {
            val dg14File = internalNfcData.dg14File ?: return NfcData.AuthStatus.Skipped
            var publicKey: PublicKey? = null
            var keyId: BigInteger? = null
            var oid: String? = null
            var publicKeyOID: String? = null
            val securityInfos = dg14File.securityInfos
            for (securityInfo in securityInfos) {
                if (securityInfo is ChipAuthenticationInfo) {
                    oid = securityInfo.objectIdentifier
                }
                if (securityInfo is ChipAuthenticationPublicKeyInfo) {
                    if (securityInfo.subjectPublicKey != null) publicKey =
                        securityInfo.subjectPublicKey
                    if (securityInfo.keyId != null) keyId = securityInfo.keyId
                    if (securityInfo.objectIdentifier != null) publicKeyOID =
                        securityInfo.objectIdentifier
                }
            }

            if (publicKey == null || oid == null) {
                return NfcData.AuthStatus.Skipped
            }

            // Reopens the service if an earlier step left it closed, since doEACCA sends its
            // commands over it.
            if (!ps.isOpen) ps.open()
            ps.doEACCA(keyId, oid, publicKeyOID, publicKey)
            return NfcData.AuthStatus.Success
        } catch (e: CardServiceException) {
            Log.e(TAG, e.localizedMessage ?: "Unknown Card Service Error")
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            Log.e(TAG, e.localizedMessage ?: "Unknown Number Format Error")
            e.printStackTrace()
        }
        return NfcData.AuthStatus.Failure
    }

    // Active authentication.
    private fun activeAuthentication(ps: PassportService, internalNfcData: InternalNfcData): NfcData.AuthStatus {
        // Sends an 8-byte random challenge to the chip and verifies the signed response with the
        // DG15 public key. The signature algorithm comes from the last ActiveAuthenticationInfo in
        // DG14 when present, otherwise from the key's algorithm name, and the digest algorithm is
        // inferred from it. An unavailable algorithm gives Skipped, and a card or verification
        // error gives Failure.
        try {
            val dg15File = internalNfcData.dg15File ?: return NfcData.AuthStatus.Skipped
            val publicKey = dg15File.publicKey
            val challenge = ByteArray(8)
            // A new challenge is drawn on each run, so the signature checked below is bound to
            // this session's random bytes.
            SecureRandom().nextBytes(challenge)
            val dg14File = internalNfcData.dg14File
            var aaInfo: ActiveAuthenticationInfo? = null
            val infoList = dg14File?.securityInfos
            if (infoList != null) {
                for (securityInfo in infoList) {
                    if (securityInfo is ActiveAuthenticationInfo) aaInfo = securityInfo
                }
            }
            var aaSigAlg: String? = null
            if (aaInfo != null) aaSigAlg = aaInfo.signatureAlgorithmOID
            var sigAlg: String
            if (aaSigAlg == null) {
                sigAlg = publicKey.algorithm
            } else {
                sigAlg = ActiveAuthenticationInfo.lookupMnemonicByOID(aaSigAlg)
            }
            val digestAlg = Util.inferDigestAlgorithmFromSignatureAlgorithm(sigAlg)
            if (!ps.isOpen) ps.open()
            val response = ps.doAA(publicKey, digestAlg, sigAlg, challenge)
            val sigAlgName = response.signatureAlgorithm
            val signature = response.response
            val result = verifyAA(publicKey, sigAlgName, challenge, signature)
            return if (result) NfcData.AuthStatus.Success else NfcData.AuthStatus.Failure
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return NfcData.AuthStatus.Skipped
        } catch (ce: CardServiceException) {
            ce.printStackTrace()
            return NfcData.AuthStatus.Failure
        }
    }

    /**
     * Checks the active authentication response. For RSA keys the signature is decrypted with the
     * public key and the recovered message is checked through its trailer bytes. For EC keys the
     * raw signature is converted to DER and checked with an ECDSA Signature. Any other key
     * algorithm returns false, and every exception is rethrown as a CardServiceException carrying
     * the original text.
     */
    @Throws(CardServiceException::class)
    private fun verifyAA(
        publicKey: PublicKey,
        sigAlgName: String,
        challenge: ByteArray,
        signature: ByteArray
    ): Boolean {
        try {
            // Registration is tried on every call and failures are only logged; the cipher,
            // signature and digest below name a BouncyCastle provider instance explicitly.
            Security.addProvider(BouncyCastleProvider())
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Failed to add BC likely because BC already added.")
        }
        try {
            val publicKeyAlg = publicKey.algorithm
            if ("RSA" == publicKeyAlg) {
                val cipher = Cipher.getInstance(sigAlgName, BouncyCastleProvider())
                cipher.init(Cipher.DECRYPT_MODE, publicKey)
                val plaintext = cipher.doFinal(signature)
                var digestAlg: String
                var version: Int
                var digestLength: Int
                // The last byte decides how many trailing bytes are trailer and how long the
                // embedded digest is. 0xBC means one trailer byte and a 20-byte SHA-1 digest,
                // while 0xCC means two trailer bytes, with the second-to-last byte choosing the
                // digest as listed below.
                if (plaintext[plaintext.size - 1] == 0xBC.toByte()) {
                    digestLength = 20
                    version = 1
                    digestAlg = "SHA-1"
                } else if (plaintext[plaintext.size - 1] == 0xCC.toByte()) {
                    when (plaintext[plaintext.size - 2]) {
                        0x34.toByte() -> {
                            digestLength = 32
                            version = 2
                            digestAlg = "SHA-256"
                        }

                        0x35.toByte() -> {
                            digestLength = 64
                            version = 2
                            digestAlg = "SHA-512"
                        }

                        0x36.toByte() -> {
                            digestLength = 48
                            version = 2
                            digestAlg = "SHA-384"
                        }

                        0x38.toByte() -> {
                            digestLength = 28
                            version = 2
                            digestAlg = "SHA-224"
                        }

                        0x33.toByte() -> {
                            digestLength = 20
                            version = 2
                            digestAlg = "SHA-1"
                        }

                        else -> throw RuntimeException("Unrecognized second to last byte, can't calculate digest algorithm")
                    }
                } else {
                    throw RuntimeException("Unrecognized last byte, can't calculate digest algorithm")
                }
                // Traced for a 128-byte plaintext ending in 0xBC: digestLength 20 and version 1
                // give m1 as bytes 1 until 107 and digest as bytes 107 until 127, skipping the
                // first byte and the trailer. With 0xCC and 0x34, the 32-byte digest ends two
                // bytes before the end.
                val from = 1
                val to = plaintext.size - digestLength - version
                val m1 = plaintext.copyOfRange(from, to)
                val fromDigest = plaintext.size - digestLength - version
                val toDigest = plaintext.size - version
                val digest = plaintext.copyOfRange(fromDigest, toDigest)
                // The recovered message part is joined with the challenge and hashed, and the
                // response is valid only if that hash equals the embedded digest.
                val m2 = m1 + challenge
                return digest.contentEquals(toDigest(m2, digestAlg))
            }

            // If EC, assume ECDSA.
            if ("EC" == publicKeyAlg || "ECDSA" == publicKeyAlg) {
                // The challenge is the signed data; the raw response is converted because Java's
                // Signature verifies DER-encoded ECDSA signatures.
                val ecSignature = Signature.getInstance(sigAlgName, BouncyCastleProvider())
                ecSignature.initVerify(publicKey as ECPublicKey)
                ecSignature.update(challenge)
                val derEncodedSignature = formatECBytesToDERSequence(signature)
                return ecSignature.verify(derEncodedSignature)
            }

            // Keys that are neither RSA nor EC report a failed check rather than an error.
            return false
        }
        catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
            throw CardServiceException(ex.toString())
        }
        catch (ex: GeneralSecurityException) {
            ex.printStackTrace()
            throw CardServiceException(ex.toString())
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            throw CardServiceException(ex.toString())
        }

    }

    companion object {
        private const val TAG = "NORRILIN_NFC_TAG"

        /**
         * Hashes the whole message with one update, resolving the algorithm name from a
         * BouncyCastle provider instance rather than from the installed providers.
         */
        private fun toDigest(message: ByteArray, algorithm: String): ByteArray {
            val digest = MessageDigest.getInstance(algorithm, BouncyCastleProvider())
            digest.update(message)
            return digest.digest()
        }

        /**
         * Filters a security info collection down to its PACEInfo entries in their original order.
         * A null collection, or one without PACE, gives an empty list, which makes doInBackground
         * skip PACE.
         */
        private fun getPACEInfos(securityInfoCollection: Collection<SecurityInfo?>?): List<PACEInfo> {
            val result: MutableList<PACEInfo> = ArrayList()
            if (securityInfoCollection == null) {
                return result
            }
            for (securityInfo in securityInfoCollection) {
                if (securityInfo is PACEInfo) {
                    result.add(securityInfo)
                }
            }
            return result
        }

        /**
         * Splits a raw signature into equal halves r and s and encodes them as a DER sequence of
         * two INTEGERs. Each half is copied behind a zero byte so BigInteger reads it as positive,
         * and toByteArray then gives the minimal form. For a 64-byte signature, halfLength is 32
         * and r and s are 33-byte arrays; a half starting 0x00 0x12 shrinks to 31 bytes. With an
         * odd length, the last byte is left out of s.
         */
        private fun formatECBytesToDERSequence(signature: ByteArray): ByteArray {
            val halfLength = signature.size / 2
            val paddedLength = halfLength + 1
            var r = ByteArray(paddedLength)
            var s = ByteArray(paddedLength)
            System.arraycopy(signature, 0, r, 1, halfLength)
            System.arraycopy(signature, halfLength, s, 1, halfLength)
            r = BigInteger(r).toByteArray()
            s = BigInteger(s).toByteArray()
            val stream = ByteArrayOutputStream()
            try {
                val seq = DERSequenceGenerator(stream)
                seq.addObject(ASN1Integer(r))
                seq.addObject(ASN1Integer(s))
                seq.close()
            } catch (ioe: IOException) {
                // An IOException while writing to memory is wrapped in a RuntimeException, which
                // verifyAA turns into a CardServiceException.
                throw RuntimeException("Failed to generate ASN.1 DER signature", ioe)
            } finally {
                try {
                    stream.close()
                } catch (_: Exception) {

                }
            }
            return stream.toByteArray()
        }
    }
}
