package com.norrilin.acuantechipreader

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.SecureAuthorizations
import com.norrilin.acuantechipreader.echipreader.NdefReaderTask
import com.norrilin.acuantechipreader.echipreader.NfcTagReadingListener
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.service.OzoneAuthenticateService
import com.norrilin.acuantechipreader.service.OzoneAuthenticateServiceListener
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.InputStream
import java.util.Locale

/**
 * Every public method here throws IllegalStateException unless init has granted the authorization
 * it needs.
 */
object NorrilinEchipReader {


    private var isOzoneAllowed = false
    private var isChipExtractAllowed = false
    private const val MIME_TEXT_PLAIN = "text/plain"
    /**
     * Both flags start false, so until this runs every public method throws.
     */
    internal fun init(secureAuthorizations: SecureAuthorizations) {
        isOzoneAllowed = secureAuthorizations.ozoneAuth
        isChipExtractAllowed = secureAuthorizations.chipExtract
    }

    /**
     * Prepare an Activity to listen for NFC tags using the NfcAdapter
     *
     * @param activity - The [Activity] to listen on for NFC tag discoveries
     * @param nfcAdapter - The [NfcAdapter] to use to listen for NFC tags (it is recommended that this is gotten once during the application's onCreate, however it really only needs to be fetched once)
     */
    fun listenNfc(activity: Activity, nfcAdapter: NfcAdapter) {
        // Either authorization is enough to listen. The read itself checks which mode is allowed.
        if (!(isOzoneAllowed || isChipExtractAllowed))
            throw IllegalStateException("Not initialized/not authorized for ozone")

        // When NFC is disabled, nothing is registered and no error is raised.
        if (nfcAdapter.isEnabled) {
            // Create a PendingIntent object so the Android system can
            // populate it with the details of the tag when it is scanned.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 (S) a PendingIntent must declare its mutability. It is mutable
                // so the system can add the tag extras. addFlags changes the activity's own intent
                // in place.
                PendingIntent.getActivity(
                        activity,
                        0,
                        activity.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                        PendingIntent.FLAG_MUTABLE
                )
            }else{
                PendingIntent.getActivity(
                        activity,
                        0,
                        activity.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                        0
                )
            }

            // Declare intent filters to handle the intents that the Activity should intercept.
            val filters = arrayOf(
                IntentFilter(
                    NfcAdapter.ACTION_TECH_DISCOVERED
                ),
                IntentFilter(
                    NfcAdapter.ACTION_NDEF_DISCOVERED
                ),
                IntentFilter(
                    NfcAdapter.ACTION_TAG_DISCOVERED
                )
            )

            // Indicate the Activity should intercept NFC tags using the declared intent
            // filters and for technologies listed within the given filter.
            nfcAdapter.enableForegroundDispatch(
                activity, pendingIntent, filters, arrayOf(
                    arrayOf(
                        IsoDep::class.java.name
                    )
                )
            )
        }

    }


    /**
     * Reads an NFC tag discovered by an [Activity] with [listenNfc]
     * called on it for completion.
     *
     * @param activity - The [Activity] that has been discovered the NFC tag
     * @param intent - The [Intent] obtained as the result of the discovery
     * @param docNumber - The document number
     * @param dob - The date of birth (6 characters)
     * @param doe - The date of expiry (6 characters)
     * @param tagListener - The [NfcTagReadingListener] to notify on completion of reading
     */
    fun readNfcTag(
        activity: Activity,
        intent: Intent,
        docNumber:  String,
        dob:  String,
        doe:  String,
        tagListener: NfcTagReadingListener
    ) {
        // This overload always requests ozone authentication, so it requires the ozone
        // authorization.
        readNfcTag(
            activity = activity,
            intent = intent,
            docNumber = docNumber,
            dob = dob,
            doe = doe,
            performOzoneAuthentication = true,
            tagListener = tagListener
        )
    }


    /**
     * Reads an NFC tag discovered by an [Activity] with [listenNfc]
     * called on it for completion.
     * @param activity - The [Activity] that has been discovered the NFC tag
     * @param intent - The [Intent] obtained as the result of the discovery
     * @param docNumber - The document number
     * @param dob - The date of birth (6 characters)
     * @param doe - The date of expiry (6 characters)
     * @param performOzoneAuthentication - if True, the NFC reader will attempt to ozone authenticate the document
     * @param tagListener - The [NfcTagReadingListener] to notify on completion of reading
     */
    fun readNfcTag(
        activity: Activity,
        intent: Intent,
        docNumber: String,
        dob: String,
        doe: String,
        performOzoneAuthentication: Boolean,
        tagListener: NfcTagReadingListener
    ){
        // Ozone reads need the ozone authorization; plain chip reads need the chip extraction
        // authorization.
        if(performOzoneAuthentication) {
            if (!isOzoneAllowed)
                throw IllegalStateException("Not initialized/not authorized for ozone")
        }
        else{
            if(!isChipExtractAllowed)
                throw IllegalStateException("Not initialized/not authorized for chip extraction without authentication")
        }
        // The trim drops spaces and control characters, so the document number must contain a
        // visible character. dob and doe must be exactly 6 characters. Bad input is reported as
        // -3003 through the listener instead of being thrown.
        if (docNumber.trim { it <= ' ' } == "" || dob.length != 6 || doe.length != 6) {
            val error = NorrilinError(
                -3003,
                "Decryption key formatted incorrectly. Check DOB, DOE, and doc number."
            )
            tagListener.onError(error)
            return
        }
        when (intent.action) {
            // NDEF discoveries are read only when the MIME type is text/plain; any other type is
            // reported as -3002.
            NfcAdapter.ACTION_NDEF_DISCOVERED -> if (MIME_TEXT_PLAIN == intent.type) {
                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                NdefReaderTask(activity, docNumber, dob, doe,performOzoneAuthentication, tag, tagListener).execute()
            } else {
                val error = NorrilinError(
                    -3002,
                    "Tag Tech list was null. Most likely means unsupported passport/not a passport"
                )
                tagListener.onError(error)
            }
            NfcAdapter.ACTION_TECH_DISCOVERED -> {
                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                tag?.let {
                    // Only the first IsoDep entry starts a read; the return skips the rest of the
                    // tech list.
                    for (tech in it.techList) {
                        if (IsoDep::class.java.name == tech) {
                            NdefReaderTask(activity, docNumber, dob, doe,performOzoneAuthentication, it, tagListener).execute()
                            return
                        }
                    }
                }
                // No tag, or a tag without IsoDep.
                val error = NorrilinError(
                    -3002,
                    "Tag Tech list was null. Most likely means unsupported passport/not a passport"
                )
                tagListener.onError(error)
            }
            else -> {
                val error = NorrilinError(
                    -3002,
                    "Tag Tech list was null. Most likely means unsupported passport/not a passport"
                )
                tagListener.onError(error)
            }
        }
    }

    /**
     * Attempts to ozone authenticate the passed in [OzoneAuthRequest]
     *
     * @param request - The [OzoneAuthRequest]
     * @param listener - The [OzoneAuthenticateServiceListener] to notify on completion of authentication
     */
    fun authenticate(
        request: OzoneAuthRequest,
        listener: OzoneAuthenticateServiceListener
    ): NorrilinAsync {
        if (!isOzoneAllowed)
            throw IllegalStateException("Not initialized/not authorized for ozone")
        val ozoneAuthenticateService =
            OzoneAuthenticateService(request, listener)
        // The service is started before it is returned, so callers get a handle to work already in
        // progress.
        ozoneAuthenticateService.execute()
        return ozoneAuthenticateService
    }

    /**
     * Get which edge of the passport the chip is on
     *
     * @param countryCode - The countryCode of the document
     * @return The [String] value of the chip location
     */
    fun getPositionOfChip(context: Context, countryCode: String): String {
        if (!(isOzoneAllowed || isChipExtractAllowed))
            throw IllegalStateException("Not initialized/not authorized for ozone")
        // Codes longer than three characters return "unknown" without opening the asset. For
        // example, "USA" is looked up, but "USAX" is not.
        if (countryCode.length > 3) {
            return context.getString(R.string.unknown)
        }
        // Locale.ROOT keeps uppercasing independent of the device locale; under Turkish rules "i"
        // would become "İ".
        val code = countryCode.uppercase(Locale.ROOT)
        val parser: XmlPullParser
        var inputStream: InputStream? = null
        // A missing asset or a parser setup failure yields "unknown" instead of throwing.
        try {
            inputStream = context.assets.open("chip_position.xml")
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            parser = factory.newPullParser()
            parser.setInput(inputStream, "UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
            inputStream?.close()
            return context.getString(R.string.unknown)
        }
        try {
            var eventType = parser.nextToken()
            var currentTag = ""
            var isTextNext = false
            var result = context.getString(R.string.unknown)
            // The first text found inside an element named by the code wins, and later duplicates
            // are never reached. currentTag is not cleared on end tags.
            while (!isTextNext && eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> currentTag = parser.name
                    XmlPullParser.TEXT -> if (currentTag == code) {
                        result = parser.text
                        isTextNext = true
                    }
                    else -> { } }
                eventType = parser.nextToken()
            }
            return result
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }
        // Parse errors fall through to "unknown".
        return context.getString(R.string.unknown)
    }

}
