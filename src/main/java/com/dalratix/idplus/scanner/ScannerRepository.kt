/*
 * Turns the nullable configuration into concrete settings, and each getter reads the config again,
 * so later changes show. Flags compared with == true default to off when missing, flags compared
 * with != false default to on, and timeouts default to 10 seconds.
 * documentShowConfirmationScreenDisabled is true only for an explicit false. The timer setters
 * write global SDKSettings fields in milliseconds, shared by every scanner.
 */
package com.dalratix.idplus.scanner

import com.dalratix.idplus.model.Config
import com.dalratix.idplus.settings.SDKSettings

/**
 * The scanners' settings, read from the configuration, and the manual-capture timers they set.
 */
class ScannerRepository(private val config: Config?) {
    private val document get() = config?.config?.document
    private val selfie get() = config?.config?.selfie

    val isObjectDetectorEnabled: Boolean get() = document?.object_detector_enabled == true
    val documentShowConfirmationScreenDisabled: Boolean get() = document?.document_show_confirmation_screen == false
    val onlyManualCapture: Boolean get() = document?.only_manual_capture == true
    val showCropper: Boolean get() = document?.show_cropper == true
    /**
     * A missing section or key leaves the flash on.
     */
    val flashEnabled: Boolean get() = document?.enable_flash_capture != false
    val documentHelpEnabled: Boolean get() = document?.enable_help != false
    /** Seconds. */
    val documentManualTimeout: Int get() = document?.manual_timeout ?: 10

    val selfieManualCapture: Boolean get() = selfie?.selfie_manual_capture == true
    val selfieShowConfirmationModal: Boolean get() = selfie?.selfie_show_confirmation_screen != false
    val hideSelfieHelp: Boolean get() = selfie?.selfie_enable_help == false
    /** Seconds. */
    val selfieManualTimeout: Int get() = selfie?.selfie_manual_timeout ?: 10

    fun updateSelfieManualCaptureTimer(ms: Long) {
        SDKSettings.SELFIE_MANUAL_CAPTURE_TIMER = ms
    }

    fun updatePassportManualCaptureTimer(ms: Long) {
        SDKSettings.PASSPORT_MANUAL_CAPTURE_TIMER = ms
    }
}
