/*
 * Runnable that reaches the activity through the picture listener it holds and calls its
 * showPreview.
 */
package com.dalratix.idplus.scanner.license

/**
 * Shows the owner activity's preview when run, for example when posted to a handler.
 */
internal class ShowCropPreviewRunnable(val owner: LicenseScannerPictureListener) : Runnable {
    override fun run() {
        owner.activity.showPreview()
    }
}
