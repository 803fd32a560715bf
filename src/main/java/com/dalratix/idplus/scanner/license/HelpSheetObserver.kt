package com.dalratix.idplus.scanner.license

import com.dalratix.idplus.view.HelpBottomSheet

internal class HelpSheetObserver(private val activity: LicenseScannerActivity) :
    HelpBottomSheet.HelpSheetStateObserver {
    override fun onStateChanged(isExpanded: Boolean) {
        // Opening the sheet marks it expanded and cancels the manual-capture timer. Closing it
        // restarts the processor, detection and countdown.
        activity.helpSheetExpanded = isExpanded
        if (!isExpanded) {
            activity.initLicenseProcessor()
            activity.startDetection()
            activity.startCountdownScan()
        } else {
            activity.manualCaptureTimer?.cancel()
        }
    }

}
