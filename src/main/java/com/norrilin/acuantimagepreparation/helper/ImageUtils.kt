/*
 * Converts camera frames held in an Android Image in YUV 420 layout into Bitmaps, and pads bitmaps
 * with a white border. A frame is repacked into one NV21 array covering its crop rectangle,
 * compressed to JPEG at quality 100 through YuvImage, and then decoded by BitmapFactory. The
 * helpers keep no state between calls.
 */
package com.norrilin.acuantimagepreparation.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object ImageUtils {

    @JvmStatic
    fun addWhiteBorder(bmp: Bitmap, borderSize: Int = 10): Bitmap {
        val bmpWithBorder = Bitmap.createBitmap(
            bmp.width + borderSize * 2,
            bmp.height + borderSize * 2,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bmpWithBorder)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bmp, borderSize.toFloat(), borderSize.toFloat(), null)

        return bmpWithBorder
    }

    @JvmStatic
    fun imageToBitmapWithoutClosingSource(image: Image): Bitmap {
        val buffer = imageToByteArray(image)
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.size)
    }

    private fun imageToByteArray(image: Image): ByteArray {
        return imageNV21toJPEG(imageYUV420toNV21(image), image.width, image.height)
    }

    private fun imageNV21toJPEG(nv21: ByteArray, width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val yuv = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        yuv.compressToJpeg(Rect(0, 0, width, height), 100, out)
        return out.toByteArray()
    }

    private fun imageYUV420toNV21(image: Image): ByteArray {
        val format = image.format
        val planes = image.planes
        val width = image.cropRect.width()
        val height = image.cropRect.height()
        val ySize = width * height

        // For a YUV_420_888 image getBitsPerPixel gives 12, so a 640x480 crop needs 307200 Y bytes
        // plus 153600 chroma bytes, 460800 in all.
        val nv21 = ByteArray(ImageFormat.getBitsPerPixel(format) * ySize / 8)

        var rowStride: Int
        var pixelStride: Int
        var buffer: ByteBuffer
        var offset = 0
        var dstByteOffset = 1

        val output = ByteArray(planes[0].rowStride)
        val planesCount = planes.size
        for (i in 0 until planesCount) {
            // NV21 layout: Y plane first, then interleaved V/U
            when (i) {
                0 -> {
                    offset = 0
                    dstByteOffset = 1
                }
                // U bytes go to the odd positions after the Y block and V bytes (case 2) to the
                // even ones, which gives the V-first interleave that NV21 expects.
                1 -> {
                    offset = ySize + 1
                    dstByteOffset = 2
                }
                2 -> {
                    offset = ySize
                    dstByteOffset = 2
                }
            }

            buffer = planes[i].buffer
            rowStride = planes[i].rowStride
            pixelStride = planes[i].pixelStride

            // Chroma planes are subsampled by 2, so a 640x480 crop at (10,20) reads 320x240 chroma
            // samples starting at (5,10).
            val shift = if (i == 0) 0 else 1
            val w = width shr shift
            val h = height shr shift
            val top = image.cropRect.top shr shift
            val left = image.cropRect.left shr shift
            buffer.position(rowStride * top + left * pixelStride)
            for (row in 0 until h) {
                var length: Int
                if (pixelStride == 1 && dstByteOffset == 1) {
                    length = w
                    buffer.get(nv21, offset, length)
                    offset += w
                } else {
                    // The read stops at the row's last sample, so the final row never reaches past
                    // the end of a plane that has no trailing padding; for the same reason, the
                    // padding skip below is left out after the last row.
                    length = (w - 1) * pixelStride + 1
                    buffer.get(output, 0, length)
                    for (col in 0 until w) {
                        nv21[offset] = output[col * pixelStride]
                        offset += dstByteOffset
                    }
                }
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length)
                }
            }
        }
        return nv21
    }
}
