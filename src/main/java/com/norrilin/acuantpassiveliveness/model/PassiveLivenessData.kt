package com.norrilin.acuantpassiveliveness.model

import android.graphics.Bitmap

/**
 *  PassiveLivenessData
 *
 *  This data is used to instantiate a PassiveLivenessData object. The PassiveLivenessData can then be used
 *  to initiate a passive liveness transaction through NorrilinPassiveLiveness.
 *
 *  @param faceImage                Bitmap of the Face of the User to be used for the liveness check
 */
data class PassiveLivenessData (
    var faceImage: Bitmap)
