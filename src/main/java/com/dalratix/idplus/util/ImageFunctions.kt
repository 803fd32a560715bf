/*
 * OpenCV helpers working through ImageUtil: a bitmap becomes an RGBA Mat with ImageUtil.toMat, is
 * processed, and returns through produceBitmap. When OpenCVLoader.initDebug fails, each helper
 * returns an unprocessed fallback instead of throwing.
 */
package com.dalratix.idplus.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

private const val BLUR_VARIANCE_MIN = 50.0

/** Blurry when the variance of the Laplacian of the grey image is low (no sharp detail). */
fun Bitmap.isBlurry(): Boolean {
    if (!OpenCVLoader.initDebug()) return false
    val gray = Mat()
    Imgproc.cvtColor(ImageUtil.toMat(this), gray, Imgproc.COLOR_RGBA2GRAY)
    val laplacian = Mat()
    Imgproc.Laplacian(gray, laplacian, CvType.CV_64F)
    val mean = MatOfDouble()
    val deviation = MatOfDouble()
    Core.meanStdDev(laplacian, mean, deviation)
    val sd = deviation.toArray()[0]
    // The variance is the squared standard deviation: sd 6 gives 36, under 50, so blurry; sd 8
    // gives 64, sharp.
    return sd * sd < BLUR_VARIANCE_MIN
}

/** An OpenCV image (RGBA, RGB or grey) as a bitmap. */
fun produceBitmap(mat: Mat): Bitmap {
    val rgba = Mat()
    when (mat.channels()) {
        1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
        3 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA)
        else -> mat.copyTo(rgba)
    }
    val w = rgba.cols()
    val h = rgba.rows()
    val bytes = ByteArray(w * h * 4)
    rgba.get(0, 0, bytes)
    // Kotlin bytes are signed, so each is masked with 0xff before shifting; RGBA bytes 10 20 30 ff
    // become the ARGB int 0xff102030.
    val pixels = IntArray(w * h) { i ->
        ((bytes[i * 4 + 3].toInt() and 0xff) shl 24) or ((bytes[i * 4].toInt() and 0xff) shl 16) or
            ((bytes[i * 4 + 1].toInt() and 0xff) shl 8) or (bytes[i * 4 + 2].toInt() and 0xff)
    }
    return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
}

/** An unsharp mask: the image with its detail strengthened. */
fun sharpenImage(context: Context, bitmap: Bitmap): Bitmap {
    if (!OpenCVLoader.initDebug()) return bitmap
    val source = ImageUtil.toMat(bitmap)
    val blurred = Mat()
    Imgproc.GaussianBlur(source, blurred, Size(0.0, 0.0), 3.0)
    val sharp = Mat()
    // 1.5 times the source minus half the blur: source 100 with blur 80 gives 150 minus 40, so
    // 110.
    Core.addWeighted(source, 1.5, blurred, -0.5, 0.0, sharp)
    return produceBitmap(sharp)
}

/**
 * The document a detector found: the image turned upright by its rotation (quarter turns, or
 * degrees) and cut to the four corner points when there are four.
 */
fun saveCroppedImage(bitmap: Bitmap, rotation: Int, points: Array<PointF>?): Bitmap? {
    // Values 0 to 3 are read as quarter turns and anything else as degrees: 1 becomes 90, while 90
    // stays 90.
    val degrees = if (rotation in 0..3) rotation * 90 else rotation
    val upright = ImageUtil.rotate(bitmap, degrees.toFloat()) ?: return null
    // The points must be in the upright image's coordinates; any count but four leaves the image
    // uncut.
    if (points == null || points.size != 4 || !OpenCVLoader.initDebug()) return upright
    return produceBitmap(ImageUtil.warp(ImageUtil.toMat(upright), points.map { Point(it.x.toDouble(), it.y.toDouble()) }))
}
