/*
 * Fills document and selfie scanner settings from app resource values. The two merge methods take
 * caller-supplied settings and replace only the fields left null with resource or built-in
 * defaults; for the numeric timeouts and thresholds they also replace zero. Both merge methods
 * return the same object they were given. The two Default methods build a new settings object,
 * taking every field they set from the same sources. Every method reads Resources from the given
 * Context on each call.
 */
package com.dalratix.idplus.settings;

import android.content.Context;

import com.dalratix.idplus.sdk.release.R;
import com.dalratix.idplus.threshold.Threshold;
import com.dalratix.idplus.util.Constants;

public final class SettingsFallback {

    /**
     * Mutates the passed settings in place, and any field the caller set non-null keeps its value:
     * a caller passing showCropper false keeps false even when the show_cropper resource is true.
     */
    public static DocumentScannerSettings withFallbackDocument(DocumentScannerSettings documentScannerSettings, Context context) {

        // All resource values are read up front, even for fields the caller already set, so each
        // check below only chooses between the caller's value and the resource value.
        boolean allowGallery = context.getResources().getBoolean(R.bool.allow_gallery);
        boolean manualCapture = context.getResources().getBoolean(R.bool.only_manual_capture);
        boolean showCropper = context.getResources().getBoolean(R.bool.show_cropper);
        boolean enableLevelling = context.getResources().getBoolean(R.bool.enable_levelling);
        boolean enableManualOverlay = context.getResources().getBoolean(R.bool.enable_manual_overlay);
        boolean enableFlash = context.getResources().getBoolean(R.bool.enable_flash_capture);
        boolean enableInitialOverlay = context.getResources().getBoolean(R.bool.enable_initial_overlay);
        boolean enableGlareDetection = context.getResources().getBoolean(R.bool.enable_glare_detection);
        boolean enableFocusDetection = context.getResources().getBoolean(R.bool.enable_focus_detection);
        boolean enableFaceDetection = context.getResources().getBoolean(R.bool.enable_face_detection);
        boolean enableHelp = context.getResources().getBoolean(R.bool.enable_help);
        int manualTimeout = context.getResources().getInteger(R.integer.manual_timeout);

        if(documentScannerSettings.getPicFromGallery() == null){
            documentScannerSettings.setPicFromGallery(allowGallery);
        }

        if(documentScannerSettings.getShowCropper() == null){
            documentScannerSettings.setShowCropper(showCropper);
        }

        if(documentScannerSettings.getEnableFlashCapture() == null){
            documentScannerSettings.setEnableFlashCapture(enableFlash);
        }

        if(documentScannerSettings.getEnableLevelling() == null){
            documentScannerSettings.setEnableLevelling(enableLevelling);
        }

        // Zero counts as unset here, as well as null. Null is tested first, so the == 0 comparison
        // never unboxes a null. With a caller timeout of 0 and a manual_timeout resource of, say,
        // 10, the result is 10.
        if(documentScannerSettings.getInitialTimeOutToManualInSec() == null || documentScannerSettings.getInitialTimeOutToManualInSec() == 0){
            documentScannerSettings.setInitialTimeOutToManualInSec(manualTimeout);
        }

        if (documentScannerSettings.getEnableInitialOverlay() == null){
            documentScannerSettings.setEnableInitialOverlay(enableInitialOverlay);
        }

        if (documentScannerSettings.getEnableManualOverlay() == null){
            documentScannerSettings.setEnableManualOverlay(enableManualOverlay);

        }

        if (documentScannerSettings.getEnableFocusDetection() == null){
            documentScannerSettings.setEnableFocusDetection(enableFocusDetection);
        }

        if (documentScannerSettings.getEnableGlareDetection() == null){
            documentScannerSettings.setEnableGlareDetection(enableGlareDetection);
        }

        if (documentScannerSettings.getEnableFaceDetection() == null){
            documentScannerSettings.setEnableFaceDetection(enableFaceDetection);
        }

        if (documentScannerSettings.getManualCapture() == null){
            documentScannerSettings.setManualCapture(manualCapture);
        }

        // Unlike withFallbackDocumentDefault, an unset threshold here falls back straight to
        // MEDIUM and ignores the capture_intensity resource.
        if (documentScannerSettings.getThresholdType() == null){
            documentScannerSettings.setThresholdType(Threshold.MEDIUM);
        }

        if (documentScannerSettings.getEnableHelp() == null) {
            documentScannerSettings.setEnableHelp(enableHelp);
        }

        // This is the same instance that was passed in, so callers holding the original reference
        // also see the filled fields.
        return documentScannerSettings;
    }

