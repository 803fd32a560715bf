package com.dalratix.idplus.scanner.face

import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Face detection for the scanners; countFaces checks a captured picture.
 */
class FaceContourDetectorProcessor {

    companion object {
        /**
         * Counts the faces in a JPEG; the count (or the error) comes to the callbacks on the main
         * thread. False when the image can't be decoded and no count is run.
         */
        @JvmStatic
        fun countFaces(imageData: ByteArray, onSuccess: (Int) -> Unit, onFailure: (Exception) -> Unit): Boolean {
            val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size) ?: return false
            val detector = FaceDetection.getClient(
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .build()
            )
            detector.process(InputImage.fromBitmap(bitmap, 0))
                .addOnSuccessListener { onSuccess(it.size) }
                .addOnFailureListener { onFailure(it) }
                .addOnCompleteListener { detector.close() }
            return true
        }
    }
}
