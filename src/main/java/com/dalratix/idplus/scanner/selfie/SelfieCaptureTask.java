/*
 * When run, this hides the activity's blink snackbar if one exists and cancels its pending
 * runnable on the handler. It then takes a camera picture snapshot and starts the capture
 * animation with 200L.
 */
package com.dalratix.idplus.scanner.selfie;

import com.dalratix.idplus.view.ColorfulSnackbar;

public final class SelfieCaptureTask implements Runnable {
    public SelfieCaptureTask(SelfieActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ColorfulSnackbar colorfulSnackbar = this.activity.blinkSnackbar;
        if (colorfulSnackbar != null) {
            colorfulSnackbar.hide();
        }
        // This cancels any pending post of blinkSnackbarRunnable, so it cannot run after the
        // snapshot starts.
        this.activity.handler.removeCallbacks(this.activity.blinkSnackbarRunnable);
        this.activity.getBinding().cameraView.takePictureSnapshot();
        this.activity.getBinding().captureAnimationView.startCameraCaptureAnimation(200L);
    }

    public final SelfieActivity activity;
}
