/*
 * Carries a bitmap to crop, together with capture metadata made up of a capture type and a
 * rotation. When built from a bitmap, the metadata keeps its defaults. When built from a file
 * path, it reads the metadata from JSON stored in the EXIF image description, then loads the
 * bitmap and deletes the file.
 */
package com.norrilin.acuantimagepreparation.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import androidx.exifinterface.media.ExifInterface

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

import org.json.JSONObject

class CroppingData {

    internal var captureType: String = "NOT SPECIFIED (implementer used deprecated constructor that lacks this data)"
    @JvmField
    var image: Bitmap? = null
    internal var rotation: Int = 0

    private constructor()

    constructor(image: Bitmap) {
        this.image = image
    }

    /*Manual capture passes the image as a file path. Capture data is read as json from the
    ImageDescription attribute of the file's ExifInterface.
     */
    constructor(imageUrlString: String) {
        val imageFile = File(imageUrlString)

        // If the path names no file, image stays null and captureType keeps its default.
        if (imageFile.exists()) {
            // This is set before parsing, so a description that has no captureType key, or is not
            // valid JSON, still leaves MANUAL.
            captureType = "MANUAL"
            val imageSource = ExifInterface(imageFile.getAbsolutePath())
            val description = imageSource.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION)

            if (description != null) {
                try {
                    val json = JSONObject(description)
                    if (!json.isNull("captureType")) {
                        this.captureType = json.getString("captureType")
                    }
                    if (!json.isNull("rotation")) {
                        this.rotation = json.getInt("rotation")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Image Description was not in proper json format.")
                    e.printStackTrace()
                }

            }

            // The EXIF data must be read before this call, because readFromFile deletes the file.
            val bytes = readFromFile(imageFile)
            this.image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    private fun readFromFile(file: File): ByteArray {
        // Read the file into a byte array, then delete the file
        val bytes = ByteArray(file.length().toInt())
        try {
            val buf = BufferedInputStream(FileInputStream(file))
            buf.read(bytes, 0, bytes.size)
            buf.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The file is deleted even when reading failed; any bytes that were not read stay zero in
        // the returned array.
        file.delete()
        return bytes
    }

    companion object {

        private const val TAG = "CroppingData"
    }
}
