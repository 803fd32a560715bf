/*
 * Sends camera frames to the selfie activity's front processing, but only while a face scan is
 * pending and none is running.
 */
package com.dalratix.idplus.scanner.selfie

import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor

internal class SelfieFrameProcessor(private val activity: SelfieActivity) : FrameProcessor {

    override fun process(frame: Frame) {
        if (activity.faceScanPending && (activity.faceScanBusy == false)) {
            // Set before the call so later frames are skipped until faceScanBusy is reset.
            activity.faceScanBusy = true
            activity.executeFrontProcessing(frame)
        }
    }
}
