/*
 * Click handler for manual capture on LicenseScannerActivity. It logs the tap under the
 * SDLT_LICENSE tag first.
 */
package com.dalratix.idplus.scanner.license;

import android.util.Log;
import android.view.View;

public final class LicenseScannerManualCaptureListener implements View.OnClickListener {
  public final LicenseScannerActivity activity;

  @Override public final void onClick(View view) {
    Log.d("SDLT_LICENSE", "Manual button clicked");
    // Auto capture is switched off before takePicture, so manual mode is set before the capture
    // starts.
    this.activity.setAutoCapture(false);
    this.activity.getBinding().cameraView.takePicture();
  }

  public LicenseScannerManualCaptureListener(LicenseScannerActivity activity) {
    this.activity = activity;
  }
}
