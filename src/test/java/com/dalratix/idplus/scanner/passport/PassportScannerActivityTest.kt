/*
 * Drives PassportScannerActivity with a drawn data page, with or without a two-line MRZ, and
 * checks the result code, the error extra and the static SDKAppDataPublic result. Tests wait for
 * the preview on real time while stepping the looper, accept it, and then read the MRZ fields and
 * the cropped page. One test checks that the MRZ of a cancelled scan does not carry over into the
 * next one.
 */
package com.dalratix.idplus.scanner.passport

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.error.DocumentScanError
import com.dalratix.idplus.scanner.ScannerTest
import com.dalratix.idplus.sdk.release.R
import com.otaliastudios.cameraview.StandInCameraDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage

@RunWith(RobolectricTestRunner::class)
class PassportScannerActivityTest : ScannerTest() {
    @Before
    fun clearTheResult() {
        // Shared static result; cleared so nothing from an earlier test is read.
        SDKAppDataPublic.successfulScanningResult = null
    }

    @Test
    fun readsTheMrzOfThePageAndReturnsItWithTheCroppedPage() {
        // The picture carries the MRZ, so the screen should reach the preview without the manual
        // button.
        val activity = start(page(MRZ))
        // MRZ read from the frames → picture → preview
        waitFor(90) { idle(); activity.onPreview }
        idle(6000)
        activity.findViewById<View>(R.id.acceptImage)!!.performClick()
        waitFor(60) { idle(20); activity.isFinishing }

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertNull(result.resultIntent.getStringExtra("error"))
        val scan = SDKAppDataPublic.successfulScanningResult!!
        val mrz = scan.mrzData!!
        assertEquals("L898902C3", mrz.documentNumber)
        assertEquals("ERIKSSON", mrz.lastName)
        assertEquals("ANNA MARIA", mrz.firstName)
        assertEquals("UTO", mrz.nationality)
        assertEquals("F", mrz.sex)
        // From 740812 and 120415 in the MRZ: the two-digit years 74 and 12 become 1974 and 2012.
        assertEquals("1974-08-12", mrz.birthDate.let { "${it!!.year}-${it.month}-${it.day}" })
        assertEquals("2012-04-15", mrz.expirationDate.let { "${it!!.year}-${it.month}-${it.day}" })
        // the page cut from the picture: the page's shape, not the picture's
        val cropped = BitmapFactory.decodeByteArray(scan.passportImage, 0, scan.passportImage!!.size)
        // 800/600 ≈ 1.33 within 0.08; the whole 1000x1468 picture, at about 0.68, would fail.
        assertEquals(PAGE_W.toDouble() / PAGE_H, cropped.width.toDouble() / cropped.height, 0.08)
        assertNotNull(scan.passportImageLarge)
    }

    @Test
    fun aPageWithoutMrzTakenManuallyGivesTheErrorWhenTheBarcodeCheckIsOn() {
        val activity = start(page(null))
        // no MRZ: the manual button comes after the timer (config.json: 10 s)
        waitFor(60) { idle(200); activity.findViewById<View>(R.id.photoManualButton)!!.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.photoManualButton)!!.performClick()
        waitFor(60) { idle(); activity.onPreview }
        idle(6000)
        activity.findViewById<View>(R.id.acceptImage)!!.performClick()
        waitFor(30) { idle(20); activity.isFinishing }

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The code is still RESULT_OK; the missing MRZ is reported through the error extra.
        assertEquals(DocumentScanError("MRZ code not detected").toJSON(), result.resultIntent.getStringExtra("error"))
        assertNull(SDKAppDataPublic.successfulScanningResult!!.mrzData)
        assertNotNull(SDKAppDataPublic.successfulScanningResult!!.passportImage)
    }

    @Test
    fun aNewScanDoesNotTakeTheMrzOfAnEarlierOne() {
        StandInCameraDevice.show(app, page(MRZ))
        // Kept as a controller so the screen can be taken through pause, stop and destroy.
        val earlier = Robolectric.buildActivity(PassportScannerActivity::class.java, Intent(app, PassportScannerActivity::class.java)).setup()
        waitFor(90) { idle(); earlier.get().onPreview }
        // Cancelled after its preview, which comes only once the MRZ has been read from the
        // frames.
        earlier.get().onBackPressed()
        earlier.pause().stop().destroy()

        start(page(null))
        // The !! needs starting a scan to put a result in place; its mrzData must be null, since
        // this page has no MRZ.
        assertNull(SDKAppDataPublic.successfulScanningResult!!.mrzData)
    }

    @Test
    fun backCancelsWithTheErrorJson() {
        val activity = start(page(null))
        // Pressed right after start, before anything is read.
        activity.onBackPressed()
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_CANCELED, result.resultCode)
        assertEquals(DocumentScanError("Scan cancelled by user").toJSON(), result.resultIntent.getStringExtra("error"))
        assertTrue(activity.isFinishing)
    }

    private fun start(image: ByteArray) = start(PassportScannerActivity::class.java, image)

    /** A passport data page with a photo and, when given, a two-line MRZ, on a dark table. */
    private fun page(mrz: List<String>?): ByteArray {
        // Same 1000x1468 size as the licence side pictures; the page spans x 100 to 900 and y 340
        // to 940.
        val image = BufferedImage(1000, 1468, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color(45, 45, 50)
        g.fillRect(0, 0, 1000, 1468)
        g.color = Color(236, 228, 205)
        g.fillRect(PAGE_X, PAGE_Y, PAGE_W, PAGE_H)
        // the photo: hair, face, eyes, mouth
        g.color = Color(60, 40, 10)
        // The photo sits inside the page, from x 140 to 340 and y 400 to 650.
        g.fillOval(140, 400, 200, 180)
        g.color = Color(215, 170, 135)
        g.fillOval(155, 430, 170, 220)
        g.color = Color(40, 30, 30)
        g.fillOval(190, 500, 30, 17)
        g.fillOval(255, 500, 30, 17)
        g.color = Color(150, 50, 50)
        g.fillOval(208, 590, 64, 19)
        g.color = Color(50, 50, 60)
        g.font = Font("DejaVu Sans", Font.BOLD, 30)
        g.drawString("PASSPORT", 420, 420)
        g.font = Font("DejaVu Sans", Font.PLAIN, 22)
        g.drawString("Surname  ERIKSSON", 420, 500)
        g.drawString("Given names  ANNA MARIA", 420, 560)
        g.drawString("Nationality  UTOPIAN", 420, 620)
        g.color = Color.BLACK
        g.font = Font("DejaVu Sans Mono", Font.PLAIN, 30)
        // Monospaced so every MRZ character has the same width; the lines sit at y 830 and 878,
        // inside the page.
        mrz?.forEachIndexed { i, line -> g.drawString(line, 110, 830 + i * 48) }
        g.dispose()
        return jpeg(image)
    }

    companion object {
        const val PAGE_X = 100
        const val PAGE_Y = 340
        const val PAGE_W = 800
        const val PAGE_H = 600
        /**
         * Two lines of 44 characters; the second is the first MrzReaderTest line without its OCR
         * slips.
         */
        val MRZ = listOf(
            "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
            "L898902C36UTO7408122F1204159ZE184226B<<<<<10"
        )
    }
}
