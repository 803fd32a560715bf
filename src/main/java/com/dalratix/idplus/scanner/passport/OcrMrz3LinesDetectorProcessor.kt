/*
 * Feeds ML Kit text recognition results into MrzReader.readTd1. It reports to an IDMRZCallback
 * whether a three-line zone was read, whether 30-wide lines were seen but failed, or whether no
 * such lines appeared.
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
 * Reads the text of a card crop and looks for an ID card's three-line MRZ.
 */
class OcrMrz3LinesDetectorProcessor(callback: IDMRZCallback) : VisionProcessorBase<Text>() {

    interface IDMRZCallback {
        fun onIDMRZSuccess(mrzData: MrzData, croppedBitmap: Bitmap)
        /** Text was read with no MRZ in it. */
        fun onIDMRZReadFrame(fullRead: String)
        fun onFailure(e: Exception)
        /** MRZ lines were read but their check digits do not hold. */
        fun onIDMRZFailure()
    }

    /**
     * Nullable so stop can detach it; onSuccess and onFailure check it first, so results arriving
     * after stop are dropped.
     */
    private var callback: IDMRZCallback? = callback
    private val recognizer = TextRecognition.getClient()

    override fun detectInImage(image: InputImage): Task<Text> = recognizer.process(image)

    override fun onSuccess(results: Text, frameMetadata: FrameMetadata?, originalCameraImage: Bitmap?) {
        val cb = callback ?: return
        val mrz = MrzReader.readTd1(results.text)
        // A valid zone with no camera image falls through and is reported through onIDMRZFailure,
        // since its lines are still 30-wide candidates.
        when {
            mrz != null && originalCameraImage != null -> cb.onIDMRZSuccess(mrz, originalCameraImage)
            MrzReader.candidateLines(results.text, 30).isNotEmpty() -> cb.onIDMRZFailure()
            else -> cb.onIDMRZReadFrame(results.text)
        }
    }

    override fun onFailure(e: Exception) {
        callback?.onFailure(e)
    }

    override fun stop() {
        callback = null
        recognizer.close()
    }
}
