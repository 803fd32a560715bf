package com.dalratix.idplus.model.edge

import android.graphics.Bitmap

/**
 * A crop of the document area: the bitmap, whether it is bright enough, and the edges found.
 */
data class CropData(
    val bitmap: Bitmap,
    val brightEnough: Boolean,
    val edgeData: EdgeData
)
