/*
 * Runnable that reopens the camera on the enhancement task's activity, showing the scanner view
 * and the manual-photo control.
 */
package com.dalratix.idplus.scanner.license

import com.dalratix.idplus.model.edge.CropData

internal class CameraRestartRunnable(
    private val enhancementTask: FrontPictureEnhancementTask,
    data: CropData
): Runnable {

    override fun run() {
        enhancementTask.activity.run {
            // The license processor and detection restart only in auto-capture mode.
            if (isAutoCapture) {
                initLicenseProcessor()
                startDetection()
            }
            manageScannerView(true)
            setPhotoManualVisible(true)
            binding.cameraView.open()
        }
    }

}
