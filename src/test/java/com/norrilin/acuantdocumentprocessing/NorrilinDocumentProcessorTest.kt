/*
 * Runs document processing end to end after a fresh initialisation. An ID instance gets front and
 * back images and a licence barcode, then is classified, read and deleted. A health-insurance
 * instance gets a printed card and is read and deleted. A local answering server then forces
 * blank-barcode, HTML-answer and wrong-status failures. Each listener-based call is wrapped in a
 * helper that returns an Outcome at once. The test blocks on that Outcome for the single value or
 * error the listener gives.
 */
package com.norrilin.acuantdocumentprocessing

import android.graphics.Color
import com.norrilin.acuantcommon.NorrilinTestSupport
import com.norrilin.acuantcommon.helper.CredentialHelper
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantdocumentprocessing.model.BarcodeData
import com.norrilin.acuantdocumentprocessing.model.EvaluatedImageData
import com.norrilin.acuantdocumentprocessing.model.HealthInsuranceInstanceOptions
import com.norrilin.acuantdocumentprocessing.model.IdInstanceOptions
import com.norrilin.acuantdocumentprocessing.model.NorrilinDocumentInstance
import com.norrilin.acuantdocumentprocessing.model.NorrilinHealthInsuranceDocumentInstance
import com.norrilin.acuantdocumentprocessing.model.NorrilinIdDocumentInstance
import com.norrilin.acuantdocumentprocessing.resultmodel.Classification
import com.norrilin.acuantdocumentprocessing.resultmodel.HealthInsuranceCardResult
import com.norrilin.acuantdocumentprocessing.resultmodel.IDResult
import com.norrilin.acuantdocumentprocessing.service.listener.ClassificationListener
import com.norrilin.acuantdocumentprocessing.service.listener.CreateHealthInsuranceInstanceListener
import com.norrilin.acuantdocumentprocessing.service.listener.CreateIdInstanceListener
import com.norrilin.acuantdocumentprocessing.service.listener.DeleteListener
import com.norrilin.acuantdocumentprocessing.service.listener.GetHealthInsuranceDataListener
import com.norrilin.acuantdocumentprocessing.service.listener.GetIdDataListener
import com.norrilin.acuantdocumentprocessing.service.listener.UploadBarcodeListener
import com.norrilin.acuantdocumentprocessing.service.listener.UploadImageListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class NorrilinDocumentProcessorTest {
    /** One listener callback awaited: either a value or an error. */
    private class Outcome<T> {
        private val done = CountDownLatch(1)
        @Volatile private var value: T? = null
        @Volatile private var error: NorrilinError? = null
        fun ok(v: T) { value = v; done.countDown() }
        fun fail(e: NorrilinError) { error = e; done.countDown() }
        fun get(): T {
            // The 20 s wait fails with "no answer" when no callback came.
            check(done.await(20, TimeUnit.SECONDS)) { "no answer" }
            // The error is checked first, so a failed call shows its error instead of a
            // NullPointerException from value!!.
            error?.let { throw AssertionError("error $it") }
            return value!!
        }
        fun error(): NorrilinError {
            check(done.await(20, TimeUnit.SECONDS)) { "no answer" }
            // This is the opposite check: an unexpected success fails the test and shows the
            // value.
            return error ?: throw AssertionError("succeeded: $value")
        }
    }

    @Before
    fun setUp() {
        // Every test starts from a reset and a fresh initialisation, and null means it succeeded.
        assertNull(NorrilinTestSupport.initialize(RuntimeEnvironment.getApplication()))
    }

    /**
     * Inside the listener, it is the Outcome being built, and the listener answers into it later.
     */
    private fun createId(options: IdInstanceOptions) = Outcome<NorrilinIdDocumentInstance>().also {
        NorrilinDocumentProcessor.createInstance(options, object : CreateIdInstanceListener {
            override fun instanceCreated(instance: NorrilinIdDocumentInstance) = it.ok(instance)
            override fun onError(error: NorrilinError) = it.fail(error)
        })
    }

    private fun createHealth() = Outcome<NorrilinHealthInsuranceDocumentInstance>().also {
        NorrilinDocumentProcessor.createInstance(HealthInsuranceInstanceOptions(), object : CreateHealthInsuranceInstanceListener {
            override fun instanceCreated(instance: NorrilinHealthInsuranceDocumentInstance) = it.ok(instance)
            override fun onError(error: NorrilinError) = it.fail(error)
        })
    }

    private fun upload(instance: NorrilinDocumentInstance, front: Boolean, image: ByteArray) = Outcome<Unit>().also {
        val listener = object : UploadImageListener {
            override fun imageUploaded() = it.ok(Unit)
            override fun onError(error: NorrilinError) = it.fail(error)
        }
        // The front flag picks which side is uploaded, and both sides take the bytes wrapped in
        // EvaluatedImageData.
        if (front) instance.uploadFrontImage(EvaluatedImageData(image), listener)
        else instance.uploadBackImage(EvaluatedImageData(image), listener)
    }

    private fun barcode(instance: NorrilinIdDocumentInstance, text: String) = Outcome<Unit>().also {
        instance.uploadBarcode(BarcodeData(text), object : UploadBarcodeListener {
            override fun barcodeUploaded() = it.ok(Unit)
            override fun onError(error: NorrilinError) = it.fail(error)
        })
    }

    /**
     * The result pairs the classified flag with the classification, so a call can succeed while
     * reporting the document as unclassified.
     */
    private fun classify(instance: NorrilinIdDocumentInstance) = Outcome<Pair<Boolean, Classification>>().also {
        instance.getClassification(object : ClassificationListener {
            override fun documentClassified(classified: Boolean, classification: Classification) = it.ok(classified to classification)
            override fun onError(error: NorrilinError) = it.fail(error)
        })
    }

    private fun idData(instance: NorrilinIdDocumentInstance) = Outcome<IDResult>().also {
        instance.getData(object : GetIdDataListener {
            override fun processingResultReceived(result: IDResult) = it.ok(result)
            override fun onError(error: NorrilinError) = it.fail(error)
        })
    }

    private fun healthData(instance: NorrilinHealthInsuranceDocumentInstance) = Outcome<HealthInsuranceCardResult>().also {
        instance.getData(object : GetHealthInsuranceDataListener {
            override fun processingResultReceived(result: HealthInsuranceCardResult) = it.ok(result)
            override fun onError(error: NorrilinError) = it.fail(error)
        })
    }

    private fun delete(instance: NorrilinDocumentInstance) = Outcome<Unit>().also {
        instance.deleteInstance(object : DeleteListener {
            override fun instanceDeleted() = it.ok(Unit)
            override fun onError(error: NorrilinError) = it.fail(error)
        })
    }

    private fun image(rgb: Int, format: String): ByteArray {
        // A 60×38 picture of one colour, written in the format named by the caller, "jpg" or
        // "png".
        val picture = BufferedImage(60, 38, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 60) for (y in 0 until 38) picture.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(picture, format, it) }.toByteArray()
    }

    /** A white health-insurance card with [lines] of labelled fields printed on it, as PNG. */
    private fun card(vararg lines: String): ByteArray {
        val picture = BufferedImage(1000, 630, BufferedImage.TYPE_INT_RGB)
        val g = picture.createGraphics()
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, 1000, 630)
        g.color = java.awt.Color.BLACK
        // If the named font is missing, AWT falls back to its logical Dialog font, so the text is
        // drawn in any case.
        g.font = Font("DejaVu Sans", Font.PLAIN, 36)
        // Lines start at x = 60 and are 90 apart, so four lines sit at y = 140, 230, 320 and 410.
        lines.forEachIndexed { i, line -> g.drawString(line, 60, 140 + i * 90) }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    /** A licence barcode's text: AAMVA header, directory with one DL subfile, its elements. */
    private fun licenceBarcode(): String {
        // Each element is written as its three-letter code followed by its value and ends with
        // "\n". The subfile ends with "\r". The subfile is 115 characters long.
        val subfile = "DLDAQD1234567\nDCSMORGAN\nDACALEX\nDADJ\nDBB03151990\nDBA03152030\nDBC2\n" +
            "DAG12 ELM ST\nDAIAUSTIN\nDAJTX\nDAK787010000\nDCGUSA\r"
        val header = "@\n\u001e\rANSI 636015090001"
        // The directory entry is "DL", a 4-digit offset and a 4-digit length. The offset is
        // header.length + 10 because the entry itself is 10 characters: with the 21-character
        // header, the subfile starts at 31, giving "DL00310115".
        return header + "DL%04d%04d".format(header.length + 10, subfile.length) + subfile
    }

    @Test
    fun processesAnIdDocumentFromItsBarcodeAndImages() {
        val options = IdInstanceOptions(IdInstanceOptions.AuthenticationSensitivity.High, countryCode = "USA")
        // High sensitivity with country "USA"; the result below reports this sensitivity as "1".
        val instance = createId(options).get()
        val front = image(0x3366cc, "jpg")
        // The black front is replaced by the next front upload, which is what the image fetched
        // below must show.
        upload(instance, true, image(0x000000, "jpg")).get()
        upload(instance, true, front).get() // a second upload of a side goes as PUT
        upload(instance, false, image(0xeeeeee, "jpg")).get()
        assertTrue(instance.hasFrontBeenUploaded && instance.hasBackBeenUploaded)

        assertFalse(classify(instance).get().first) // images alone are not read
        barcode(instance, licenceBarcode()).get()
        val (classified, classification) = classify(instance).get()
        assertTrue(classified)
        assertEquals("USA", classification.type.countryCode)
        assertEquals("TX", classification.type.issuerCode)
        assertEquals("Drivers License", classification.type.className)

        val result = idData(instance).get()
        assertEquals(instance.instanceID, result.instanceID)
        assertEquals("1", result.authenticationSensitivity)
        assertEquals("2", result.processMode) // authorised: authentication mode
        // The full name is joined from the first, middle and last name elements, in that order.
        assertEquals("ALEX J MORGAN", result.biographic.fullName)
        assertEquals("03-15-1990", result.biographic.birthDate)
        assertEquals("03-15-2030", result.biographic.expirationDate)
        // associate keeps the last value when a key repeats among the field references.
        val fields = result.fields.dataFieldReferences.associate { it.key to it.value }
        assertEquals("D1234567", fields["Document Number"])
        assertEquals("AUSTIN", fields["City"])
        assertEquals("MORGAN", result.dataFields.dataFields.first { it.key == "DCS" }.value)
        assertEquals("NotPerformed", result.result) // authenticity is not checked by the stand-in
        assertEquals(listOf(0, 1), result.images.images.map { it.side })
        // The image URI is fetched directly, so it needs the same auth header the SDK uses.
        val connection = URL(result.images.images[0].uri).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", CredentialHelper.getNorrilinAuthHeader(Credential.get()))
        // Image 0 must match the second front upload, which shows that the replacing upload was
        // stored.
        assertArrayEquals(front, connection.inputStream.use { it.readBytes() })

        delete(instance).get()
        assertEquals(404, idData(instance).error().errorCode) // the instance is gone
    }

    @Test
    fun processesAHealthInsuranceCard() {
        val instance = createHealth().get()
        // The instance made from HealthInsuranceInstanceOptions must report itself as a health
        // card.
        assertTrue(instance.isHealthCard)
        upload(instance, true, card("Member: ALEX MORGAN", "Member ID: XKD482913", "Group No: 70815", "RxBIN: 610014")).get()
        upload(instance, false, image(0x2222cc, "png")).get()

        val card = healthData(instance).get()
        assertEquals(instance.instanceID, card.instanceID)
        // Pixel (10, 10) lies in the card's blank margin, and PNG keeps the back image's exact
        // colour.
        assertEquals(Color.rgb(0xff, 0xff, 0xff), card.frontImage.getPixel(10, 10))
        assertEquals(Color.rgb(0x22, 0x22, 0xcc), card.backImage.getPixel(10, 10))
        assertEquals("ALEX MORGAN", card.memberName)
        // The first and last name must both come from the printed member line.
        assertEquals("ALEX", card.firstName)
        assertEquals("MORGAN", card.lastName)
        assertEquals("XKD482913", card.memberId)
        assertEquals("70815", card.groupNumber)
        assertEquals("610014", card.rxBin)
        assertNull(card.planType) // no plan printed on the card

        delete(instance).get()
        assertEquals(404, healthData(instance).error().errorCode)
    }

    @Test
    fun reportsBlankBarcodesBadAnswersAndWrongCodes() {
        // Counts every request the local server receives, so the test can prove a call was never
        // sent.
        val requests = AtomicInteger()
        var answer = 201 to "\"local-id\""
        try {
            // The lambda reads answer on each request, so reassigning it below changes every later
            // response.
            val local = NorrilinTestSupport.answering { requests.incrementAndGet(); answer }
            Credential.get().endpoints.setIdEndpoint(local)
            Credential.get().endpoints.setHealthInsuranceEndpoint(local)
            // Creation needs a 201 answer whose body is a quoted id.
            val instance = createId(IdInstanceOptions()).get()
            val card = createHealth().get()
            assertEquals(2, requests.get())

            // A barcode of only spaces, tabs and line breaks fails with -2.
            assertEquals(-2, barcode(instance, " \r\n\t ").error().errorCode)
            assertEquals(2, requests.get()) // no request for a blank barcode

            answer = 200 to "<html>Service busy</html>"
            // An HTML page with status 200 must fail classification, ID data and health data alike
            // with -5.
            assertEquals(-5, classify(instance).error().errorCode)
            assertEquals(-5, idData(instance).error().errorCode)
            assertEquals(-5, healthData(card).error().errorCode)

            answer = 200 to "\"other-id\"" // creation answers 201
            // A 200 answer to creation is an error whose code is that 200, so creation accepts
            // only 201.
            assertEquals(200, createId(IdInstanceOptions()).error().errorCode)
        } finally {
            NorrilinTestSupport.reset() // drop the credential pointed at the local server
        }
    }
}
