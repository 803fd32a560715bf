/*
 * Turns camera frames and JPEGs into upright bitmaps, cuts them to the region a view covers on
 * screen, and searches them for a document outline. Pixels pass between bitmaps, int arrays and
 * RGBA Mats through toMat and produceBitmap. The search runs on a grey copy at most 480 px wide,
 * and found corners are divided by that scale before the full-size image is cut.
 */
package com.dalratix.idplus.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import androidx.exifinterface.media.ExifInterface
import com.dalratix.idplus.model.edge.CropData
import com.dalratix.idplus.model.edge.DocumentSides
import com.dalratix.idplus.model.edge.EdgeData
import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The scanners' image steps: decoding, rotation, cropping to the on-screen mask, and the document
 * edge and brightness checks (OpenCV). Pixels are handled as arrays, not drawn on a canvas.
 */
object ImageUtil {
    private const val DETECTION_WIDTH = 480.0
    /**
     * Mean grey level, out of 255, below which the image counts as too dark.
     */
    private const val BRIGHTNESS_MIN = 60.0

    fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        return out.toByteArray()
    }

    fun toBitmap(data: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(data, 0, data.size)

    /** EXIF orientation in degrees, null when unreadable. */
    fun getPictureRotation(data: ByteArray): Float? = try {
        // Only the three plain rotations map to angles; flipped and transposed orientations, like
        // a missing tag, give 0.
        when (ExifInterface(ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    } catch (e: Exception) {
        null
    }

    /** Turns the bitmap clockwise by a multiple of 90 degrees. */
    fun rotate(bitmap: Bitmap, angle: Float): Bitmap? {
        // Rounds to whole turns, truncating toward zero, and folds negatives into 0 to 3: 45 gives
        // 0, 450 gives 1, and -90 gives 3, a quarter turn counter-clockwise.
        val turns = ((angle.roundToInt() / 90) % 4 + 4) % 4
        if (turns == 0) return bitmap
        val w = bitmap.width
        val h = bitmap.height
        val src = IntArray(w * h)
        bitmap.getPixels(src, 0, w, 0, 0, w, h)
        val ow = if (turns == 2) w else h
        val oh = if (turns == 2) h else w
        val out = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            // Turn 1 sends the top-left pixel to the top-right corner (h-1, 0), so it turns
            // clockwise; turn 3 reverses it.
            val (nx, ny) = when (turns) {
                1 -> Pair(h - 1 - y, x)
                2 -> Pair(w - 1 - x, h - 1 - y)
                else -> Pair(y, w - 1 - x)
            }
            out[ny * ow + nx] = src[y * w + x]
        }
        return Bitmap.createBitmap(out, ow, oh, Bitmap.Config.ARGB_8888)
    }

    /**
     * An NV21 camera frame as a bitmap (turned upright from the sensor's quarter turn when
     * applyRotation), cropped to the part the mask view covers on screen.
     */
    fun cropNV21WithMask(nv21: ByteArray, width: Int, height: Int, mask: View, applyRotation: Boolean): Bitmap? {
        // NV21 holds a full-size luma plane followed by one interleaved V,U pair per 2 by 2 block
        // of pixels.
        val argb = IntArray(width * height)
        val frame = width * height
        for (y in 0 until height) for (x in 0 until width) {
            // Luma 16 maps to 0 and 235 to about 255; chroma is centred on 128.
            val lum = max((nv21[y * width + x].toInt() and 0xff) - 16, 0) * 1.164f
            // Row y/2 of the chroma plane, at the even x: pixel (5, 3) reads V at frame + width +
            // 4 and U one byte later.
            val uv = frame + (y shr 1) * width + (x and 1.inv())
            val v = (nv21[uv].toInt() and 0xff) - 128
            val u = (nv21[uv + 1].toInt() and 0xff) - 128
            val r = (lum + 1.596f * v).roundToInt().coerceIn(0, 255)
            val g = (lum - 0.813f * v - 0.391f * u).roundToInt().coerceIn(0, 255)
            val b = (lum + 2.018f * u).roundToInt().coerceIn(0, 255)
            argb[y * width + x] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
        }
        var bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
        if (applyRotation) bitmap = rotate(bitmap, 90f) ?: return null
        return cropToView(bitmap, mask)
    }

    /** Scaled down to the mask's width on screen (480 px when it has none). */
    fun lowSizeBmp(bitmap: Bitmap, mask: View): Bitmap {
        // A 1920 by 1080 bitmap with an unlaid-out mask gets target 480 and height 1080 * 480 /
        // 1920 = 270; narrower bitmaps are returned unchanged, never enlarged.
        val target = if (mask.width > 0) mask.width else DETECTION_WIDTH.toInt()
        if (bitmap.width <= target) return bitmap
        return scale(bitmap, target, bitmap.height * target / bitmap.width)
    }

    /**
     * The JPEG decoded, turned by angle (its EXIF rotation when null) and, when shouldCrop, cut to
     * the part the crop view covers on screen; shouldCenter maps the view onto the picture as the
     * centred camera preview shows it.
     */
    fun cropJPEGImageAutoRotate(
        data: ByteArray,
        cropView: View,
        shouldCenter: Boolean,
        shouldCrop: Boolean,
        angle: Float?,
        needYUV: Boolean
    ): Bitmap? {
        val decoded = toBitmap(data) ?: return null
        // angle wins over the EXIF value, and a null or unreadable EXIF value means no turn.
        val upright = rotate(decoded, angle ?: getPictureRotation(data) ?: 0f) ?: return null
        if (!shouldCrop) return upright
        return cropToView(upright, cropView, shouldCenter)
    }

    /** The document found on a scaled-down copy of the crop, with its edges and brightness. */
    fun fetchLowResCrop(bitmap: Bitmap, mask: View, applyOtsu: Boolean, activity: Activity): CropData =
        findDocument(bitmap, DocumentSides.ThreeSides, applyOtsu)

    /** As fetchLowResCrop, for a picture: the document cut at the picture's resolution. */
    fun fetchHighResCrop(bitmap: Bitmap, mask: View, sides: DocumentSides, rotate90Degrees: Boolean, activity: Activity): CropData {
        val source = if (rotate90Degrees) rotate(bitmap, 90f) ?: bitmap else bitmap
        return findDocument(source, sides, false)
    }

    private fun findDocument(bitmap: Bitmap, sides: DocumentSides, applyOtsu: Boolean): CropData {
        val edgeData = EdgeData(false, false, null)
        // Without OpenCV the whole bitmap comes back, counted as bright enough, with nothing
        // detected.
        if (!OpenCVLoader.initDebug()) return CropData(bitmap, true, edgeData)
        val color = toMat(bitmap)
        val scale = min(1.0, DETECTION_WIDTH / bitmap.width)
        val gray = scaledGray(color, scale)
        val brightEnough = Core.mean(gray).`val`[0] >= BRIGHTNESS_MIN
        val largest = largestOutline(gray, applyOtsu)
        var cropped = bitmap
        if (largest != null) {
            val corners = corners(largest)
            if (corners != null) {
                edgeData.edgeDetectedAllSides = true
                edgeData.edgeDetectedThreeSides = true
                // Corners are divided by scale to reach full size: (100, 50) at scale 0.25 becomes
                // (400, 200), and the full-colour image is warped.
                edgeData.croppedImage = warp(color, corners.map { Point(it.x / scale, it.y / scale) })
            } else if (sides == DocumentSides.ThreeSides && countSides(largest.toArray(), Imgproc.boundingRect(largest)) >= 3) {
                val box = Imgproc.boundingRect(largest)
                edgeData.edgeDetectedThreeSides = true
                // The box is scaled up and trimmed to the image; clone copies the pixels, since a
                // Mat made from a Rect shares its source's data.
                edgeData.croppedImage = Mat(color, Rect(
                    (box.x / scale).toInt(), (box.y / scale).toInt(),
                    min((box.width / scale).toInt(), color.cols() - (box.x / scale).toInt()),
                    min((box.height / scale).toInt(), color.rows() - (box.y / scale).toInt())
                )).clone()
            }
            edgeData.croppedImage?.let { cropped = produceBitmap(it) }
        }
        return CropData(cropped, brightEnough, edgeData)
    }

    /**
     * The corners of the document in the bitmap (top left, top right, bottom right, bottom left),
     * found as findDocument finds them; null when there is no four-cornered outline.
     */
    fun documentCorners(bitmap: Bitmap): List<Point>? {
        // Same scale and search as findDocument without Otsu, so the corners match its four-corner
        // case in full-size coordinates.
        val scale = min(1.0, DETECTION_WIDTH / bitmap.width)
        val outline = largestOutline(scaledGray(toMat(bitmap), scale), false) ?: return null
        return corners(outline)?.map { Point(it.x / scale, it.y / scale) }
    }

    private fun scaledGray(color: Mat, scale: Double): Mat {
        val gray = Mat()
        Imgproc.cvtColor(color, gray, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.resize(gray, gray, Size(color.cols() * scale, color.rows() * scale))
        return gray
    }

    /** The largest outline among the image's edges, when it covers more than a fifth of the image. */
    private fun largestOutline(gray: Mat, applyOtsu: Boolean): MatOfPoint? {
        val edges = Mat()
        Imgproc.GaussianBlur(gray, edges, Size(5.0, 5.0), 0.0)
        if (applyOtsu) {
            // Otsu picks the black-white threshold from the histogram itself, so the 0.0 passed is
            // ignored.
            Imgproc.threshold(edges, edges, 0.0, 255.0, Imgproc.THRESH_BINARY + Imgproc.THRESH_OTSU)
        } else {
            // Canny marks edges with hysteresis thresholds 50 and 150; dilating with a 3 by 3
            // block closes small gaps so the outline forms one contour.
            Imgproc.Canny(edges, edges, 50.0, 150.0)
            Imgproc.dilate(edges, edges, Mat.ones(3, 3, CvType.CV_8U))
        }
        val contours = ArrayList<MatOfPoint>()
        // RETR_EXTERNAL keeps outer outlines only, and CHAIN_APPROX_NONE keeps every boundary
        // pixel, which countSides relies on when it counts points.
        Imgproc.findContours(edges, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE)
        val area = gray.rows() * gray.cols()
        // At 480 by 270 there are 129600 pixels, so the largest outline must enclose over 25920;
        // otherwise, or with no contour, null.
        return contours.maxByOrNull { Imgproc.contourArea(it) }?.takeIf { Imgproc.contourArea(it) > area * 0.2 }
    }

    /** The outline's four corners, top left, top right, bottom right, bottom left; null unless it is a convex quadrilateral. */
    private fun corners(outline: MatOfPoint): List<Point>? {
        val curve = MatOfPoint2f(*outline.toArray())
        val approx = MatOfPoint2f()
        // The tolerance is 2% of the perimeter, so slightly curved or jagged sides collapse to
        // straight ones.
        Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true)
        val corners = approx.toArray()
        if (corners.size != 4 || !Imgproc.isContourConvex(MatOfPoint(*corners))) return null
        val bySum = corners.sortedBy { it.x + it.y }
        val byDiff = corners.sortedBy { it.y - it.x }
        // Top left has the smallest x+y, bottom right the largest; top right has the smallest y-x,
        // bottom left the largest. For (10,10), (200,12), (205,300), (8,295) the sums are 20, 212,
        // 505, 303.
        return listOf(bySum.first(), byDiff.first(), bySum.last(), byDiff.last())
    }

    /** Sides of the box along which the contour runs for at least half their length. */
    private fun countSides(points: Array<Point>, box: Rect): Int {
        val tolerance = max(3.0, min(box.width, box.height) * 0.03)
        val top = points.count { it.y - box.y < tolerance }
        val bottom = points.count { box.y + box.height - it.y < tolerance }
        val left = points.count { it.x - box.x < tolerance }
        val right = points.count { box.x + box.width - it.x < tolerance }
        // A side counts when at least half its length in points lies within the tolerance of it: a
        // 300 px wide box needs 150 points near its top.
        return listOf(top >= box.width / 2, bottom >= box.width / 2, left >= box.height / 2, right >= box.height / 2).count { it }
    }

    /** The quadrilateral (top left, top right, bottom right, bottom left) cut out and made straight. */
    fun warp(color: Mat, corners: List<Point>): Mat {
        val (tl, tr, br, bl) = corners
        val w = max(hypot(tr.x - tl.x, tr.y - tl.y), hypot(br.x - bl.x, br.y - bl.y))
        // Output size takes the longer of each pair of opposite edges: top 300 and bottom 310.2
        // give a width of 310.2.
        val h = max(hypot(bl.x - tl.x, bl.y - tl.y), hypot(br.x - tr.x, br.y - tr.y))
        val transform = Imgproc.getPerspectiveTransform(
            MatOfPoint2f(tl, tr, br, bl),
            MatOfPoint2f(Point(0.0, 0.0), Point(w - 1, 0.0), Point(w - 1, h - 1), Point(0.0, h - 1))
        )
        val out = Mat()
        Imgproc.warpPerspective(color, out, transform, Size(w, h))
        return out
    }

    /** Cuts the bitmap to the share of its window that the view covers (the whole bitmap when not laid out). */
    private fun cropToView(bitmap: Bitmap, view: View, center: Boolean = true): Bitmap? {
        val root = view.rootView
        if (view.width == 0 || view.height == 0 || root.width == 0 || root.height == 0) return bitmap
        val location = IntArray(2)
        view.getLocationInWindow(location)
        // The preview fills its window centred: the bitmap's part that shows has the window's shape.
        var shownW = bitmap.width.toDouble()
        var shownH = bitmap.height.toDouble()
        if (center) {
            // A 1080 by 1920 bitmap in a 1080 by 2340 window is wider in shape, so shownW = 1920 *
            // 1080 / 2340 = 886, hiding about 97 px each side. Without center the bitmap is
            // stretched over the window.
            if (shownW / shownH > root.width.toDouble() / root.height) shownW = shownH * root.width / root.height
            else shownH = shownW * root.height / root.width
        }
        val offX = (bitmap.width - shownW) / 2
        val offY = (bitmap.height - shownH) / 2
        // Continuing, a view at window x 108 maps to bitmap x 97 + 108 * 886 / 1080 = 185; x and y
        // are clamped inside the bitmap.
        val x = (offX + location[0] * shownW / root.width).toInt().coerceIn(0, bitmap.width - 1)
        val y = (offY + location[1] * shownH / root.height).toInt().coerceIn(0, bitmap.height - 1)
        val w = min((view.width * shownW / root.width).toInt(), bitmap.width - x)
        val h = min((view.height * shownH / root.height).toInt(), bitmap.height - y)
        if (w <= 0 || h <= 0) return null
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, x, y, w, h)
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun scale(bitmap: Bitmap, w: Int, h: Int): Bitmap {
        val src = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(src, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Nearest neighbour with integer steps: scaling 1920 by 1080 to 480 by 270, output pixel
        // (10, 5) takes source pixel (40, 20).
        val out = IntArray(w * h) { i -> src[(i / w) * bitmap.height / h * bitmap.width + (i % w) * bitmap.width / w] }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    /** An RGBA OpenCV image of the bitmap. */
    fun toMat(bitmap: Bitmap): Mat {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val bytes = ByteArray(w * h * 4)
        for (i in pixels.indices) {
            val p = pixels[i]
            // toByte keeps the low 8 bits, so 0xff102030 gives R 0x10, G 0x20, B 0x30, A 0xff: the
            // ARGB int is reordered to RGBA bytes.
            bytes[i * 4] = (p shr 16).toByte()
            bytes[i * 4 + 1] = (p shr 8).toByte()
            bytes[i * 4 + 2] = p.toByte()
            bytes[i * 4 + 3] = (p ushr 24).toByte()
        }
        val mat = Mat(h, w, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
        return mat
    }
}