    /**
     * Builds a new settings object from resources alone. Every field the merge method can fill is
     * also set here, so none of those is left unset.
     */
    public static DocumentScannerSettings withFallbackDocumentDefault(Context context) {

        boolean allowGallery = context.getResources().getBoolean(R.bool.allow_gallery);
        boolean manualCapture = context.getResources().getBoolean(R.bool.only_manual_capture);
        boolean showCropper = context.getResources().getBoolean(R.bool.show_cropper);
        boolean enableLevelling = context.getResources().getBoolean(R.bool.enable_levelling);
        boolean enableManualOverlay = context.getResources().getBoolean(R.bool.enable_manual_overlay);
        boolean enableFlash = context.getResources().getBoolean(R.bool.enable_flash_capture);
        boolean enableInitialOverlay = context.getResources().getBoolean(R.bool.enable_initial_overlay);
        boolean enableGlareDetection = context.getResources().getBoolean(R.bool.enable_glare_detection);
        boolean enableFocusDetection = context.getResources().getBoolean(R.bool.enable_focus_detection);
        boolean enableFaceDetection = context.getResources().getBoolean(R.bool.enable_face_detection);
        boolean enableHelp = context.getResources().getBoolean(R.bool.enable_help);
        // capture_intensity is lower-cased and trimmed before it is compared with Constants.LOW
        // and Constants.HIGH. Capitalisation or padding in the resource therefore does not affect
        // the match, provided those constants are lower-case with no surrounding spaces.
        String thresholdType = context.getResources().getString(R.string.capture_intensity).toLowerCase().trim();
        int manualTimeout = context.getResources().getInteger(R.integer.manual_timeout);


        DocumentScannerSettings settings = new DocumentScannerSettings();

        settings.setPicFromGallery(allowGallery);
        settings.setManualCapture(manualCapture);
        settings.setShowCropper(showCropper);
        settings.setEnableLevelling(enableLevelling);
        settings.setEnableManualOverlay(enableManualOverlay);
        settings.setEnableFlashCapture(enableFlash);
        settings.setEnableInitialOverlay(enableInitialOverlay);
        settings.setEnableGlareDetection(enableGlareDetection);
        settings.setEnableFocusDetection(enableFocusDetection);
        settings.setEnableFaceDetection(enableFaceDetection);
        settings.setInitialTimeOutToManualInSec(manualTimeout);
        settings.setEnableHelp(enableHelp);

        // Any value other than the low and high constants, including a misspelt one, selects
        // MEDIUM.
        if (thresholdType.equals(Constants.LOW)) {
            settings.setThresholdType(Threshold.LOW);
        } else if (thresholdType.equals(Constants.HIGH)) {
            settings.setThresholdType(Threshold.HIGH);
        } else {
            settings.setThresholdType(Threshold.MEDIUM);
        }

        return settings;
    }

