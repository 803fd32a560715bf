/*
 * When run, starts one takePicture on the front scanner's camera view and leaves the auto-capture
 * setting as it is.
 */
package com.dalratix.idplus.scanner.license;

public final class LicenseFrontCaptureRunnable implements Runnable {
  public final LicenseFrontScannerActivity activity;

  @Override public final void run() {
    this.activity.getBinding().cameraView.takePicture();
  }

  public LicenseFrontCaptureRunnable(LicenseFrontScannerActivity activity) {
    this.activity = activity;
  }
}
