/*
 * Tests NorrilinImagePreparation's cropping, detection, scoring and image signing on scenes drawn
 * with AWT. scene paints a light card tilted on a table, and bitmap turns any BufferedImage into
 * an Android Bitmap through a PNG round trip. evaluate calls evaluateImage and waits on a latch
 * for the single NorrilinImage or NorrilinError that the listener receives. Each test first
 * initializes the SDK with ImageProcessorInitializer, and the last test passes an expired token to
 * show the calls then throw.
 */
package com.norrilin.acuantimagepreparation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.exifinterface.media.ExifInterface
import com.norrilin.acuantcommon.NorrilinTestSupport
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.type.ProcessingMode
import com.norrilin.acuantimagepreparation.background.EvaluateImageListener
import com.norrilin.acuantimagepreparation.initializer.ImageProcessorInitializer
import com.norrilin.acuantimagepreparation.model.CroppingData
import com.norrilin.acuantimagepreparation.model.DetectData
import com.norrilin.acuantimagepreparation.model.NorrilinImage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.awt.BasicStroke
import java.awt.Font
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.awt.image.ConvolveOp
import java.awt.image.Kernel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ImagePreparationTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun evaluateImageCropsScoresAndSignsATiltedCard() {
        assertNull(NorrilinTestSupport.initialize(app, listOf(ImageProcessorInitializer())))
        val image = evaluate(bitmap(scene())) as NorrilinImage

        // The crop's proportions must match the card's 856/540, about 1.585, within 0.04, both as
        // measured and as reported by aspectRatio.
        assertEquals(CARD_W / CARD_H, image.image.width.toFloat() / image.image.height, 0.04f)
        assertEquals(CARD_W / CARD_H, image.aspectRatio, 0.04f)
        assertTrue(image.isCorrectAspectRatio)
        assertFalse(image.isPassport)
        assertTrue(image.dpi >= 600)
        // The corners of the crop are the card's, not the dark background.
        for ((x, y) in listOf(15 to 15, image.image.width - 15 to image.image.height - 15)) {
            assertTrue(Color.red(image.image.getPixel(x, y)) > 150)
        }
        assertTrue(image.sharpness in 1..100 && image.glare in 0..100)
        // The EXIF image description holds a JSON object whose cvml part records the cropping
        // result.
        val description = ExifInterface(ByteArrayInputStream(image.rawBytes)).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)
        val cvml = JSONObject(description!!).getJSONObject("cvml")
        assertEquals("ID1", cvml.getJSONObject("cropping").getString("idsize"))
        assertTrue(cvml.getString("version").startsWith("ZMiniCard"))

        // verify accepts the untouched output.
        assertTrue(NorrilinImagePreparation.verify(image))
        // Changes one byte 200 from the end of the JPEG; the file written from those bytes is then
        // paired with the same bitmap, and verify must reject it.
        val changed = image.rawBytes.also { it[it.size - 200] = (it[it.size - 200] + 1).toByte() }
        val file = File(app.cacheDir, "changed.jpg").apply { writeBytes(changed) }
        assertFalse(NorrilinImagePreparation.verify(NorrilinImage(image.image, file.path)))
    }

    @Test
    fun aCardWithADarkHeaderBandIsCutWhole() {
        assertNull(NorrilinTestSupport.initialize(app, listOf(ImageProcessorInitializer())))
        val blue = java.awt.Color(30, 70, 160)
        // A brown table and a blue header band check that the band is kept as part of the card.
        val image = evaluate(bitmap(scene(table = java.awt.Color(110, 80, 55), header = blue))) as NorrilinImage

        assertEquals(CARD_W / CARD_H, image.aspectRatio, 0.04f)
        assertTrue(image.isCorrectAspectRatio)
        assertFalse(image.isPassport)
        // The header band is the top of the crop.
        val top = image.image.getPixel(image.image.width / 2, 20)
        assertTrue(Color.blue(top) > 130 && Color.red(top) < 60)
        val cvml = JSONObject(ExifInterface(ByteArrayInputStream(image.rawBytes)).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)!!)
        assertEquals("ID1", cvml.getJSONObject("cvml").getJSONObject("cropping").getString("idsize"))
    }

    @Test
    fun widelySpacedMrzLinesAreFoundTogether() {
        assertNull(NorrilinTestSupport.initialize(app, listOf(ImageProcessorInitializer())))
        val page = BufferedImage(1250, 880, BufferedImage.TYPE_INT_RGB)
        page.createGraphics().apply {
            color = java.awt.Color(236, 232, 222)
            fillRect(0, 0, 1250, 880)
            color = java.awt.Color(30, 30, 35)
            font = Font("DejaVu Sans Mono", Font.PLAIN, 44) // 32 px capitals
            drawString("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<", 40, 730)
            drawString("L898902C36UTO7408122F1204159ZE184226B<<<<<10", 40, 810)
        }
        val mrz = NorrilinImagePreparation.detectMrz(DetectData(bitmap(page)))
        assertNull(mrz.error)
        // points[0] must lie above the first line's capital tops (730 - 32 = 698) and points[3]
        // below the second baseline, so one region spans both lines.
        assertTrue(mrz.points[0].y < 730 - 32 && mrz.points[3].y > 810)
        val crop = NorrilinImagePreparation.cropMrz(DetectData(bitmap(page)), mrz).image
        // Two bands of print in the crop: rows with ink, each after a blank one.
        val inked = (0 until crop.height).map { y -> (0 until crop.width).any { x -> Color.red(crop.getPixel(x, y)) < 100 } }
        // Counts transitions from a blank row to an inked one: rows F, F, T, T, F, T give 2, one
        // per MRZ line.
        assertEquals(2, inked.zipWithNext().count { (above, row) -> !above && row })
    }

    @Test
    fun aDataCaptureCropLeavesLaterDetectionAtTheNormalResolution() {
        assertNull(NorrilinTestSupport.initialize(app, listOf(ImageProcessorInitializer())))
        // the card's long side of about 1280 pixels is about 380 dpi
        val large = bitmap(BufferedImage(2100, 1500, BufferedImage.TYPE_INT_RGB).apply { createGraphics().drawImage(scene(), 0, 0, 2100, 1500, null) })
        // The crop result is discarded; only its effect on the following detect call is checked.
        ImageProcessing.crop(CroppingData(large), ProcessingMode.DataCapture)
        // Detection on the same bitmap must still give -8, the outcome at the normal resolution
        // that the test name refers to.
        assertEquals(-8, NorrilinImagePreparation.detect(DetectData(large)).error.errorCode)
    }

    @Test
    fun imageWithoutADocumentIsNotCropped() {
        assertNull(NorrilinTestSupport.initialize(app, listOf(ImageProcessorInitializer())))
        val empty = BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB)
        // An all-black frame holds no document and gives -6.
        assertEquals(-6, (evaluate(bitmap(empty)) as NorrilinError).errorCode)
    }

    @Test
    fun blurLowersSharpnessAndABrightSpotRaisesGlare() {
        assertNull(NorrilinTestSupport.initialize(app, listOf(ImageProcessorInitializer())))
        val sharp = scene()
        // A 9 x 9 box blur whose weights sum to 1; EDGE_NO_OP leaves the border pixels unblurred.
        val blurred = ConvolveOp(Kernel(9, 9, FloatArray(81) { 1f / 81 }), ConvolveOp.EDGE_NO_OP, null).filter(sharp, null)
        assertTrue(NorrilinImagePreparation.sharpness(bitmap(sharp)) > NorrilinImagePreparation.sharpness(bitmap(blurred)))

        // A 120-pixel white disc drawn near the image centre, on the card.
        val spot = scene().apply { createGraphics().apply { color = java.awt.Color.WHITE; fillOval(640, 420, 120, 120) } }
        assertTrue(NorrilinImagePreparation.glare(bitmap(spot)) > NorrilinImagePreparation.glare(bitmap(sharp)))
    }

    @Test
    fun expiredTokenLeavesImageCallsRefused() {
        // A negative lifetime gives a token that has already expired when it is used; initialize
        // still returns no error.
        val token = StandInServer.start().issueToken("ozone", -60)
        assertNull(NorrilinTestSupport.initialize(app, listOf(ImageProcessorInitializer()), token))
        val card = bitmap(scene())
        assertThrows(IllegalStateException::class.java) {
            NorrilinImagePreparation.evaluateImage(app, CroppingData(card), listener { })
        }
        // sharpness is refused too, not only the asynchronous call.
        assertThrows(IllegalStateException::class.java) { NorrilinImagePreparation.sharpness(card) }
    }

    /** The result given to the listener: a NorrilinImage or a NorrilinError. */
    private fun evaluate(bitmap: Bitmap): Any {
        val done = CountDownLatch(1)
        var result: Any? = null
        NorrilinImagePreparation.evaluateImage(app, CroppingData(bitmap), listener {
            result = it
            done.countDown()
        })
        // Fails the test after 60 seconds without a callback; once the latch opens, result holds
        // the listener's value.
        assertTrue(done.await(60, TimeUnit.SECONDS))
        return result!!
    }

    private fun listener(answer: (Any) -> Unit) = object : EvaluateImageListener {
        override fun onSuccess(image: NorrilinImage) = answer(image)
        override fun onError(error: NorrilinError) = answer(error)
    }

    /** A light ID-1 card with print, tilted on a dark table; with a header, a band of it across the top. */
    private fun scene(table: java.awt.Color = java.awt.Color(35, 38, 45), header: java.awt.Color? = null): BufferedImage {
        val image = BufferedImage(1400, 1000, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            color = table
            fillRect(0, 0, 1400, 1000)
            // The rotation is 10 degrees about the image centre (700, 500), and the translation
            // centres the card on that point before it is drawn.
            rotate(Math.toRadians(10.0), 700.0, 500.0)
            translate(700 - CARD_W / 2.0, 500 - CARD_H / 2.0)
            color = java.awt.Color(228, 224, 212)
            fillRoundRect(0, 0, CARD_W.toInt(), CARD_H.toInt(), 30, 30)
            header?.let {
                color = it
                // Clipping to the card's rounded outline keeps the band's top corners rounded like
                // the card's.
                clip(RoundRectangle2D.Float(0f, 0f, CARD_W, CARD_H, 30f, 30f))
                fillRect(0, 0, CARD_W.toInt(), 80)
            }
            color = java.awt.Color(60, 60, 70)
            stroke = BasicStroke(3f)
            drawRect(40, 120, 220, 280)
            font = Font(Font.MONOSPACED, Font.BOLD, 34)
            for (line in 0 until 8) drawString("SPECIMEN LINE $line 0123", 300, 150 + line * 45)
        }
        return image
    }

    private fun bitmap(image: BufferedImage): Bitmap {
        // ImageIO encodes to PNG and BitmapFactory decodes it, which turns the AWT image into an
        // Android Bitmap.
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    private companion object {
        /**
         * The proportions of an ID-1 card, 85.6 by 54 mm; kept as Float so that CARD_W / CARD_H is
         * the Float ratio the asserts compare against.
         */
        const val CARD_W = 856f
        const val CARD_H = 540f
    }
}
