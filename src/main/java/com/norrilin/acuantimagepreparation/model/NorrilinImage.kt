/*
 * Pairs a bitmap with a backing image file at url and an ExifInterface opened on that file;
 * rawBytes saves pending EXIF changes into the file and returns its contents. writeToFile replaces
 * the file with new bytes under a fresh name in the cache directory and drops the EXIF handle.
 * destroy recycles the bitmap and deletes the file, after which neither should be used.
 */
package com.norrilin.acuantimagepreparation.model

import android.content.Context
import android.graphics.Bitmap

import androidx.exifinterface.media.ExifInterface

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID

class NorrilinImage(val image: Bitmap, internal var url: String) {

    var isPassport: Boolean = false
        internal set
    var dpi: Int = 0
        internal set
    var aspectRatio: Float = 0.0f
        internal set
    var isCorrectAspectRatio: Boolean = false
        internal set
    /**
     * Sharpness and glare stay -1 until they are set internally.
     */
    var sharpness: Int = -1
        internal set
    var glare: Int = -1
        internal set
    internal var exifInterface: ExifInterface?

    val rawBytes: ByteArray
        get() = combinedBytes

    private val combinedBytes: ByteArray
        get() {
            exifInterface?.saveAttributes()
            return readFromFile()
        }

    init {
        exifInterface = ExifInterface(url)
    }

    internal fun writeToFile(context: Context, bytes: ByteArray): Boolean {
        // The handle is dropped first so that rawBytes no longer saves the old file's EXIF data
        // over the new bytes.
        exifInterface = null
        val oldFile = File(url)
        if (oldFile.exists()) {
            oldFile.delete()
        }
        val file = File(context.cacheDir, UUID.randomUUID().toString() + ".jpg")
        // url moves to the new path before the write, so after a failed write it names the new
        // file, which may be incomplete.
        url = file.absolutePath
        try {
            val os = FileOutputStream(file, false)
            os.write(bytes, 0, bytes.size)
            os.close()
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        }

        return true
    }

    private fun readFromFile(): ByteArray {
        val file = File(url)
        // Read the file into a byte array
        val bytes = ByteArray(file.length().toInt())
        try {
            val buf = BufferedInputStream(FileInputStream(file))
            buf.read(bytes, 0, bytes.size)
            buf.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return bytes
    }

    fun destroy() {
        image.recycle()
        exifInterface = null
        val file = File(url)
        if (file.exists()) {
            file.delete()
        }
    }
}
