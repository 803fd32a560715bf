/*
 * Feeds ML Kit text recognition results into MrzReader.readTd3. It tells an MRZCallback whether a
 * passport zone was read, whether lines of 44 were found but failed their checks, or whether none
 * were found.
 */
package com.dalratix.idplus.scanner.passport

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.dalratix.idplus.model.MrzData
import com.dalratix.idplus.scanner.base.FrameMetadata
import com.dalratix.idplus.scanner.base.VisionProcessorBase

/**
 * Reads the text of a passport page crop and looks for its two-line MRZ.
 */
class OcrMrzDetectorProcessor(callback: MRZCallback) : VisionProcessorBase<Text>() {

    interface MRZCallback {
        fun onFailure(e: Exception)
        fun onMRZSuccess(mrzData: MrzData, image: Bitmap)
        /** MRZ lines were read but their check digits do not hold. */
        fun onMRZFailure()
        /** Text was read with no MRZ in it. */
        fun onReadFrame(fullRead: String)
    }

    /**
     * Cleared by stop; every callback path checks it first, so nothing is reported once it is
     * null.
     */
    private var callback: MRZCallback? = callback
    private val recognizer = TextRecognition.getClient()

    override fun detectInImage(image: InputImage): Task<Text> = recognizer.process(image)

    override fun onSuccess(results: Text, frameMetadata: FrameMetadata?, originalCameraImage: Bitmap?) {
        val cb = callback ?: return
        val mrz = MrzReader.readTd3(results.text)
        // A valid zone with no camera image still has 44-wide candidate lines, so it lands in
        // onMRZFailure; text with no such lines goes to onReadFrame in full.
        when {
            mrz != null && originalCameraImage != null -> cb.onMRZSuccess(mrz, originalCameraImage)
            MrzReader.candidateLines(results.text, 44).isNotEmpty() -> cb.onMRZFailure()
            else -> cb.onReadFrame(results.text)
        }
    }

    override fun onFailure(e: Exception) {
        callback?.onFailure(e)
    }

    override fun stop() {
        // Results arriving after stop are dropped.
        callback = null
        recognizer.close()
    }
}
