package com.dalratix.idplus.model.edge

import org.opencv.core.Mat

/**
 * Which document edges were found, and the image cropped to them when they were.
 */
data class EdgeData(
    var edgeDetectedAllSides: Boolean? = null,
    var edgeDetectedThreeSides: Boolean? = null,
    var croppedImage: Mat? = null
)
