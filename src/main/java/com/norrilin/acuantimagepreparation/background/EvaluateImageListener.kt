/*
 * Image evaluation callback: adds to NorrilinListener an onSuccess that receives the resulting
 * NorrilinImage.
 */
package com.norrilin.acuantimagepreparation.background

import com.norrilin.acuantcommon.background.NorrilinListener
import com.norrilin.acuantimagepreparation.model.NorrilinImage

interface EvaluateImageListener : NorrilinListener {
    fun onSuccess(image: NorrilinImage)
}
