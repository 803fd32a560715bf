/*
 * Click handler for manual capture on the front license scanner.
 */
package com.dalratix.idplus.scanner.license;

import android.view.View;

public final class LicenseFrontManualCaptureListener implements View.OnClickListener {
  public final LicenseFrontScannerActivity activity;

  @Override public final void onClick(View view) {
    // Auto capture is switched off before takePicture, so the activity is already in manual mode.
    this.activity.setAutoCapture(false);
    this.activity.getBinding().cameraView.takePicture();
  }

  public LicenseFrontManualCaptureListener(LicenseFrontScannerActivity activity) {
    this.activity = activity;
  }
}
