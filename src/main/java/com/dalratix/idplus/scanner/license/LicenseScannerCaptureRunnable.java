/*
 * Runnable that logs a line and then starts one takePicture on LicenseScannerActivity's camera
 * view. It leaves auto capture unchanged.
 */
package com.dalratix.idplus.scanner.license;

import android.util.Log;

public final class LicenseScannerCaptureRunnable implements Runnable {
  public final LicenseScannerActivity activity;

  @Override public final void run() {
    Log.d("SDLT_LICENSE", "Calling takePicture on camera view from ui thread");
    this.activity.getBinding().cameraView.takePicture();
  }

  public LicenseScannerCaptureRunnable(LicenseScannerActivity activity) {
    this.activity = activity;
  }
}
