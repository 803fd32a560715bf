/*
 * Adapts two input kinds to one ML Kit call. process(bitmap) builds an unrotated InputImage and
 * passes the bitmap on, while process(data, metadata) builds an NV21 image with the frame's size
 * and rotation and passes no bitmap. Both go through detect, so subclasses see every result or
 * error in onSuccess or onFailure.
 */
package com.dalratix.idplus.scanner.base

import android.graphics.Bitmap
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import com.google.mlkit.vision.common.InputImage

/**
 * Runs an ML Kit detector on bitmaps or NV21 camera frames and hands the outcome to onSuccess or
 * onFailure (on the main thread).
 */
abstract class VisionProcessorBase<T> : VisionImageProcessor {

    protected abstract fun detectInImage(image: InputImage): Task<T>

    protected abstract fun onSuccess(results: T, frameMetadata: FrameMetadata?, originalCameraImage: Bitmap?)

    protected abstract fun onFailure(e: Exception)

    override fun process(bitmap: Bitmap) {
        detect(InputImage.fromBitmap(bitmap, 0), null, bitmap)
    }

    fun process(data: ByteArray, frameMetadata: FrameMetadata) {
        detect(
            InputImage.fromByteArray(
                data, frameMetadata.width, frameMetadata.height, frameMetadata.rotation, InputImage.IMAGE_FORMAT_NV21
            ),
            frameMetadata, null
        )
    }

    /**
     * With an object detector, the bitmap is analysed only when the detector finds a document in
     * it.
     */
    fun processBitmap(bitmap: Bitmap, detector: Detector<*>?) {
        if (detector != null) {
            // The detector runs synchronously on the caller's thread before any ML Kit work; a
            // null or empty result skips the frame.
            val documents = detector.detect(Frame.Builder().setBitmap(bitmap).build())
            if (documents == null || documents.size() == 0) {
                Log.d(TAG, "no document in the frame")
                return
            }
        }
        process(bitmap)
    }

    private fun detect(image: InputImage, frameMetadata: FrameMetadata?, bitmap: Bitmap?) {
        // A synchronous throw from detectInImage goes to onFailure, the same as an asynchronous
        // failure.
        try {
            detectInImage(image)
                .addOnSuccessListener { onSuccess(it, frameMetadata, bitmap) }
                .addOnFailureListener { onFailure(it) }
        } catch (e: Exception) {
            onFailure(e)
        }
    }

    /**
     * Does nothing here; subclasses that hold a client override it.
     */
    override fun stop() {
    }

    companion object {
        private const val TAG = "SDLT_VISION"
    }
}
