/*
 * Click handler for manual capture on the back license scanner.
 */
package com.dalratix.idplus.scanner.license;

import android.view.View;

public final class LicenseBackManualCaptureListener implements View.OnClickListener {
  public final LicenseBackScannerActivity activity;

  @Override public final void onClick(View view) {
    // Auto capture is switched off before takePicture, so manual mode is set first.
    this.activity.setAutoCapture(false);
    this.activity.getBinding().cameraView.takePicture();
  }

  public LicenseBackManualCaptureListener(LicenseBackScannerActivity activity) {
    this.activity = activity;
  }
}
