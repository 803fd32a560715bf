/*
 * Carries the selfie scanner's options as a mutable bean whose setters store their argument
 * unchanged and whose getters hand it back, with no range checks or defaults. All fields are
 * boxed, so null means unset, and unboxing a null result into a primitive throws
 * NullPointerException.
 */
package com.dalratix.idplus.settings;

/**
 * Settings of the selfie scanner a host may set.
 * SettingsFallback fills the unset ones (null) from the SDK resources.
 */
public class SelfieScannerSettings {
    /**
     * No field has an initializer, so every option starts unset.
     */
    private Boolean enableInitialOverlay;
    private Boolean enableManualOverlay;
    private Boolean showConfirmationScreen;
    /**
     * Seconds by its name, unlike the millisecond timers in SDKSettings.
     */
    private Integer initialTimeOutToManualInSec;
    /**
     * The manual-capture switch is named selfieManualCapture here and manualCapture in
     * DocumentScannerSettings.
     */
    private Boolean selfieManualCapture;
    /**
     * Like the other Integer thresholds, any int is stored, including zero and negatives.
     */
    private Integer blurIntensityThreshold;
    private Float faceMotionThreshold;
    private Float eyeMotionThreshold;
    private Integer roiFocusThreshold;
    private Integer eyeIntensityThreshold;
    private Boolean enableHelp;

    public Boolean getEnableInitialOverlay() {
        return enableInitialOverlay;
    }

    public void setEnableInitialOverlay(Boolean enableInitialOverlay) {
        this.enableInitialOverlay = enableInitialOverlay;
    }

    public Boolean getEnableManualOverlay() {
        return enableManualOverlay;
    }

    public void setEnableManualOverlay(Boolean enableManualOverlay) {
        this.enableManualOverlay = enableManualOverlay;
    }

    public Boolean getShowConfirmationScreen() {
        return showConfirmationScreen;
    }

    public void setShowConfirmationScreen(Boolean showConfirmationScreen) {
        this.showConfirmationScreen = showConfirmationScreen;
    }

    public Integer getInitialTimeOutToManualInSec() {
        return initialTimeOutToManualInSec;
    }

    public void setInitialTimeOutToManualInSec(Integer initialTimeOutToManualInSec) {
        this.initialTimeOutToManualInSec = initialTimeOutToManualInSec;
    }

    public Boolean getSelfieManualCapture() {
        return selfieManualCapture;
    }

    public void setSelfieManualCapture(Boolean selfieManualCapture) {
        this.selfieManualCapture = selfieManualCapture;
    }

    public Integer getBlurIntensityThreshold() {
        return blurIntensityThreshold;
    }

    public void setBlurIntensityThreshold(Integer blurIntensityThreshold) {
        this.blurIntensityThreshold = blurIntensityThreshold;
    }

    public Float getFaceMotionThreshold() {
        return faceMotionThreshold;
    }

    /**
     * A Float parameter does not accept an int argument in Java, so callers must write a float
     * literal such as 2f rather than 2.
     */
    public void setFaceMotionThreshold(Float faceMotionThreshold) {
        this.faceMotionThreshold = faceMotionThreshold;
    }

    public Float getEyeMotionThreshold() {
        return eyeMotionThreshold;
    }

    public void setEyeMotionThreshold(Float eyeMotionThreshold) {
        this.eyeMotionThreshold = eyeMotionThreshold;
    }

    public Integer getRoiFocusThreshold() {
        return roiFocusThreshold;
    }

    public void setRoiFocusThreshold(Integer roiFocusThreshold) {
        this.roiFocusThreshold = roiFocusThreshold;
    }

    public Integer getEyeIntensityThreshold() {
        return eyeIntensityThreshold;
    }

    public void setEyeIntensityThreshold(Integer eyeIntensityThreshold) {
        this.eyeIntensityThreshold = eyeIntensityThreshold;
    }

    public Boolean getEnableHelp() {
        return enableHelp;
    }

    public void setEnableHelp(Boolean enableHelp) {
        this.enableHelp = enableHelp;
    }
}
