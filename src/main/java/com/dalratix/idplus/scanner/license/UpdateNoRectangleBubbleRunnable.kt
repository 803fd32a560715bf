/*
 * Restarts scanning after no document rectangle was found. It hides the camera button, reopens the
 * camera, and restarts the license processor, detection and countdown. It then shows the
 * no-rectangle bubble unless the config asks for manual capture only.
 */
package com.dalratix.idplus.scanner.license

import android.util.Log
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.model.edge.CropData
import com.dalratix.idplus.sdk.release.R
import kotlinx.coroutines.CoroutineScope

internal class UpdateNoRectangleBubbleRunnable(scope: CoroutineScope, val owner: LicenseScannerPictureListener, data: CropData) :
    Runnable {
    override fun run() {
        owner.activity.showCameraButtonOrNot(false)
        owner.activity.binding.cameraView.open()
        owner.activity.initLicenseProcessor()
        owner.activity.startDetection()
        owner.activity.startCountdownScan()
        // Only an explicit true hides the bubble. False shows it. A missing config or field is
        // null and falls through to the update at the end.
        val onlyManualCapture = SDKAppDataPublic.config?.config?.document?.only_manual_capture
        if (onlyManualCapture != null) {
            if (!onlyManualCapture) {
                Log.d("SDLT_LICENSE", "No bubble bubble update pushed")
                owner.activity.binding.alertBubble.update(owner.activity.getString(R.string.bubble_no_rectangle))
            }
            return
        }
        Log.d("SDLT_LICENSE", "No bubble bubble update pushed - 2")
        owner.activity.binding.alertBubble.update(owner.activity.getString(R.string.bubble_no_rectangle))
    }
}
