/*
 * Posted to the UI thread when the original crop is kept. run only calls doDisplay.
 */
package com.dalratix.idplus.scanner.license

import com.dalratix.idplus.model.edge.CropData

/**
 * No edges were found and the picture's own crop is kept: on to the display step.
 */
class KeepOriginalPreviewRunnable(val activity: LicenseFrontScannerActivity, data: CropData) : Runnable {
    override fun run() {
        activity.doDisplay()
    }
}
