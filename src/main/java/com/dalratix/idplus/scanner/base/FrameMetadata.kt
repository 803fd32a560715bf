package com.dalratix.idplus.scanner.base

/**
 * Size, rotation (degrees) and camera facing of a camera frame handed to a detector.
 */
data class FrameMetadata(val width: Int, val height: Int, val rotation: Int, val cameraFacing: Int)
