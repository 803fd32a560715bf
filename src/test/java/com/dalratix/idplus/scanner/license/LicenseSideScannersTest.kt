/*
 * Drives LicenseFrontScannerActivity and LicenseBackScannerActivity, each from its own intent,
 * with drawn card pictures placed inside the scanner's frame. Unlike the two-sided screen, these
 * put their results on the DalratixSdk.Instance singleton, which each test clears first. The tests
 * check the cropped image's shape, that the large image is the exact picture shown, and the
 * auto-capture flags.
 */
package com.dalratix.idplus.scanner.license

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.View
import com.dalratix.idplus.DalratixSdk
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.error.DocumentScanError
import com.dalratix.idplus.scanner.ScannerTest
import com.dalratix.idplus.scanner.base.BaseScannerActivity
import com.dalratix.idplus.sdk.release.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The one-side licence screens, from their intent, fed through the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
class LicenseSideScannersTest : ScannerTest() {
    @Before
    fun clearTheResults() {
        // The singleton outlives a test, so images and flags from an earlier test are cleared
        // here.
        DalratixSdk.Instance.setSuccessfulFrontImage(null, null, false)
        DalratixSdk.Instance.setSuccessfulBackImage(null, null, null, null, false)
    }

    @Test
    fun theFrontIsCroppedConfirmedAndHandedOn() {
        val picture = card { front(it) }
        val activity = start(LicenseFrontScannerActivity::class.java, picture)
        // rectangle, face and text found → picture → preview → accept
        acceptThePreview(activity)
        assertHandedOn(activity, picture)
    }

    @Test
    fun withoutTheConfirmationScreenTheFrontGoesStraightOn() {
        val picture = card { front(it) }
        val activity = start(LicenseFrontScannerActivity::class.java, picture)
        // Set after start, on the shared config, before any picture is taken.
        SDKAppDataPublic.config!!.config!!.document!!.document_show_confirmation_screen = false
        // 120 s of real time: with no preview, the screen is expected to finish on its own.
        waitFor(120) { idle(100); activity.isFinishing }
        assertTrue(!activity.onPreview)
        assertHandedOn(activity, picture)
    }

    @Test
    fun theBackIsReadFromItsBarcodeAndHandedOn() {
        val picture = card { back(it) }
        val activity = start(LicenseBackScannerActivity::class.java, picture)
        // card and barcode found → picture → preview → accept
        acceptThePreview(activity)

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertNull(result.resultIntent.getStringExtra("error"))
        val sdk = DalratixSdk.Instance
        val data = sdk.barcodeData!!
        assertEquals("D1234567", data.licenseNumber)
        assertEquals("SMITH", data.lastName)
        assertEquals("JOHN", data.firstName)
        // Parsed from DBB 01311990 in LicenseScannerActivityTest's AAMVA text.
        assertEquals("1990-01-31", data.birthDate!!.let { "${it.year}-${it.month}-${it.day}" })
        assertCard(sdk.backImage!!)
        // The large image is the very JPEG given to StandInCameraDevice, byte for byte.
        assertArrayEquals(picture, sdk.backImageLarge)
        assertTrue(sdk.isBackAutoCapture)
    }

