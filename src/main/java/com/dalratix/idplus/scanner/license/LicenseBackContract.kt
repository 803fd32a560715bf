/*
 * The screen operations that the back-licence presenter calls. LicenseBackScannerActivity
 * implements them, and the three pictureData methods each take the captured picture's bytes.
 */
package com.dalratix.idplus.scanner.license

/**
 * What the back-license presenter asks of its screen.
 */
interface LicenseBackContract {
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
    }
}
