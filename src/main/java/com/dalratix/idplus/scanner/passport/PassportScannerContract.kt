/*
 * Declares the camera, preview, help and data-sending operations a passport presenter drives on
 * its screen.
 */
package com.dalratix.idplus.scanner.passport

/**
 * What the passport presenter asks of its screen.
 */
interface PassportScannerContract {
    interface View {
        fun isAutoCapture(autoCapture: Boolean)
        fun reStartProcess()
        fun showPreview()
        fun startCountdownScan()
        fun stopProcessor()
        /**
         * A null result makes PassportScannerPresenter reopen the camera and stop handling that
         * picture.
         */
        fun updateCurrentPreview(imageData: ByteArray): ByteArray?
        fun setupListeners()
        fun hideCropper()
        fun disableHelpView()
        fun hideFlashButton()
        fun openCamera()
        fun takePicture()
        fun setGlobalPassportImage()
        fun closeCamera(imageData: ByteArray)
        fun sendData()
        fun handleHelp()
    }
}
