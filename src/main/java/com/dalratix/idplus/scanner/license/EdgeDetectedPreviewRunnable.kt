/*
 * Posted to the UI thread once the high-resolution crop found all four sides in enough light. run
 * logs and then hands control to the activity's doDisplay.
 */
package com.dalratix.idplus.scanner.license

import android.util.Log
import com.dalratix.idplus.model.edge.CropData
import org.opencv.core.Mat

/**
 * The front was cut along its edges: on to the display step, which shows the preview or sends.
 */
class EdgeDetectedPreviewRunnable(val activity: LicenseFrontScannerActivity, data: CropData, val mat: Mat) : Runnable {
    override fun run() {
        Log.d("SDLT_LICENSE_FRONT", "Going to show preview now")
        activity.doDisplay()
    }
}
