package com.norrilin.acuantfacematchsdk.model

import android.graphics.Bitmap

/**
 *  FacialMatchData
 *
 *  This data is used to instantiate a FacialMatchData object. The FacialMatchData can then be used
 *  to initiate a face match transaction through NorrilinFaceMatch.
 *
 *  @param faceImageOne             Bitmap of the first face to compare
 *  @param faceImageTwo             Bitmap of the second face to compare
 */
data class FacialMatchData (
    var faceImageOne: Bitmap,
    var faceImageTwo: Bitmap)
