/*
 * Only the nested View interface has members, and none has a default body, so a screen
 * implementing it must define all fourteen.
 */
package com.dalratix.idplus.scanner.selfie

/**
 * What the selfie presenter asks of its screen.
 */
interface SelfiePresenterContract {
    interface View {
        fun closeByError()
        fun hideSelfieHelp()
        fun handleHelp()
        /**
         * Only this preview setter takes null bytes; cropImagePreview requires them.
         */
        fun setNormalImagePreview(imageData: ByteArray?)
        fun cropImagePreview(imageData: ByteArray)
        fun showPreview()
        fun stopFaceScan()
        fun sendFaceResult()
        fun initializeDetector()
        fun setupListeners()
        fun startCountdownScan()
        fun handleBlinkDetection()
        fun faceDetectionProcess()
        fun observeEyesAndFace()
    }
}
