/*
 * Runnable for the back scanner that, when run, logs under the back-scanner tag and then calls the
 * activity's doDisplay on the running thread.
 */
package com.dalratix.idplus.scanner.license

import android.util.Log
import com.dalratix.idplus.model.edge.CropData
import org.opencv.core.Mat

/**
 * The back was cut along its edges: on to the display step, which shows the preview or sends.
 */
class ShowEdgeCropPreviewRunnable(val activity: LicenseBackScannerActivity, data: CropData, val mat: Mat) : Runnable {
    override fun run() {
        Log.d("SDLT_LICENSE_BACK", "Going to show preview now")
        activity.doDisplay()
    }
}
