package com.dalratix.idplus.scanner.license.documentdetector

import android.graphics.PointF
import com.google.android.gms.vision.Frame

/**
 * A document a DocumentDetector found: the frame it is in and its outline there.
 */
class Document(val image: Frame, val detectedQuad: Quadrilateral)

/**
 * The four corners of a document in its frame turned upright: top left, top right, bottom right,
 * bottom left.
 */
class Quadrilateral(val points: Array<PointF>)
