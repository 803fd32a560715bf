/*
 * Exposes the View.setIsVisible extension as a top-level function that takes the view as its first
 * argument.
 */
package com.dalratix.idplus.util

import android.view.View

/**
 * Function form of [View.setIsVisible]: INVISIBLE when not visible, so the view keeps its space.
 */
fun setIsVisible(view: View, visible: Boolean) {
    view.setIsVisible(visible)
}
