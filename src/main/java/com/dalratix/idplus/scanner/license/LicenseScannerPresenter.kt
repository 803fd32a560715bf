/*
 * Holds the tracking key, triggers the screen's setup and the front-scan init event, reads the
 * barcode_check flag from the public configuration and forwards scanner resets to the screen.
 */
package com.dalratix.idplus.scanner.license

import android.content.Context
import android.util.Log
import com.dalratix.idplus.SDKAppDataPublic
import com.dalratix.idplus.ScanResponse
import com.dalratix.idplus.scanner.ScannerRepository
import com.dalratix.idplus.util.Constants
import com.dalratix.idplus.util.MixpanelTrackAPI

/**
 * Starts the licence scan (front, then back, in one screen) and answers the screen's questions
 * about the configuration.
 */
internal class LicenseScannerPresenter(
    private val view: LicenseScannerContract.View,
    private val sdk: ScanResponse,
    private val analyticsTrackApi: MixpanelTrackAPI,
    private val scannerRepository: ScannerRepository
) {
    private val logTag = "SDLT_LICENSE_PRES"

    /** Set by init; the key the tracking events are sent with. */
    private var dalratixKey: String = ""

    /**
     * The key is stored before the screen's listeners start, so the LICENSE_FRONTSCAN_INIT event
     * goes out with it.
     */
    fun init(context: Context, dalratixKey: String) {
        Log.d(logTag, "init")
        this.dalratixKey = dalratixKey
        view.initListeners()
        analyticsTrackApi.trackEvents(context, this.dalratixKey, Constants.LICENSE_FRONTSCAN_INIT)
    }

    /** Whether the back must show a barcode (or an MRZ) for the scan to be complete. */
    fun isBarcodeCheck(): Boolean = SDKAppDataPublic.config?.config?.document?.barcode_check == true

    /**
     * Only forwards to the screen; the presenter's own state does not change.
     */
    fun resetScanners() {
        view.resetScanners()
    }
}
