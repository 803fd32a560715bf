package com.dalratix.idplus.scanner.license.documentdetector

import android.content.Context
import android.graphics.PointF
import android.util.SparseArray
import com.dalratix.idplus.util.ImageUtil
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.Frame
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.min

/**
 * Finds a document in a frame's bitmap with OpenCV: the largest four-cornered outline among the
 * image's edges, when it covers at least a fifth of the image. Each document found gets a new id.
 */
class DocumentDetector(context: Context) : Detector<Document>() {
    private var nextId = 1

    override fun detect(frame: Frame): SparseArray<Document> {
        val documents = SparseArray<Document>()
        val bitmap = frame.bitmap ?: return documents
        if (!OpenCVLoader.initDebug()) return documents
        val upright = ImageUtil.rotate(bitmap, frame.metadata.rotation * 90f) ?: return documents
        val scale = min(1.0, DETECTION_WIDTH / upright.width)
        val gray = Mat()
        Imgproc.cvtColor(ImageUtil.toMat(upright), gray, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.resize(gray, gray, Size(upright.width * scale, upright.height * scale))
        Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
        Imgproc.Canny(gray, gray, 50.0, 150.0)
        Imgproc.dilate(gray, gray, Mat.ones(3, 3, CvType.CV_8U))
        val contours = ArrayList<MatOfPoint>()
        Imgproc.findContours(gray, contours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        val largest = contours.maxByOrNull { Imgproc.contourArea(it) } ?: return documents
        if (Imgproc.contourArea(largest) < gray.rows() * gray.cols() * 0.2) return documents
        val curve = MatOfPoint2f(*largest.toArray())
        val approx = MatOfPoint2f()
        Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true)
        val corners = approx.toArray()
        if (corners.size != 4 || !Imgproc.isContourConvex(MatOfPoint(*corners))) return documents
        val bySum = corners.sortedBy { it.x + it.y }
        val byDiff = corners.sortedBy { it.y - it.x }
        val points = arrayOf(bySum.first(), byDiff.first(), bySum.last(), byDiff.last())
            .map { PointF((it.x / scale).toFloat(), (it.y / scale).toFloat()) }.toTypedArray()
        documents.put(nextId++, Document(frame, Quadrilateral(points)))
        return documents
    }

    companion object {
        private const val DETECTION_WIDTH = 480.0
    }
}
