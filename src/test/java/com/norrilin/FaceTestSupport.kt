/*
 * Draws face pictures for face tests and waits for asynchronous answers. face seeds one Random
 * with layout to pick every colour and position. It paints a background, a hair oval, a skin oval,
 * two eyes and a mouth, then blurs, adds Gaussian noise from a second seed and scales brightness.
 * The picture reaches the caller as an Android Bitmap decoded from PNG bytes. await drives the
 * main looper so that answers posted there can complete.
 */
package com.norrilin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Random
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Face pictures drawn for the face tests, and waiting for their answers. */
object FaceTestSupport {
    /** A face whose layout and colours follow [layout], with per-pixel noise, blurred [blur] times, darkened by [light]. */
    fun face(layout: Long, noise: Double = 10.0, noiseSeed: Long = layout, blur: Int = 0, light: Double = 1.0): Bitmap {
        // The same layout always gives the same geometry and colours, and since noiseSeed defaults
        // to layout, the same whole picture.
        val r = Random(layout)
        val image = BufferedImage(320, 400, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(r.nextInt(256), r.nextInt(256), r.nextInt(256))
        g.fillRect(0, 0, 320, 400)
        // cx falls in 100..219 and cy in 160..239, which keeps the skin oval inside the 320×400
        // canvas: cx − 80 ≥ 20, cx + 80 ≤ 299, cy − 110 ≥ 50, cy + 100 ≤ 339.
        val cx = 100 + r.nextInt(120)
        val cy = 160 + r.nextInt(80)
        g.color = Color(30 + r.nextInt(60), 20 + r.nextInt(40), 10)
        // The hair is painted before the skin, so the skin oval covers its lower part.
        g.fillOval(cx - 95, cy - 140, 190, 170)
        g.color = Color(190 + r.nextInt(50), 140 + r.nextInt(50), 110 + r.nextInt(40))
        g.fillOval(cx - 80, cy - 110, 160, 210)
        g.color = Color(40, 30, 30)
        // Two 28×16 eyes span cx − 45..cx − 17 and cx + 17..cx + 45, mirrored around cx.
        g.fillOval(cx - 45, cy - 40, 28, 16)
        g.fillOval(cx + 17, cy - 40, 28, 16)
        g.color = Color(150, 50, 50)
        g.fillOval(cx - 30, cy + 45, 60, 18)
        g.dispose()
        // Pixels come back as packed ints with R in bits 16–23, G in 8–15 and B in 0–7.
        var pixels = image.getRGB(0, 0, 320, 400, null, 0, 320)
        repeat(blur) { pixels = boxBlur(pixels, 320, 400) }
        val n = Random(noiseSeed)
        for (i in pixels.indices) {
            val c = IntArray(3) { k -> ((pixels[i] shr (16 - 8 * k)) and 0xff) }
            // Noise is added before the light factor, so light also scales the noise. For example,
            // v = 200 with no noise and light 0.5 gives 100. Results are clamped to 0..255 and
            // repacked without alpha.
            pixels[i] = c.fold(0) { acc, v -> (acc shl 8) or ((v + n.nextGaussian() * noise) * light).toInt().coerceIn(0, 255) }
        }
        image.setRGB(0, 0, 320, 400, pixels, 0, 320)
        // The picture is round-tripped through PNG because BitmapFactory decodes encoded bytes,
        // and PNG keeps every pixel exact.
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return BitmapFactory.decodeByteArray(png, 0, png.size)
    }

    /**
     * Each channel becomes the integer mean of a 5×5 window, counting only pixels inside the
     * image, so a corner averages 9 pixels and an edge pixel 15.
     */
    private fun boxBlur(p: IntArray, w: Int, h: Int) = IntArray(p.size) { i ->
        val x = i % w
        val y = i / w
        (0 until 3).fold(0) { acc, k ->
            var sum = 0
            var count = 0
            for (dy in -2..2) for (dx in -2..2) {
                val sx = x + dx
                val sy = y + dy
                if (sx in 0 until w && sy in 0 until h) {
                    sum += (p[sy * w + sx] shr (16 - 8 * k)) and 0xff
                    count++
                }
            }
            (acc shl 8) or (sum / count)
        }
    }

    /** Waits for the answer, running what is posted to the main thread meanwhile. */
    fun <T> await(answer: CompletableFuture<T>): T {
        val end = System.currentTimeMillis() + 20000
        while (!answer.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A zero-timeout get throws TimeoutException if the 20 s loop ended without an answer, and
        // rethrows a failure wrapped in ExecutionException.
        return answer.get(0, TimeUnit.SECONDS)
    }
}
