/*
 * Crops a captured document image off the calling thread, then turns the crop into a scored,
 * annotated JPEG in the app cache and hands it to the listener. The flow runs crop, optional
 * rotation, JPEG write, then sharpness, glare and moire scoring. The scores and their timings,
 * plus device data, go into EXIF tags, which are saved before the image is signed. `onSuccess` is
 * called only after all of these steps; a missing source image or a failed crop goes to `onError`
 * instead.
 */
package com.norrilin.acuantimagepreparation.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantimagepreparation.NorrilinImagePreparation
import com.norrilin.acuantimagepreparation.model.NorrilinImage
import com.norrilin.acuantimagepreparation.model.CroppingData
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Runs its work in `doInBackground` and reports each outcome through the listener, which is also
 * passed to `NorrilinAsync`.
 */
class EvaluationTask(private val context: Context,
                     private val data: CroppingData,
                     private val listener: EvaluateImageListener): NorrilinAsync(listener) {

    /**
     * Holds the finished image once it has been built; it stays null when the crop fails or the
     * source image is missing.
     */
    private var image: NorrilinImage? = null

    override fun doInBackground() {
        // Without a source image, nothing is cropped: the error is reported and the method returns
        // early.
        val sourceImage = data.image ?: run {
            this.listener.onError(NorrilinError(-6, "Could not crop image"))
            return
        }

        // Each `...Detailed` call returns a pair of the result and its elapsed time, and each time
        // is later written into the JSON.
        val (croppedFrameInfo, croppingTime) = NorrilinImagePreparation.cropDetailed(data)
        croppedFrameInfo.image?.let {
            val file = File(this.context.cacheDir, UUID.randomUUID().toString() + ".jpg")

            // Rotate the image unless it is a passport, then write it out
            var rotatedImage: Bitmap = croppedFrameInfo.image
            try {
                // Rotation is skipped for passports and for a zero rotation. For example, a
                // non-passport with rotation 90 gets a bitmap with its width and height swapped.
                if (!croppedFrameInfo.isPassport && data.rotation != 0)
                {
                    // Create rotation Matrix
                    val rotationMatrix: Matrix = Matrix().apply {
                        postRotate(data.rotation.toFloat())
                    }

                    // Rotate Bitmap
                    rotatedImage = Bitmap.createBitmap(rotatedImage, 0, 0, rotatedImage.width,
                        rotatedImage.height, rotationMatrix, true)
                }

                // `use` closes the stream even if `compress` throws. A quality of 100 asks for the
                // least JPEG compression.
                FileOutputStream(file).use { fos ->
                    rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // The exception is printed and then thrown again, so no image is built and
                // `onError` is not called from this method.
                throw e
            }

            val norrilinImage = NorrilinImage(rotatedImage, file.absolutePath)
            this.image = norrilinImage

            norrilinImage.aspectRatio = croppedFrameInfo.aspectRatio
            norrilinImage.dpi = croppedFrameInfo.dpi
            norrilinImage.isCorrectAspectRatio = croppedFrameInfo.isCorrectAspectRatio
            norrilinImage.isPassport = croppedFrameInfo.isPassport

            // Sharpness and glare are measured on the unrotated crop. Moire is measured on the
            // uncropped source image.
            val (sharpness, sharpnessTime) = NorrilinImagePreparation.sharpnessDetailed(croppedFrameInfo.image)
            val (glare, glareTime) = NorrilinImagePreparation.glareDetailed(croppedFrameInfo.image)
            val (moire, moireTime) = NorrilinImagePreparation.moireDetailed(sourceImage)

            norrilinImage.sharpness = sharpness
            norrilinImage.glare = glare

            // EXIF Information
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_SOFTWARE, "Norrilin Android SDK 11.5.4")
            } else {
                norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_SOFTWARE, "Norrilin Android SDK 11.5.4")
            }
            // These EXIF calls only take effect if `exifInterface` is non-null, and they are
            // written only when `saveAttributes` runs.
            norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER)
            norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL)

            // Date & Time

            val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            val timestamp: Long = Calendar.getInstance().timeInMillis
            val dateString: String = sdf.format(Date(timestamp))

            norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_DATETIME, dateString)
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            {
                norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateString)
            }
            else
            {
                norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateString)
            }

            // Result and Device Information
            val jsonRoot = JSONObject()
            val jsonCvml = JSONObject()
            val jsonSharpness = JSONObject()
            val jsonGlare = JSONObject()
            val jsonMoire = JSONObject()
            val jsonCropping = JSONObject()
            val jsonDevice = JSONObject()
            jsonSharpness.put("normalized", norrilinImage.sharpness)
            jsonSharpness.put("elapsed", sharpnessTime)
            jsonGlare.put("normalized", norrilinImage.glare)
            jsonGlare.put("elapsed", glareTime)
            jsonMoire.put("normalized", moire.first)
            jsonMoire.put("raw", moire.second)
            jsonMoire.put("elapsed", moireTime)

            // Stored as the string "true", not as a JSON boolean.
            jsonCropping.put("iscropped", "true")
            jsonCropping.put("dpi", norrilinImage.dpi)
            // Passports are labeled ID3 and all other documents ID1.
            jsonCropping.put("idsize", if (norrilinImage.isPassport) "ID3" else "ID1")
            jsonCropping.put("elapsed", croppingTime)

            jsonCvml.put("version", NorrilinImagePreparation.getCvmlVersion())
            jsonCvml.put("sharpness", jsonSharpness)
            jsonCvml.put("glare", jsonGlare)
            jsonCvml.put("cropping", jsonCropping)
            jsonCvml.put("moire", jsonMoire)

            jsonDevice.put("version", "Android " + Build.VERSION.RELEASE)
            jsonDevice.put("capturetype", data.captureType)

            jsonRoot.put("device", jsonDevice)
            jsonRoot.put("cvml", jsonCvml)

            // Finalize Data
            val jsonString = jsonRoot.toString()
            // The whole JSON tree, with device data and the scores, sharpness and glare timings,
            // becomes the image description.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            {
                norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, jsonString)
            }
            else
            {
                norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, jsonString)
            }


            norrilinImage.exifInterface?.setAttribute(ExifInterface.TAG_USER_COMMENT, "====================================================================================================")

            // Writes every attribute set above to storage. It must come after the last
            // `setAttribute` and before signing.
            norrilinImage.exifInterface?.saveAttributes()

            // Signing runs on the image after its metadata has been saved.
            NorrilinImagePreparation.sign(this.context, norrilinImage)

            this.listener.onSuccess(norrilinImage)
        } ?: run {
            // Uses the error from the crop result if it has one, otherwise a generic crop error.
            this.listener.onError(croppedFrameInfo.error ?: NorrilinError(-6, "Could not crop image"))
        }
    }
}
