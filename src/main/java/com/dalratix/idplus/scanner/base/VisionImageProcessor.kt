/*
 * Implementations shown here drop later results and close their detector on stop.
 */
package com.dalratix.idplus.scanner.base

import android.graphics.Bitmap

/**
 * A detector the scanners hand cropped camera images to.
 */
interface VisionImageProcessor {
    fun process(bitmap: Bitmap)

    fun stop()
}
