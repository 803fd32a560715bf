/*
 * Declares the screen operations a front-licence presenter can call: listener and image-processor
 * setup, optional object detection, countdown and auto detection, picture handling from raw bytes,
 * and showing the preview or sending results.
 */
package com.dalratix.idplus.scanner.license

/**
 * What the front-license presenter asks of its screen.
 */
interface LicenseFrontContract {
    interface View {
        fun initListeners()
        fun initImageProcessor()
        fun initObjectDetector()
        fun deactivateObjectDetector()
        fun startAutoDetectCountdown()
        fun startAutoDetection()
        fun pictureReset()
        fun storePicturePreviewOriginal(pictureData: ByteArray)
        fun handlePictureDetection(pictureData: ByteArray)
        fun processPictureEnhancement(pictureData: ByteArray)
        fun showPicturePreview()
        fun sendPictureResult()
        fun setWaitingDecodingStatus()
        fun sendScanningResults()
        fun hideConfirmationModal()
        fun doDisplay()
    }
}
