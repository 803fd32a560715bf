/*
 * An image view that switches between two flash icons. At construction it reads the srcCompat
 * drawable from the ScannerFlashIconOn and ScannerFlashIcon styles, recycling each TypedArray, and
 * stores them as an (on, off) pair that toggle picks from.
 */
package com.dalratix.idplus.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.R
import androidx.appcompat.widget.AppCompatImageView

class FlashToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {
    private val toggleIcons: Pair<Drawable?, Drawable?>
    init {
        // srcCompat comes from AppCompat's R imported above, while the two styles come from the
        // SDK's own R written out in full.
        @Suppress("RedundantCompanionReference")
        val srcCompatAttr = intArrayOf(R.attr.srcCompat)
        val srcOff = context.obtainStyledAttributes(com.dalratix.idplus.sdk.release.R.style.ScannerFlashIcon,srcCompatAttr).run {
            try {
                // Null if the style sets no srcCompat, in which case toggle would clear the image.
                getDrawable(0)
            } finally {
                recycle()
            }
        }
        val srcOn = context.obtainStyledAttributes(com.dalratix.idplus.sdk.release.R.style.ScannerFlashIconOn,srcCompatAttr).run {
            try {
                getDrawable(0)
            } finally {
                recycle()
            }
        }
        // First is the on icon and second is the off icon; toggle relies on this order.
        toggleIcons = Pair(srcOn,srcOff)
    }

    fun toggle( isOn:Boolean ) {
        if(isOn)
            setImageDrawable(toggleIcons.first)
        else
            setImageDrawable(toggleIcons.second)
    }
}
