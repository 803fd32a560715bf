/*
 * Drives NorrilinEchipReader through Robolectric against a simulated passport. The ChipIsoDep
 * shadow answers every IsoDep.transceive with the PassportChip held in its companion, so a test
 * must set ChipIsoDep.chip before it reads. read builds a mock tag intent and calls readNfcTag
 * with a document number, date of birth and expiry. It then pumps the main looper until the
 * Outcome listener holds data or an error. setUp initializes the SDK with EchipInitializer and
 * builds a live Activity before every test.
 */
package com.norrilin.acuantechipreader

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi
import com.norrilin.acuantcommon.NorrilinTestSupport
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantechipreader.echipreader.NfcTagReadingListener
import com.norrilin.acuantechipreader.initializer.EchipInitializer
import com.norrilin.acuantechipreader.model.NfcData
import com.norrilin.acuantechipreader.model.NfcData.OzoneResultStatus
import com.norrilin.acuantechipreader.model.OzoneAuthRequest
import com.norrilin.acuantechipreader.model.OzoneAuthResult
import com.norrilin.acuantechipreader.service.OzoneAuthenticateService
import com.norrilin.acuantechipreader.service.OzoneAuthenticateServiceListener
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import standin.PassportChip
import standin.StandInServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.IIOImage
import javax.imageio.ImageIO

/** Hands each APDU sent through IsoDep to the stand-in chip of the test. */
@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    /**
     * Throws NullPointerException if no test has set chip, so any APDU sent before that assignment
     * makes the read fail.
     */
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = chip!!.transceive(data)

    companion object {
        // Static and shared by every test in the JVM; a chip set by one test stays in place until
        // the next assignment.
        var chip: PassportChip? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChipIsoDep::class])
class NorrilinEchipReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its document number, date of birth and expiry equal the values read passes by default, which
     * is what lets BAC succeed; changing only one side makes the read fail with -3001, as the
     * wrong-key test shows.
     */
    private val mrz = MRZInfo("P<", "UTO", "ERIKSSON", "ANNA<MARIA", "L898902C3", "UTO", "740812", Gender.FEMALE, "320415", "ZE184226B")
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // initialize gives null when it succeeds; any error object it returns fails the setup.
        assertNull(NorrilinTestSupport.initialize(app, listOf(EchipInitializer())))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** A 40x30 JPEG 2000 face: red left half, blue right half. */
    private fun face(): ByteArray {
        val image = BufferedImage(40, 30, BufferedImage.TYPE_3BYTE_BGR)
        // Columns 0 to 19 get the first colour and columns 20 to 39 the second, so the pixels read
        // back at x 5 and x 30 fall one in each half.
        for (y in 0 until 30) for (x in 0 until 40) image.setRGB(x, y, if (x < 20) 0xC03020 else 0x2040E0)
        val writer = J2KImageWriterSpi().createWriterInstance()
        val param = writer.defaultWriteParam as J2KImageWriteParam
        // Lossless coding keeps the exact RGB values, which the pixel asserts in the first test
        // compare without tolerance.
        param.lossless = true
        val out = ByteArrayOutputStream()
        // use closes the image output stream after the write, so all encoded bytes are in out
        // before toByteArray.
        ImageIO.createImageOutputStream(out).use { writer.output = it; writer.write(null, IIOImage(image, null, null), param) }
        return out.toByteArray()
    }

    private fun passportIntent(techs: IntArray = intArrayOf(1, 3)): Intent {
        // createMockTag needs one extras Bundle per technology, hence an array sized to techs.
        val tag = Tag.createMockTag(byteArrayOf(1, 2, 3, 4), techs, Array(techs.size) { Bundle() }, 0L)
        return Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
    }

    private class Outcome : NfcTagReadingListener {
        val statuses = mutableListOf<String>()
        var data: NfcData? = null
        var error: NorrilinError? = null
        override fun tagReadSucceeded(nfcData: NfcData) { data = nfcData }
        override fun tagReadStatus(status: String) { statuses.add(status) }
        override fun onError(error: NorrilinError) { this.error = error }
    }

    /**
     * Every call makes a new Outcome, so results never carry over between reads in one test.
     */
    private fun read(dob: String = "740812", ozone: Boolean = true, intent: Intent = passportIntent()): Outcome {
        val outcome = Outcome()
        NorrilinEchipReader.readNfcTag(activity, intent, "L898902C3", dob, "320415", ozone, outcome)
        // Sixty-second deadline; check throws IllegalStateException once it passes with neither
        // callback fired.
        val end = System.currentTimeMillis() + 60_000
        while (outcome.data == null && outcome.error == null) {
            check(System.currentTimeMillis() < end) { "no answer from the reader" }
            // Runs the tasks queued on Robolectric's main looper, so work the reader posts there
            // can finish while this thread waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return outcome
    }

    @Test
    fun readsTheChipWithTheRightKeyAndOzoneChecksItsSignatures() {
        // NFC must be reported as present and enabled before getDefaultAdapter and listenNfc have
        // a usable adapter.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = NfcAdapter.getDefaultAdapter(app)
        shadowOf(adapter).setEnabled(true)
        NorrilinEchipReader.listenNfc(activity, adapter)
        // listenNfc registers a tech list whose first entry is IsoDep.
        assertEquals(IsoDep::class.java.name, shadowOf(adapter).techLists[0][0])
        ChipIsoDep.chip = PassportChip(mrz, face(), 40, 30)
        val outcome = read()
        // Reports the reader's error description instead of failing on a bare null.
        val data = outcome.data ?: throw AssertionError("read failed: ${outcome.error?.errorDescription}")
        // The MRZ filler between given names comes back as a space: "ANNA<MARIA" reads as "ANNA
        // MARIA".
        assertEquals("ANNA MARIA", data.firstName)
        assertEquals("ERIKSSON", data.lastName)
        assertEquals("L898902C3", data.documentNumber)
        assertEquals("UTO", data.issuingAuthority)
        assertEquals("740812", data.dateOfBirth)
        assertEquals("F", data.gender)
        val image = data.image!!
        assertEquals(40, image.width)
        assertEquals(30, image.height)
        // getPixel returns ARGB with full alpha; 0xFFC03020 is a Long literal in Kotlin, and toInt
        // wraps it to the negative Int that getPixel gives.
        assertEquals(0xFFC03020.toInt(), image.getPixel(5, 5))
        assertEquals(0xFF2040E0.toInt(), image.getPixel(30, 25))
        // Throws NotSerializableException if any field of NfcData, the image included, cannot be
        // serialized.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(data)
        assertEquals(NfcData.AuthStatus.Success, data.BACStatus)
        assertEquals(NfcData.AuthStatus.Skipped, data.PACEStatus)
        assertTrue(data.passportDataValid)
        assertEquals(OzoneResultStatus.SUCCESS, data.passportSigned)
        assertEquals(OzoneResultStatus.SUCCESS, data.passportCountrySigned)
        // containsAll ignores order and extra statuses; only these three must have been reported.
        assertTrue(outcome.statuses.containsAll(listOf("Performing BAC…", "Reading data group 1…", "Performing Ozone authentication…")))
    }

    @Test
    fun aForgedDocumentIsSignedButNotByItsCountry() {
        // The extra false argument builds a chip whose document signature holds but whose country
        // signature does not, as the test name states.
        ChipIsoDep.chip = PassportChip(mrz, face(), 40, 30, false)
        // With Ozone off, the reader still checks the data against the SOD locally but reports
        // signing as NOT_PERFORMED.
        val data = read(ozone = false).data!!
        assertTrue(data.passportDataValid)
        assertEquals(OzoneResultStatus.NOT_PERFORMED, data.passportSigned)

        val done = CountDownLatch(1)
        var answer: OzoneAuthResult? = null
        // NO_WRAP keeps the Base64 text on one line for the request.
        val sod = Base64.encodeToString(data.getBytes(NfcData.ByteGroup.SOD), Base64.NO_WRAP)
        val listener = object : OzoneAuthenticateServiceListener {
            override fun onSuccess(result: OzoneAuthResult) { answer = result; done.countDown() }
            // An error also releases the latch, so a failure shows up below as a null answer
            // instead of a 30-second wait.
            override fun onError(error: NorrilinError) = done.countDown()
        }
        NorrilinEchipReader.authenticate(OzoneAuthRequest("P<UTO", sod), listener)
        assertTrue(done.await(30, TimeUnit.SECONDS))
        assertEquals(OzoneResultStatus.SUCCESS, answer!!.isDocumentSigned)
        assertEquals(OzoneResultStatus.FAILED, answer!!.isCountrySigned)
        // a refusal with an empty body fails both checks
        OzoneAuthenticateService::class.java.getDeclaredMethod("onSuccess", Int::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(OzoneAuthenticateService(OzoneAuthRequest("P<UTO", sod), listener), 401, "")
        // The private onSuccess was invoked directly with status 401 and an empty body, on a fresh
        // service sharing this listener; the check holds only because the listener is called
        // before invoke returns, since answer still held SUCCESS from the first request.
        assertEquals(OzoneResultStatus.FAILED, answer!!.isDocumentSigned)

        // a DG12 changed after issue no longer matches the SOD's hash
        ChipIsoDep.chip = PassportChip(mrz, face(), 40, 30).apply { alterDG12("ZZZ") }
        // Local validation alone catches the altered DG12, with Ozone off.
        assertFalse(read(ozone = false).data!!.passportDataValid)
    }

    @Test
    fun refusesAWrongKeyATagThatIsNoPassportAndABadlyFormedKey() {
        ChipIsoDep.chip = PassportChip(mrz, face(), 40, 30)
        // A date of birth one day off derives a different BAC key, giving -3001.
        assertEquals(-3001, read(dob = "740813").error!!.errorCode)
        // A tag carrying only the first technology of the default pair is refused with -3002.
        assertEquals(-3002, read(intent = passportIntent(intArrayOf(1))).error!!.errorCode)
        // A five-digit date of birth is rejected as a malformed key, giving -3003.
        assertEquals(-3003, read(dob = "74081").error!!.errorCode)
    }

    @Test
    fun findsTheChipPositionOfAListedCountryOnly() {
        // The lookup ignores case: "usa" finds the same entry as "USA".
        assertEquals("Back cover", NorrilinEchipReader.getPositionOfChip(app, "usa"))
        // A country with no entry gives "Unknown" rather than an error.
        assertEquals("Unknown", NorrilinEchipReader.getPositionOfChip(app, "FRA"))
    }

    @Test
    fun chipExtractionAloneAllowsNoOzone() {
        // The token carries only the "chipExtract" scope; 600 is its lifetime argument.
        val token = StandInServer.start().issueToken("chipExtract", 600)
        // Reinitializes with that token; initialize still reports no error.
        assertNull(NorrilinTestSupport.initialize(app, listOf(EchipInitializer()), token))
        // Asking for Ozone during a read must end in IllegalStateException under this token.
        assertThrows(IllegalStateException::class.java) { read(ozone = true) }
        assertThrows(IllegalStateException::class.java) {
            NorrilinEchipReader.authenticate(OzoneAuthRequest("P<UTO", ""), object : OzoneAuthenticateServiceListener {
                override fun onSuccess(result: OzoneAuthResult) {}
                override fun onError(error: NorrilinError) {}
            })
        }
        // Chip position needs no Ozone permission and still works under this token.
        assertEquals("Back cover", NorrilinEchipReader.getPositionOfChip(app, "USA"))
    }
}
