package com.norrilin.acuantimagepreparation

import android.content.Context
import android.graphics.Bitmap
import com.norrilin.acuantcommon.background.NorrilinAsync
import com.norrilin.acuantcommon.model.NorrilinError
import com.norrilin.acuantcommon.model.Credential
import com.norrilin.acuantcommon.model.Image
import com.norrilin.acuantcommon.model.SecureAuthorizations
import com.norrilin.acuantimagepreparation.background.EvaluateImageListener
import com.norrilin.acuantimagepreparation.background.EvaluationTask
import com.norrilin.acuantimagepreparation.model.NorrilinImage
import com.norrilin.acuantimagepreparation.model.CroppingData
import com.norrilin.acuantimagepreparation.model.DetectData

/**
 * Two flags gate this object. Most methods need init with basicAuth. The MRZ methods and threshold
 * instead need ozoneAuth or chipExtract. Calls made before init throw IllegalStateException.
 */
object NorrilinImagePreparation {
    const val CAPTURE_TYPE_TAG = "captureType"
    const val ROTATION_TAG = "rotation"
    private var isInitialized = false
    private var isOzoneAllowed = false

    /**
     * Evaluates the cropped image in a background task
     * @param context Context instance
     * @param croppingData CroppingData instance
     * @param listener EvaluateImageListener instance
     */
    @Throws(IllegalStateException::class)
    fun evaluateImage(context: Context, croppingData: CroppingData, listener: EvaluateImageListener): NorrilinAsync =
        if (isInitialized) {
            // The task is started before it is returned, so the caller receives a handle that is
            // already running.
            EvaluationTask(context, croppingData, listener).apply { execute() }
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Creates a signature for the image and writes it into the NorrilinImage file
     * @param context Context instance
     * @param norrilinImage NorrilinImage object
     */
    @Throws(IllegalStateException::class)
    internal fun sign(context: Context, norrilinImage: NorrilinImage): Boolean =
        if (isInitialized) {
            // Returns false when no signature is produced. Otherwise it returns the result of
            // writing the signature into the image file.
            ImageProcessing.sign(norrilinImage)?.let { norrilinImage.writeToFile(context, it) } ?: false
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Checks image authenticity
     * @param norrilinImage NorrilinImage object
     */
    @Throws(IllegalStateException::class)
    internal fun verify(norrilinImage: NorrilinImage): Boolean =
        if (isInitialized) {
            ImageProcessing.verify(norrilinImage)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Crops image using the current processing mode
     * @param data CroppingData object
     * @return the cropped Image
     */
    @Throws(IllegalStateException::class)
    fun crop(data: CroppingData?): Image =
        if (isInitialized) {
            // The processing mode is read from the current credential on each call, so it follows
            // any credential change made after init.
            ImageProcessing.crop(data, Credential.get().secureAuthorizations.processingMode)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Performs crop and returns cropping information
     * @param data CroppingData object
     * @return the cropped Image and a Long value as a pair
     */
    @Throws(IllegalStateException::class)
    internal fun cropDetailed(data: CroppingData?): Pair<Image, Long> {
        return if (isInitialized) {
            ImageProcessing.cropDetailed(data, Credential.get().secureAuthorizations.processingMode)
        } else {
            throw IllegalStateException("Controller not initialized")
        }
    }

    /**
     * Detect MRZ on image and crops it
     * @param data CroppingData object
     * @param image Image instance
     * @return Image instance with cropping data
     */
    @Throws(IllegalStateException::class)
    fun cropMrz(data: CroppingData?, image: Image?): Image {
        // Only the Ozone flag is checked here, not isInitialized, so MRZ cropping works without
        // basicAuth.
        if (!isOzoneAllowed) throw IllegalStateException("Not authorized for Ozone")
        // A null data or a null bitmap inside it does not throw. It yields an Image whose error is
        // -6.
        return data?.image?.let {
            ImageProcessing.cropMrz(DetectData(it), image)
        } ?: Image().apply {
            error = NorrilinError(-6, "Could not crop image")
        }
    }

    /**
     * Detect MRZ on image and crops it
     * @param data DetectData object
     * @param image Image instance
     * @return Image instance with cropping data
     */
    @Throws(IllegalStateException::class)
    fun cropMrz(data: DetectData, image: Image): Image {
        // Unlike the overload above, this one passes its arguments straight through without a null
        // check.
        if (!isOzoneAllowed) throw IllegalStateException("Not authorized for Ozone")
        return ImageProcessing.cropMrz(data, image)
    }

    /**
     * Detects the document in an image
     * @param data DetectData object
     * @return The detection result
     */
    @Throws(IllegalStateException::class)
    fun detect(data: DetectData): Image =
        if (isInitialized) {
            ImageProcessing.detect(data)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Extracts MRZ location from an image
     * @param data DetectData object
     * @return The MRZ detection result
     */
    @Throws(IllegalStateException::class)
    fun detectMrz(data: DetectData): Image =
        if (isOzoneAllowed) {
            // The Ozone flag alone gates this method, independent of basicAuth.
            ImageProcessing.detectMrz(data)
        } else {
            throw IllegalStateException("Not authorized for Ozone")
        }

    /**
     * Threshold an image
     * @param data Bitmap image to send
     * @return Bitmap with image information
     */
    @Throws(IllegalStateException::class)
    fun threshold(data: Bitmap?): Bitmap? =
        if (isOzoneAllowed) {
            // The bitmap is passed on even when null; how null is handled is left to
            // ImageProcessing.
            ImageProcessing.threshold(data)
        } else {
            throw IllegalStateException("Not authorized for Ozone")
        }

    /**
     * Resizes a Bitmap to a certain image width
     * @param bitmap Bitmap to resize
     * @param targetWidth Width to scale the image to
     * @return Bitmap with the new width defined
     */
    @Throws(IllegalStateException::class)
    fun resize(bitmap: Bitmap, targetWidth: Int): Bitmap? =
        if (isInitialized) {
            // The result may be null, since ImageProcessing.resize is allowed to return none.
            ImageProcessing.resize(bitmap, targetWidth)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Assess sharpness on an image
     * @param image Bitmap image
     * @return Sharpness value
     */
    @Throws(IllegalStateException::class)
    fun sharpness(image: Bitmap?): Int =
        if (isInitialized) {
            ImageProcessing.sharpnessScore(image)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Assess sharpness on an image
     * @param image Bitmap image
     * @return Sharpness value and a Long value as a pair
     */
    @Throws(IllegalStateException::class)
    internal fun sharpnessDetailed(image: Bitmap?): Pair<Int, Long> =
        if (isInitialized) {
            // Same gate as sharpness, but the result is paired with an extra Long from
            // ImageProcessing.
            ImageProcessing.sharpnessScoreDetailed(image)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Assess glare on an image
     * @param image Bitmap image
     * @return Glare value
     */
    @Throws(IllegalStateException::class)
    fun glare(image: Bitmap?): Int =
        if (isInitialized) {
            ImageProcessing.glareScore(image)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Assess glare on an image
     * @param image Bitmap image
     * @return Glare value and a Long value as a pair
     */
    @Throws(IllegalStateException::class)
    internal fun glareDetailed(image: Bitmap?): Pair<Int, Long> =
        if (isInitialized) {
            ImageProcessing.glareScoreDetailed(image)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Assess moire on an image
     * @param image Bitmap image
     * @return Moire values as a pair
     */
    @Throws(IllegalStateException::class)
    internal fun moire(image: Bitmap?): Pair<Int, Int> =
        if (isInitialized) {
            // The two moire values come back as a pair, unlike sharpness and glare, which give a
            // single Int.
            ImageProcessing.moireScore(image)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Assess moire on an image
     * @param image Bitmap image
     * @return Moire result and a Long value as a pair
     */
    @Throws(IllegalStateException::class)
    internal fun moireDetailed(image: Bitmap?): Pair<Pair<Int, Int>, Long> =
        if (isInitialized) {
            ImageProcessing.moireScoreDetailed(image)
        } else {
            throw IllegalStateException("Controller not initialized")
        }

    /**
     * Gets the CVML image processing version
     * @return The CVML version being used
     */
    internal fun getCvmlVersion(): String = ImageProcessing.getCvmlVersion()

    /**
     * Both flags are overwritten on every call, so a later call with fewer rights turns off
     * methods that worked before.
     */
    internal fun init(secureAuthorizations: SecureAuthorizations) {
        isOzoneAllowed = secureAuthorizations.let {
            // Either right alone is enough for the Ozone-gated methods.
            it.ozoneAuth || it.chipExtract
        }
        isInitialized = secureAuthorizations.basicAuth
    }
}
