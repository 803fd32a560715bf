/*
 * Wraps a Material Snackbar with a chosen background color, a fade animation and top or bottom
 * placement centered horizontally. All styling is applied once in the constructor, and show and
 * hide then only toggle the bar's view and display it.
 */
package com.dalratix.idplus.view

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.annotation.ColorRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.dalratix.idplus.sdk.release.R

class ColorfulSnackbar(view: View,
                   message: String,
                   length: Int = Snackbar.LENGTH_LONG,
                   displayFromTop: Boolean = true,
                   @ColorRes color: Int = R.color.light_blue)
{
    private val snackbar = Snackbar.make(view, message, length)
    init {
        // set background color
        snackbar.view.setBackgroundColor(
            ContextCompat.getColor(view.context, color)
        )
        snackbar.setActionTextColor(Color.WHITE)
        snackbar.animationMode = BaseTransientBottomBar.ANIMATION_MODE_FADE
        // set position to top, from default bottom
        val params = snackbar.view.layoutParams as CoordinatorLayout.LayoutParams
        params.gravity = (if (displayFromTop) Gravity.TOP else Gravity.BOTTOM ) or Gravity.CENTER_HORIZONTAL
        // apply top margin according to the actionBarSize
        val typedValue = TypedValue()
        val actionBarHeight = if (view.context.theme.resolveAttribute(
                R.attr.actionBarSize,
                typedValue,
                true
            )
        )
            TypedValue.complexToDimensionPixelSize(typedValue.data, view.context.resources.displayMetrics)
        else
            0
        // Measured in pixels, e.g. an action bar that resolves to 168 px gives a 188 px top
        // margin. The margin goes on top even when displayFromTop is false.
        val margin = actionBarHeight+20
        params.setMargins(0, margin, 0, 0)
    }
    fun hide() {
        // Only hides the view and does not dismiss the snackbar, so show can reveal it again.
        snackbar.view.visibility = View.GONE
    }
    fun show() {
        snackbar.view.visibility = View.VISIBLE
        snackbar.show()
    }
}
