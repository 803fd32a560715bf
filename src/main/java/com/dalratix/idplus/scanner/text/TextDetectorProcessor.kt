/*
 * Runs ML Kit text recognition on images handed in by VisionProcessorBase and passes each
 * recognized Text, or each failure, to an optional callback. After stop clears the callback and
 * closes the recognizer, any results that still arrive are dropped.
 */
package com.dalratix.idplus.scanner.text

import android.graphics.Bitmap
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.dalratix.idplus.scanner.base.FrameMetadata
import com.dalratix.idplus.scanner.base.VisionProcessorBase
import com.dalratix.idplus.view.GraphicOverlay
import java.io.IOException

class TextDetectorProcessor(
        graphicOverlay: GraphicOverlay,
        textScannerCallback: TextScannerCallback?): VisionProcessorBase<Text>() {

    companion object {
        private const val TAG = "SDLT_TEXT_DET_PRO"
    }

    /**
     * Nullable and mutable so that stop can detach it; every forward to it uses a safe call.
     */
    private var callback: TextScannerCallback? = textScannerCallback
    private val recognizer: TextRecognizer = TextRecognition.getClient()

    override fun detectInImage(image: InputImage): Task<Text> {
        return recognizer.process(image)
    }

    override fun onFailure(e: Exception) {
        callback?.onTextScanFailure(e)
    }

    override fun stop() {
        try {
            // Cleared before close, so tasks that finish later report nothing.
            callback = null
            recognizer.close()
        } catch (e: IOException) {
            Log.e(TAG, "Exception thrown while trying to close Object Detector: $e")
        }
    }

    override fun onSuccess(
            results: Text,
            frameMetadata: FrameMetadata?,
            originalCameraImage: Bitmap?
    ) {
        // frameMetadata and the camera bitmap are ignored; only the Text reaches the callback.
        callback?.onTextScanSuccess(results)
    }

    interface TextScannerCallback {
        fun onTextScanFailure(exception: Exception)
        fun onTextScanSuccess(results: Text)
    }
}
