/*
 * Keeps only the picture's byte array, read once at construction; the PictureResult itself is not
 * held.
 */
package com.dalratix.idplus.model

import com.otaliastudios.cameraview.PictureResult

/**
 * A picture the camera took, as its JPEG bytes.
 */
class PictureResultWrapper(result: PictureResult) {
    val pictureData: ByteArray = result.data
}
