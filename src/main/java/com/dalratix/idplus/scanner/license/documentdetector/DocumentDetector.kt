/*
 * A Mobile Vision Detector that turns a Frame's bitmap into at most one Document. It rotates the
 * bitmap upright, asks ImageUtil for the corners, and wraps them as a Quadrilateral together with
 * the original frame.
 */
package com.dalratix.idplus.scanner.license.documentdetector

import android.content.Context
import android.graphics.PointF
import android.util.SparseArray
import com.dalratix.idplus.util.ImageUtil
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import org.opencv.android.OpenCVLoader

/**
 * Finds a document in a frame's bitmap with OpenCV: the largest four-cornered outline among the
 * image's edges, when it covers more than a fifth of the image (ImageUtil.documentCorners). Each
 * document found gets a new id.
 */
class DocumentDetector(context: Context) : Detector<Document>() {
    /**
     * Never reset, so ids keep rising across frames: the first detection gets 1, the next 2.
     */
    private var nextId = 1

    override fun detect(frame: Frame): SparseArray<Document> {
        val documents = SparseArray<Document>()
        // A missing bitmap, a failed OpenCV init, a failed rotation or no corners each return an
        // empty array.
        val bitmap = frame.bitmap ?: return documents
        if (!OpenCVLoader.initDebug()) return documents
        // Metadata rotation counts quarter turns, so 1 becomes 90 degrees and 3 becomes 270.
        val upright = ImageUtil.rotate(bitmap, frame.metadata.rotation * 90f) ?: return documents
        val corners = ImageUtil.documentCorners(upright) ?: return documents
        val points = corners.map { PointF(it.x.toFloat(), it.y.toFloat()) }.toTypedArray()
        documents.put(nextId++, Document(frame, Quadrilateral(points)))
        return documents
    }
}