    @Test
    fun aBackWithoutBarcodeIsTakenOnceTheUserGoesOnWithoutOne() {
        val activity = start(LicenseBackScannerActivity::class.java, card { })
        // Moves the looper clock 10 s so that timed work due in that span runs.
        idle(10_000)
        // nothing read in time: the red banner offers to go on without a barcode
        val noBarcode = activity.binding.toolbar.topbannerNobarcode
        assertEquals(View.VISIBLE, noBarcode.visibility)
        activity.binding.toolbar.noBarcodeButtonRed.performClick()
        acceptThePreview(activity)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).resultIntent.getStringExtra("error"))
        // Going on without a barcode leaves barcodeData null and gives no error extra, unlike the
        // manual button in the next test.
        assertNull(DalratixSdk.Instance.barcodeData)
        assertCard(DalratixSdk.Instance.backImage!!)
    }

    @Test
    fun aBackTakenByHandWithNothingReadEndsWithTheBarcodeError() {
        val activity = start(LicenseBackScannerActivity::class.java, card { })
        idle(10_000)
        // The manual button, unlike the red banner's, ends with the barcode error.
        activity.binding.photoManualButton.performClick()
        acceptThePreview(activity)
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(DocumentScanError("Bar code not detected").toJSON(), result.resultIntent.getStringExtra("error"))
        assertNotNull(DalratixSdk.Instance.backImage)
        // A back taken by hand clears the auto-capture flag.
        assertFalse(DalratixSdk.Instance.isBackAutoCapture)
    }

    @Test
    fun cancellingEitherSideGivesTheErrorJson() {
        // Both screens in one test; each gets its own blank card and its own activity.
        for (screen in listOf(LicenseFrontScannerActivity::class.java, LicenseBackScannerActivity::class.java)) {
            val activity = start(screen, card { })
            activity.onBackPressed()
            val result = shadowOf(activity)
            assertEquals(Activity.RESULT_CANCELED, result.resultCode)
            assertEquals(DocumentScanError("Scan cancelled by user").toJSON(), result.resultIntent.getStringExtra("error"))
            assertTrue(activity.isFinishing)
        }
    }

    /**
     * Shared by the front and back screens through BaseScannerActivity; allows 120 s for the
     * preview, then 60 s to finish after accept.
     */
    private fun acceptThePreview(activity: BaseScannerActivity) {
        waitFor(120) { idle(); activity.onPreview }
        idle(600)
        activity.findViewById<View>(R.id.acceptImage)!!.performClick()
        waitFor(60) { idle(100); activity.isFinishing }
    }

    private fun assertHandedOn(activity: Activity, picture: ByteArray) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val sdk = DalratixSdk.Instance
        assertCard(sdk.frontImage!!)
        assertArrayEquals(picture, sdk.frontImageLarge)
        // Set when the front was taken automatically, as in both front tests.
        assertTrue(sdk.isFrontAutoCapture)
    }

    /** The card cut from the picture: the card's shape, not the picture's or the frame's. */
    private fun assertCard(jpeg: ByteArray) {
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // 780/492 ≈ 1.585 with 0.06 leeway gives 1.525 to 1.645; the whole picture, 1000/1468 ≈
        // 0.68, would fail.
        assertEquals(CARD_W.toDouble() / CARD_H, image.width.toDouble() / image.height, 0.06)
    }

    /** A licence card held inside the scanner's frame, on a dark table, as a JPEG. */
    private fun card(draw: (Graphics2D) -> Unit): ByteArray {
        val image = BufferedImage(1000, 1468, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(45, 45, 50)
        g.fillRect(0, 0, 1000, 1468)
        g.color = Color(236, 228, 205)
        // The card spans x 110 to 890 and y 445 to 937.
        g.fillRect(CARD_X, CARD_Y, CARD_W, CARD_H)
        draw(g)
        g.dispose()
        return jpeg(image)
    }

    /** The holder's photo (hair, face, brows, eyes, nose, mouth) and the licence's text. */
    private fun front(g: Graphics2D) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // Offsets each oval by the card's origin, so the numbers below are card coordinates.
        val oval = { c: Color, x: Int, y: Int, w: Int, h: Int -> g.color = c; g.fillOval(CARD_X + x, CARD_Y + y, w, h) }
        oval(Color(50, 35, 20), 40, 90, 260, 221)
        oval(Color(225, 180, 150), 66, 128, 208, 273)
        g.color = Color(60, 40, 30)
        g.fillRect(CARD_X + 98, CARD_Y + 196, 52, 10)
        g.fillRect(CARD_X + 190, CARD_Y + 196, 52, 10)
        oval(Color(40, 30, 30), 107, 218, 36, 18)
        oval(Color(40, 30, 30), 196, 218, 36, 18)
        oval(Color(190, 140, 115), 154, 270, 32, 26)
        oval(Color(150, 60, 60), 134, 315, 72, 18)
        g.color = Color(40, 40, 60)
        g.font = Font("DejaVu Sans", Font.BOLD, 34)
        g.drawString("DRIVER LICENSE", CARD_X + 380, CARD_Y + 90)
        g.font = Font("DejaVu Sans", Font.PLAIN, 26)
        listOf("DL D1234567", "SMITH", "JOHN", "DOB 01/31/1990").forEachIndexed { i, line ->
            g.drawString(line, CARD_X + 380, CARD_Y + 170 + i * 60)
        }
    }

    /** The PDF417 with the AAMVA text of the licence. */
    private fun back(g: Graphics2D) = LicenseScannerActivityTest.pdf417(g, LicenseScannerActivityTest.AAMVA, CARD_X + 40, CARD_Y + 200, 700)

    companion object {
        // inside the frame the layout puts at (16, 130) 288x182 of a 320x470 window
        const val CARD_X = 110
        const val CARD_Y = 445
        const val CARD_W = 780
        const val CARD_H = 492
    }
}
