/*
 * A white view kept fully transparent until startCameraCaptureAnimation makes it opaque and fades
 * it out over the given number of milliseconds.
 */
package com.dalratix.idplus.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/**
 * A white flash over the camera preview when a picture is taken.
 */
class CaptureAnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    init {
        setBackgroundColor(Color.WHITE)
        alpha = 0f
    }

    fun startCameraCaptureAnimation(durationMs: Long) {
        // Each call starts again from full white, even in the middle of a fade.
        alpha = 1f
        animate().alpha(0f).setDuration(durationMs).start()
    }
}
