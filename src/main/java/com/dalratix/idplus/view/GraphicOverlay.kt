package com.dalratix.idplus.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The view over the camera preview that shows the scan mask and what the detectors found.
 */
open class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs)
