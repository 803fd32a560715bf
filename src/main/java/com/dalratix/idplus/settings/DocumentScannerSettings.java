/*
 * Carries a host's choices for the document scanners as a mutable bean: each setter stores its
 * argument unchanged and each getter hands it back, with no checks or defaults. All fields are
 * boxed, so null is a legal value meaning unset. Unboxing a null result, as in if
 * (settings.getShowCropper()), throws NullPointerException, so a caller reading an option directly
 * must test for null first. The class has no equals or hashCode, so two instances holding the same
 * values are not equal.
 */
package com.dalratix.idplus.settings;

import com.dalratix.idplus.threshold.Threshold;

/**
 * Settings of the document scanners a host may set.
 * SettingsFallback fills the unset ones (null) from the SDK resources.
 */
public class DocumentScannerSettings {
    /**
     * No field has an initializer, so a new instance has every option unset until its setter runs.
     */
    private Boolean picFromGallery;
    private Boolean showCropper;
    private Boolean enableFlashCapture;
    private Boolean enableLevelling;
    /**
     * Seconds by its name, while SDKSettings keeps its timers in milliseconds; zero or negative
     * values are stored as given.
     */
    private Integer initialTimeOutToManualInSec;
    private Boolean enableInitialOverlay;
    private Boolean enableManualOverlay;
    private Boolean enableFocusDetection;
    private Boolean enableGlareDetection;
    private Boolean enableFaceDetection;
    /**
     * Called manualCapture here but selfieManualCapture in SelfieScannerSettings.
     */
    private Boolean manualCapture;
    /**
     * One of the three Threshold levels, or null when unset.
     */
    private Threshold thresholdType;
    private Boolean enableHelp;

    public Boolean getPicFromGallery() {
        return picFromGallery;
    }

    /**
     * Passing null returns the option to unset; every setter here behaves the same way.
     */
    public void setPicFromGallery(Boolean picFromGallery) {
        this.picFromGallery = picFromGallery;
    }

    public Boolean getShowCropper() {
        return showCropper;
    }

    public void setShowCropper(Boolean showCropper) {
        this.showCropper = showCropper;
    }

    public Boolean getEnableFlashCapture() {
        return enableFlashCapture;
    }

    public void setEnableFlashCapture(Boolean enableFlashCapture) {
        this.enableFlashCapture = enableFlashCapture;
    }

    public Boolean getEnableLevelling() {
        return enableLevelling;
    }

    public void setEnableLevelling(Boolean enableLevelling) {
        this.enableLevelling = enableLevelling;
    }

    public Integer getInitialTimeOutToManualInSec() {
        return initialTimeOutToManualInSec;
    }

    public void setInitialTimeOutToManualInSec(Integer initialTimeOutToManualInSec) {
        this.initialTimeOutToManualInSec = initialTimeOutToManualInSec;
    }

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

    public Boolean getEnableFocusDetection() {
        return enableFocusDetection;
    }

    public void setEnableFocusDetection(Boolean enableFocusDetection) {
        this.enableFocusDetection = enableFocusDetection;
    }

    public Boolean getEnableGlareDetection() {
        return enableGlareDetection;
    }

    public void setEnableGlareDetection(Boolean enableGlareDetection) {
        this.enableGlareDetection = enableGlareDetection;
    }

    public Boolean getEnableFaceDetection() {
        return enableFaceDetection;
    }

    public void setEnableFaceDetection(Boolean enableFaceDetection) {
        this.enableFaceDetection = enableFaceDetection;
    }

    public Boolean getManualCapture() {
        return manualCapture;
    }

    public void setManualCapture(Boolean manualCapture) {
        this.manualCapture = manualCapture;
    }

    public Threshold getThresholdType() {
        return thresholdType;
    }

    public void setThresholdType(Threshold thresholdType) {
        this.thresholdType = thresholdType;
    }

    public Boolean getEnableHelp() {
        return enableHelp;
    }

    public void setEnableHelp(Boolean enableHelp) {
        this.enableHelp = enableHelp;
    }
}
