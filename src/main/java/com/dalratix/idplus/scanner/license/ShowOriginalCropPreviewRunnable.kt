/*
 * Runnable that reaches the activity through the LicenseScannerPictureListener it holds and calls
 * showPreview when run.
 */
package com.dalratix.idplus.scanner.license

import com.dalratix.idplus.model.edge.CropData

/**
 * Shows the preview when run. The CropData argument is not stored.
 */
internal class ShowOriginalCropPreviewRunnable(val owner: LicenseScannerPictureListener, data: CropData) : Runnable {
    override fun run() {
        owner.activity.showPreview()
    }
}
