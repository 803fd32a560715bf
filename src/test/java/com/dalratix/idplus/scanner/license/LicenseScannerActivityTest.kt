/*
 * Drives LicenseScannerActivity through both sides with drawn pictures of a card: a front with a
 * face and text, and a back with either a PDF417 of AAMVA text or random bars that decode to
 * nothing. Each test waits for the preview and accepts it, then reads the activity's result code,
 * its error extra and the static SDKAppDataPublic result, which is cleared before every test. The
 * pictures are drawn with java.awt and turned into JPEG by the base class.
 */
package com.dalratix.idplus.scanner.license

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.error.DocumentScanError
import com.dalratix.idplus.model.DocumentDateBarcode
import com.dalratix.idplus.scanner.ScannerTest
import com.dalratix.idplus.sdk.release.R
import com.dalratix.idplus.util.Constants
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.pdf417.PDF417Reader
import com.google.zxing.pdf417.PDF417Writer
import com.otaliastudios.cameraview.StandInCameraDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class LicenseScannerActivityTest : ScannerTest() {
    @Before
    fun clearTheResult() {
        // Static across tests, so a result left by an earlier test would otherwise be read here.
        SDKAppDataPublic.successfulScanningResult = null
    }

    @Test
    fun scansBothSidesAndReturnsTheImagesAndTheBarcodeData() {
        val activity = start()
        // scanFront returns with the back already shown and the pager on page 1.
        scanFront(activity, back(AAMVA))
        // the barcode read from the frames → picture → preview → accept
        waitFor(90) { idle(); activity.onPreview }
        accept(activity)

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertNull(result.resultIntent.getStringExtra("error"))
        val scan = SDKAppDataPublic.successfulScanningResult!!
        val front = decode(scan.licenseFrontImage)
        val back = decode(scan.licenseBackImage)
        // each side is the card cut from its own picture
        assertEquals(CARD_W.toDouble() / CARD_H, front.width.toDouble() / front.height, 0.08)
        assertEquals(CARD_W.toDouble() / CARD_H, back.width.toDouble() / back.height, 0.08)
        val pixels = IntArray(back.width * back.height).also { back.getPixels(it, 0, back.width, 0, 0, back.width, back.height) }
        // Reading the PDF417 back out of the cut image shows that the crop kept the whole barcode.
        val text = PDF417Reader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(back.width, back.height, pixels)))).text
        assertEquals(AAMVA, text)
        assertNotNull(scan.licenseFrontImageLarge)
        assertNotNull(scan.licenseBackImageLarge)
        val data = scan.barcodeData!!
        assertEquals("JOHN", data.firstName)
        assertEquals("SMITH", data.lastName)
        assertEquals("123 MAIN STREET", data.addressStreet)
        assertEquals("SPRINGFIELD", data.addressCity)
        assertEquals("CA", data.addressState)
        // Expected as US although the DCG element holds USA.
        assertEquals("US", data.addressCountry)
        assertEquals("902230000", data.addressZip)
        assertEquals("D1234567", data.licenseNumber)
        // Taken from DBB 01311990, which gives month, day, then year.
        assertEquals(DocumentDateBarcode("1990", "01", "31"), data.birthDate)
        assertEquals(DocumentDateBarcode("2030", "08", "31"), data.expirationDate)
        assertEquals(DocumentDateBarcode("2022", "08", "31"), data.issueDate)
        // 0 for both sides here; the manual test below expects 1 for a back taken with the button.
        assertEquals(mapOf(Constants.LIC_FRONT to 0, Constants.LIC_BACK to 0), scan.captureType)
    }

    @Test
    fun aBackWithoutReadableBarcodeTakenManuallyGivesTheError() {
        val activity = start()
        scanFront(activity, back(null))
        // nothing read: the manual button comes after the timer (config.json: 10 s)
        waitFor(60) { idle(200); activity.findViewById<View>(R.id.photoManualButton)!!.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.photoManualButton)!!.performClick()
        waitFor(60) { idle(); activity.onPreview }
        accept(activity)

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The code stays RESULT_OK; the missing barcode is reported only through the error extra.
        assertEquals(DocumentScanError("Bar code not detected").toJSON(), result.resultIntent.getStringExtra("error"))
        val scan = SDKAppDataPublic.successfulScanningResult!!
        assertNull(scan.barcodeData)
        assertNotNull(scan.licenseFrontImage)
        assertNotNull(scan.licenseBackImage)
        assertEquals(1, scan.captureType!![Constants.LIC_BACK])
    }

    @Test
    fun noBarcodeFromTheBackHelpEndsWithTheFrontOnly() {
        val activity = start()
        scanFront(activity, back(null))
        // No waiting is needed: the click alone ends the screen with only the front saved.
        activity.findViewById<View>(R.id.noBarcodeButton)!!.performClick()
        idle()

        val result = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertNull(result.resultIntent.getStringExtra("error"))
        assertNotNull(SDKAppDataPublic.successfulScanningResult!!.licenseFrontImage)
        assertNull(SDKAppDataPublic.successfulScanningResult!!.licenseBackImage)
    }

    @Test
    fun withoutTheConfirmationScreenTheFrontIsSavedOnceItIsCut() {
        val activity = start()
        // Changed after start, on the shared config object, before the picture is taken.
        SDKAppDataPublic.config!!.config!!.document!!.document_show_confirmation_screen = false
        // A picture exists once the uncropped preview is set.
        waitFor(90) { idle(); activity.currentPreviewWithoutCrop != null }
        // the picture is taken: the send's two seconds pass while the card is still being cut
        idle(2500)
        waitFor(30) { idle(100); SDKAppDataPublic.successfulScanningResult!!.licenseFrontImage != null }
        val front = decode(SDKAppDataPublic.successfulScanningResult!!.licenseFrontImage)
        assertEquals(CARD_W.toDouble() / CARD_H, front.width.toDouble() / front.height, 0.08)
    }

    @Test
    fun backCancelsWithTheErrorJson() {
        val activity = start()
        // Pressed right after start, before any side is taken.
        activity.onBackPressed()
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        assertEquals(DocumentScanError("Scan cancelled by user").toJSON(), result.resultIntent.getStringExtra("error"))
        assertTrue(activity.isFinishing)
    }

    /**
     * Each test starts from the same front picture.
     */
    private fun start() = start(LicenseScannerActivity::class.java, front())

    /** The front found (card, face, text) → picture → preview → accept; then the lens shows [back]. */
    private fun scanFront(activity: LicenseScannerActivity, back: ByteArray) {
        waitFor(90) { idle(); activity.onPreview }
        idle(1000)
        activity.findViewById<View>(R.id.acceptImage)!!.performClick()
        // the face count on the picture, then the accepted front is saved after a second
        waitFor(30) { idle(); !activity.onPreview }
        StandInCameraDevice.show(app, back)
        idle(1500)
        // Page 1 of the pager is the back side, so the screen has moved on.
        assertEquals(1, activity.binding.viewPager.currentItem)
    }

    private fun accept(activity: LicenseScannerActivity) {
        idle(1000)
        activity.findViewById<View>(R.id.acceptImage)!!.performClick()
        idle(1500)
        waitFor(10) { idle(100); activity.isFinishing }
    }

    /**
     * !! throws on a null image, so a side that was never saved fails here.
     */
    private fun decode(jpeg: ByteArray?) = BitmapFactory.decodeByteArray(jpeg, 0, jpeg!!.size)

    /** A picture of a card on a dark table, the card drawn by [draw] (card coordinates). */
    private fun card(draw: (Graphics2D) -> Unit): ByteArray {
        val image = BufferedImage(960, 1410, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(45, 45, 50)
        g.fillRect(0, 0, 960, 1410)
        // Centres the card at ((960 - 768) / 2, (1410 - 484) / 2) = (96, 463), so [draw] works in
        // card coordinates from the card's top left.
        g.translate((960 - CARD_W) / 2, (1410 - CARD_H) / 2)
        g.color = Color(236, 228, 205)
        g.fillRect(0, 0, CARD_W, CARD_H)
        draw(g)
        g.dispose()
        return jpeg(image)
    }

    /** The front: a photo (hair, face, eyes, nose, mouth) and the holder's text. */
    private fun front() = card { g ->
        g.color = Color(200, 205, 210)
        g.fillRect(40, 110, 200, 250)
        g.color = Color(50, 35, 20)
        g.fillOval(75, 140, 130, 110)
        g.color = Color(225, 180, 150)
        g.fillOval(85, 165, 110, 140)
        g.color = Color(70, 70, 70)
        g.fillOval(96, 215, 30, 12)
        g.fillOval(154, 215, 30, 12)
        g.color = Color(170, 120, 100)
        g.fillOval(130, 243, 20, 14)
        g.color = Color(120, 50, 50)
        g.fillOval(118, 267, 44, 12)
        g.color = Color(40, 40, 60)
        g.font = Font("DejaVu Sans", Font.BOLD, 34)
        g.drawString("DRIVER LICENSE", 260, 70)
        g.font = Font("DejaVu Sans", Font.PLAIN, 26)
        listOf("DL D1234567", "SMITH", "JOHN PAUL", "123 MAIN STREET", "DOB 01/31/1990").forEachIndexed { i, line ->
            g.drawString(line, 280, 160 + i * 50)
        }
    }

    /** The back: the PDF417 of [aamva], or bars that are no barcode. */
    private fun back(aamva: String?) = card { g ->
        g.color = Color.BLACK
        if (aamva == null) {
            // Fixed seed, so the same bars are drawn on every run.
            val r = Random(7)
            var x = 50
            while (x < CARD_W - 60) {
                // Bars 2 to 7 wide with gaps of 2 to 7, from x 50 until x reaches 708 (CARD_W -
                // 60).
                val w = 2 + r.nextInt(6)
                g.fillRect(x, 150, w, 200)
                x += w + 2 + r.nextInt(6)
            }
        } else {
            // 668 wide (CARD_W - 100) and 260 high from y 120, so the barcode ends at 380, inside
            // the 484-high card.
            pdf417(g, aamva, 50, 120, CARD_W - 100)
        }
    }

    companion object {
        /**
         * Card size in the picture; the cut images are compared against its ratio.
         */
        const val CARD_W = 768
        const val CARD_H = 484
        /**
         * Used both for the barcode drawn on the back and for the field checks in the first test.
         */
        val AAMVA = aamva(
            "DCAC", "DCBNONE", "DCDNONE", "DBA08312030", "DCSSMITH", "DACJOHN", "DADPAUL", "DBD08312022",
            "DBB01311990", "DBC1", "DAG123 MAIN STREET", "DAISPRINGFIELD", "DAJCA", "DAK902230000",
            "DAQD1234567", "DCF0123456789", "DCGUSA"
        )

        /** Draws the PDF417 of [text] in black, [width] wide and 260 high, its top left at ([x], [y]). */
        fun pdf417(g: Graphics2D, text: String, x: Int, y: Int, width: Int) {
            // Level 5 error correction; ISO-8859-1 keeps the header's control characters as single
            // bytes; no margin, so no quiet zone is added around the symbol.
            val hints = mapOf(EncodeHintType.ERROR_CORRECTION to 5, EncodeHintType.CHARACTER_SET to "ISO-8859-1", EncodeHintType.MARGIN to 0)
            val bits = PDF417Writer().encode(text, BarcodeFormat.PDF_417, width, 260, hints)
            g.color = Color.BLACK
            // One 1x1 rectangle per set module; the loop uses the matrix's own size, whatever size
            // the writer returned.
            for (row in 0 until bits.height) for (col in 0 until bits.width) {
                if (bits[col, row]) g.fillRect(x + col, y + row, 1, 1)
            }
        }

        /** AAMVA text (version 8) with one DL subfile holding [elements]. */
        private fun aamva(vararg elements: String): String {
            // Elements are joined by newlines; the subfile starts with DL and ends with a carriage
            // return.
            val subfile = "DL" + elements.joinToString("\n") + "\r"
            val header = "@\n\u001e\rANSI 636000080001"
            // The header is 21 characters and is followed by 10 more (DL, a four-digit offset and
            // a four-digit length), so the subfile starts at 31, written as 0031.
            val offset = header.length + 10
            return header + "DL" + "%04d".format(offset) + "%04d".format(subfile.length) + subfile
        }
    }
}
