/*
 * Pauses the countdown and no-barcode timers while the help sheet is expanded, and restarts the
 * countdown scan when it collapses, saving the state on the activity.
 */
package com.dalratix.idplus.scanner.license

import android.os.CountDownTimer
import com.dalratix.idplus.view.HelpBottomSheet

class HelpSheetStateListener(private val activity: LicenseBackScannerActivity) :
    HelpBottomSheet.HelpSheetStateObserver {
    override fun onStateChanged(isExpanded: Boolean) {
        activity.helpSheetExpanded = isExpanded
        if (!isExpanded) {
            activity.startCountdownScan()
        } else {
            activity.countdownTimer?.cancel()
            activity.noBarcodeTimer?.cancel()
        }
    }
}
