/*
 * Holds two optional OpenCV points, each null until assigned.
 */
package com.dalratix.idplus.util

import org.opencv.core.Point

@Suppress("unused")
class PointInfo {
    var leftMostPoint: Point? = null
    var secondLeftMostPoint: Point? = null
}
