/*
 * Animation listener that makes one ImageView visible.
 */
package com.dalratix.idplus.scanner.license

import android.view.View
import android.view.animation.Animation
import android.widget.ImageView

/**
 * Shows the preview image, hidden until then, as its pop-out animation starts.
 */
class PreviewAnimationListener(private val imageView: ImageView) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation?) {
        imageView.visibility = View.VISIBLE
    }

    /**
     * Setting it again at the end leaves the view visible whichever of the two callbacks is
     * delivered.
     */
    override fun onAnimationEnd(animation: Animation?) {
        imageView.visibility = View.VISIBLE
    }

    /**
     * Repeats change nothing.
     */
    override fun onAnimationRepeat(animation: Animation?) {
    }
}
