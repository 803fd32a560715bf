/*
 * Runnable, for posting to a thread or handler, that calls the back scanner activity's doDisplay.
 */
package com.dalratix.idplus.scanner.license

/**
 * Without OpenCV the first crop is the image: on to the display step.
 */
class OpenCvUnsupportedRunnable(val activity: LicenseBackScannerActivity) : Runnable {
    override fun run() {
        activity.doDisplay()
    }
}
