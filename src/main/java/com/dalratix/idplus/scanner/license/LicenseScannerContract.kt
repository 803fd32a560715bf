/*
 * Declares the two screen operations the licence scanner presenter calls: init calls
 * initListeners, and resetScanners is forwarded unchanged.
 */
package com.dalratix.idplus.scanner.license

/**
 * What the licence scanner's presenter asks of its screen.
 */
interface LicenseScannerContract {
    interface View {
        /** Reads the configuration and starts the processors, listeners and detection. */
        fun initListeners()

        /** New processors, detection and countdown for the side on screen. */
        fun resetScanners()
    }
}
