/*
 * Runs ML Kit face detection on each image the base processor passes in, and reports the result
 * through a nullable callback. detectInImage returns the detector's task, and the base class then
 * calls onSuccess or onFailure. onSuccess separates empty face lists from non-empty ones. stop
 * clears the callback before it closes the detector, so results that arrive after stop reach no
 * callback.
 */
package com.dalratix.idplus.scanner.face

import android.content.res.Resources
import android.graphics.Bitmap
import com.dalratix.idplus.scanner.base.FrameMetadata
import com.dalratix.idplus.scanner.base.VisionProcessorBase
import com.dalratix.idplus.view.GraphicOverlay
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Looks for faces with ML Kit (the photo on a licence front) and tells the callback whether there
 * was one.
 */
class FaceDetectorProcessor(
    graphicOverlay: GraphicOverlay,
    faceScannerCallback: FaceScannerCallback?,
    resources: Resources,
    options: FaceDetectorOptions
) : VisionProcessorBase<List<Face>>() {

    /**
     * onFaceScanSuccess only ever gets a non-empty list, because onSuccess sends an empty result
     * to onFaceScanEmpty instead.
     */
    interface FaceScannerCallback {
        fun onFaceScanSuccess(faces: List<Face>)
        fun onFaceScanFailure(e: Exception)
        fun onFaceScanEmpty()
    }

    private var callback: FaceScannerCallback? = faceScannerCallback
    /**
     * Created once per processor from the options passed in, and closed in stop.
     */
    private val detector: FaceDetector = FaceDetection.getClient(options)

    override fun detectInImage(image: InputImage): Task<List<Face>> = detector.process(image)

    override fun onSuccess(results: List<Face>, frameMetadata: FrameMetadata?, originalCameraImage: Bitmap?) {
        // Null after stop, so late results are dropped.
        val cb = callback ?: return
        // Example: an image with two faces calls onFaceScanSuccess with both faces, and an image
        // with zero faces calls onFaceScanEmpty.
        if (results.isEmpty()) cb.onFaceScanEmpty() else cb.onFaceScanSuccess(results)
    }

    override fun onFailure(e: Exception) {
        // Failures also reach the callback only while it is set.
        callback?.onFaceScanFailure(e)
    }

    override fun stop() {
        callback = null
        detector.close()
    }
}