    /**
     * Selfie counterpart of withFallbackDocument: it mutates and returns the given object. It
     * reads integer thresholds from resources as well as flags.
     */
    public static SelfieScannerSettings withFallbackSelfie(SelfieScannerSettings selfieScannerSettings, Context context) {
        int selfieManualTimeout = context.getResources().getInteger(R.integer.selfie_manual_timeout);
        int selfieBlurThreshold = context.getResources().getInteger(R.integer.selfie_blur_threshold);
        int selfieRoiFocus = context.getResources().getInteger(R.integer.selfie_roi_focus);
        int selfieEyeIntensity = context.getResources().getInteger(R.integer.selfie_eye_intensity);
        boolean selfieManualCapture = context.getResources().getBoolean(R.bool.selfie_manual_capture);
        boolean selfieInitialOverlay = context.getResources().getBoolean(R.bool.selfie_initial_overlay);
        boolean selfieManualOverlay = context.getResources().getBoolean(R.bool.selfie_manual_overlay);
        boolean selfieConfirmationScreen = context.getResources().getBoolean(R.bool.selfie_show_confirmation_screen);
        boolean selfieEnableHelp = context.getResources().getBoolean(R.bool.selfie_enable_help);

        if (selfieScannerSettings.getEnableInitialOverlay() == null){
            selfieScannerSettings.setEnableInitialOverlay(selfieInitialOverlay);
        }

        if (selfieScannerSettings.getEnableManualOverlay() == null){
            selfieScannerSettings.setEnableManualOverlay(selfieManualOverlay);
        }

        if (selfieScannerSettings.getShowConfirmationScreen() == null){
            selfieScannerSettings.setShowConfirmationScreen(selfieConfirmationScreen);
        }

        // For the timeout and the blur, ROI focus and eye intensity thresholds, 0 is treated like
        // null and replaced by the resource value. Null is tested first, so the comparison never
        // unboxes null.
        if(selfieScannerSettings.getInitialTimeOutToManualInSec() == null || selfieScannerSettings.getInitialTimeOutToManualInSec() == 0){
            selfieScannerSettings.setInitialTimeOutToManualInSec(selfieManualTimeout);
        }

        if(selfieScannerSettings.getSelfieManualCapture() == null){
            selfieScannerSettings.setSelfieManualCapture(selfieManualCapture);
        }

        if(selfieScannerSettings.getBlurIntensityThreshold() == null || selfieScannerSettings.getBlurIntensityThreshold() == 0){
            selfieScannerSettings.setBlurIntensityThreshold(selfieBlurThreshold);
        }

        // The face and eye motion thresholds use fixed floats rather than resources, and only null
        // is replaced. A caller's 0.0F motion threshold is kept, whereas a blur threshold of 0
        // would be overwritten.
        if(selfieScannerSettings.getFaceMotionThreshold() == null){
            selfieScannerSettings.setFaceMotionThreshold(0.4F);
        }

        if(selfieScannerSettings.getEyeMotionThreshold() == null){
            selfieScannerSettings.setEyeMotionThreshold(0.2F);
        }

        if(selfieScannerSettings.getRoiFocusThreshold() == null || selfieScannerSettings.getRoiFocusThreshold() == 0){
            selfieScannerSettings.setRoiFocusThreshold(selfieRoiFocus);
        }

        if(selfieScannerSettings.getEyeIntensityThreshold() == null || selfieScannerSettings.getEyeIntensityThreshold() == 0){
            selfieScannerSettings.setEyeIntensityThreshold(selfieEyeIntensity);
        }

        if (selfieScannerSettings.getEnableHelp() == null) {
            selfieScannerSettings.setEnableHelp(selfieEnableHelp);
        }

        return selfieScannerSettings;
    }

    /**
     * Builds a new selfie settings object with the values withFallbackSelfie would give to one
     * whose fields are all null. These are the resource integers and flags plus the fixed 0.4 face
     * and 0.2 eye motion thresholds.
     */
    public static SelfieScannerSettings withFallbackSelfieDefault(Context context) {
        int selfieManualTimeout = context.getResources().getInteger(R.integer.selfie_manual_timeout);
        int selfieBlurThreshold = context.getResources().getInteger(R.integer.selfie_blur_threshold);
        int selfieRoiFocus = context.getResources().getInteger(R.integer.selfie_roi_focus);
        int selfieEyeIntensity = context.getResources().getInteger(R.integer.selfie_eye_intensity);
        boolean selfieManualCapture = context.getResources().getBoolean(R.bool.selfie_manual_capture);
        boolean selfieInitialOverlay = context.getResources().getBoolean(R.bool.selfie_initial_overlay);
        boolean selfieManualOverlay = context.getResources().getBoolean(R.bool.selfie_manual_overlay);
        boolean selfieConfirmationScreen = context.getResources().getBoolean(R.bool.selfie_show_confirmation_screen);
        boolean selfieEnableHelp = context.getResources().getBoolean(R.bool.selfie_enable_help);


        SelfieScannerSettings settings = new SelfieScannerSettings();

        settings.setInitialTimeOutToManualInSec(selfieManualTimeout);
        settings.setBlurIntensityThreshold(selfieBlurThreshold);
        settings.setFaceMotionThreshold(0.4F);
        settings.setEyeMotionThreshold(0.2F);
        settings.setRoiFocusThreshold(selfieRoiFocus);
        settings.setEyeIntensityThreshold(selfieEyeIntensity);
        settings.setSelfieManualCapture(selfieManualCapture);
        settings.setEnableInitialOverlay(selfieInitialOverlay);
        settings.setEnableManualOverlay(selfieManualOverlay);
        settings.setShowConfirmationScreen(selfieConfirmationScreen);
        settings.setEnableHelp(selfieEnableHelp);

        return settings;
    }

}
