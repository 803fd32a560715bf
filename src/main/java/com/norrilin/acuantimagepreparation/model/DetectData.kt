/*
 * Wraps the bitmap passed to detection and exposes it as a public Java field.
 */
package com.norrilin.acuantimagepreparation.model

import android.graphics.Bitmap

class DetectData(@JvmField val image: Bitmap)
