/*
 * A centred text view showing the powered_by string. init runs after the superclass has read the
 * layout attributes, so an android:text given in XML is replaced.
 */
package com.dalratix.idplus.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.dalratix.idplus.sdk.release.R

/**
 * The "powered by" mark under the scanner (a word: the logo art is not in the project).
 */
class PowerByLogoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        text = context.getString(R.string.powered_by)
        gravity = Gravity.CENTER
    }
}
