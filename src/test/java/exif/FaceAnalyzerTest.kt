/*
 * Checks the FaceAnalyzer instances that AnalyzerFactory builds against synthetic frames. frame()
 * paints a 400x400 scene with Java AWT, encodes it to PNG and decodes that into an Android Bitmap.
 * status() feeds the frame to analyze with a FaceFeature for the face box, or with none for a null
 * box. The cases cover the NO_FACE, TOO_BRIGHT, TOO_FAR, TOO_CLOSE and READY statuses, the crop,
 * quality and metrics the analyzer keeps after a call, the threshold and focal scale inputs, and
 * the Camera1 torch callback.
 */
package exif

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import camera.CameraMetrics
import camera.CameraUtils
import com.iproov.sdk.cameray.CameraApi
import com.iproov.sdk.cameray.CameraSource
import com.iproov.sdk.cameray.CameraVersion
import com.iproov.sdk.face.model.FaceFeature
import facefeedback.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FaceAnalyzerTest {
    /**
     * Every onStateChanged value in order; the Camera1 test uses it to check that a repeated
     * setTorch(true) is reported once.
     */
    private val torchStates = mutableListOf<Boolean>()
    private val callback = object : FaceAnalyzer.Callback {
        override fun onStateChanged(z: Boolean) { torchStates += z }
        override fun onDone() {}
    }

    /**
     * Builds through the factory with fixed camera inputs: the given focal scale, a closest zoom
     * index that is always 0, a max zoom of 1.0 and a frame source that always answers 4.2f. A
     * null version yields null, as the factory test asserts.
     */
    private fun analyzer(version: CameraVersion?, focalScale: Double = 1.0): FaceAnalyzer? {
        val metrics = object : CameraMetrics {
            override fun getFocalScale(api: CameraApi, version: Float?) = focalScale
            override fun findClosestIndex(api: CameraApi, target: Float?, zooms: List<Int>) = 0
            override fun getMaxZoom() = 1.0
        }
        return AnalyzerFactory.create(RuntimeEnvironment.getApplication(), CameraSource { version },
            FrameSource { 4.2f }, callback, metrics)
    }

    /** A 400x400 grey frame with a skin-coloured face (and darker eyes and mouth) in [box]. */
    private fun frame(box: RectF?, background: Color = Color.GRAY): Bitmap {
        val image = BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = background
        g.fillRect(0, 0, 400, 400)
        if (box != null) {
            // For the READY box (100, 80, 300, 340), w = 200 and h = 260, which gives 20x21 eyes
            // at (160, 184) and (220, 184) and a 40x13 mouth at (180, 262).
            val x = box.left.toInt(); val y = box.top.toInt(); val w = box.width().toInt(); val h = box.height().toInt()
            g.color = Color(200, 150, 120)
            g.fillOval(x, y, w, h)
            g.color = Color(60, 40, 30)
            g.fillOval(x + w * 3 / 10, y + h * 2 / 5, w / 10, h / 12)
            g.fillOval(x + w * 6 / 10, y + h * 2 / 5, w / 10, h / 12)
            g.fillRect(x + w * 2 / 5, y + h * 7 / 10, w / 5, h / 20)
        }
        g.dispose()
        // PNG bytes carry the AWT image over to an Android Bitmap, which BitmapFactory decodes.
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    private fun status(analyzer: FaceAnalyzer, box: RectF?, background: Color = Color.GRAY): Status =
        analyzer.analyze(frame(box, background), box?.let { FaceFeature(it, 400) }).status

    @Test
    fun analyzeClassifiesFrames() {
        val analyzer = analyzer(CameraVersion.CAMERA2)!!
        val good = RectF(100f, 80f, 300f, 340f)

        assertEquals(Status.NO_FACE, status(analyzer, null))
        // With no face, the analyzer keeps quality at 0 and holds no crop.
        assertEquals(0.0, analyzer.quality, 0.0)
        assertNull(analyzer.croppedBitmap)

        // A white frame reads TOO_BRIGHT even though a face box of READY size is passed with it.
        assertEquals(Status.TOO_BRIGHT, analyzer.analyze(frame(null, Color.WHITE), FaceFeature(good, 400)).status)
        // A 60x80 box is TOO_FAR; the 380x400 box below is TOO_CLOSE.
        assertEquals(Status.TOO_FAR, status(analyzer, RectF(170f, 170f, 230f, 250f)))
        assertEquals(Status.TOO_CLOSE, status(analyzer, RectF(10f, 0f, 390f, 400f)))

        val result = analyzer.analyze(frame(good), FaceFeature(good, 400))
        assertEquals(Status.READY, result.status)
        // After a READY frame, the analyzer keeps an 80-pixel-wide crop and these two metric
        // values.
        assertEquals(80, analyzer.croppedBitmap.width)
        assertEquals(1.0, result.metrics.toMap()["ld"])
        assertEquals(0.5, result.metrics.toMap()["sz"])
        assertTrue(analyzer.quality > 0.2)
        // a wide face at the frame's foot: inset by its vertical padding, the crop ends inside the frame
        val low = RectF(100f, 280f, 300f, 400f)
        analyzer.analyze(frame(low), FaceFeature(low, 400))
        // The 200x120 box reaches the frame's bottom edge at y = 400, and the crop comes out 72
        // pixels tall.
        assertEquals(72, analyzer.croppedBitmap.height)

        // The threshold stays on the analyzer: the same good frame that was READY now reads
        // TOO_BRIGHT.
        analyzer.setThreshold(0.3f)
        assertEquals(Status.TOO_BRIGHT, status(analyzer, good))
    }

    @Test
    fun focalScaleAndTorchReachTheCamera1Analyzer() {
        // a lens twice the reference focal length shows the face twice as large
        val analyzer = analyzer(CameraVersion.CAMERA1, focalScale = 2.0)!!
        assertTrue(analyzer is Camera1Analyzer)
        // The box that was READY at focal scale 1.0 is TOO_FAR at 2.0.
        assertEquals(Status.TOO_FAR, status(analyzer, RectF(100f, 80f, 300f, 340f)))
        analyzer.setTorch(true)
        analyzer.setTorch(true)
        // Two identical calls give a single callback, so only a change of torch state is reported.
        assertEquals(listOf(true), torchStates)
        // Metrics come back even for a frame without a face; tr reads 1.0 once the torch has been
        // turned on.
        val metrics = analyzer.analyze(frame(null), null).metrics.toMap()
        assertEquals(1.0, metrics["tr"])
        assertEquals(1.0, metrics["api"])
    }

    @Test
    fun factoryGivesNullForAnUnknownCameraVersion() {
        assertNull(analyzer(null))
    }

    @Test(expected = AnalysisException::class)
    fun faceBoxOutsideTheFrameFails() {
        // The box lies wholly outside the 400x400 frame, and analyze rejects it with
        // AnalysisException.
        analyzer(CameraVersion.CAMERA2)!!.analyze(frame(null), FaceFeature(RectF(500f, 500f, 700f, 700f), 400))
    }

    @Test
    fun rationalsParse() {
        assertEquals(0.04, CameraUtils.parseExifDouble("1/25")!!, 1e-9)
        // A zero denominator and non-numeric parts both give null rather than a number or an
        // exception.
        assertNull(CameraUtils.parseExifDouble("1/0"))
        assertNull(CameraUtils.parseExifDouble("a/b"))
    }
}
