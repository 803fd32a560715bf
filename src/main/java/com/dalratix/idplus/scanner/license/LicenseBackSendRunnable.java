/*
 * Posts the presenter's sendScannedImages call as a Runnable. The presenter is fetched from the
 * activity when it runs.
 */
package com.dalratix.idplus.scanner.license;

public final class LicenseBackSendRunnable implements Runnable {
  public final LicenseBackScannerActivity activity;

  @Override public final void run() {
    this.activity.getPresenter().sendScannedImages();
  }

  public LicenseBackSendRunnable(LicenseBackScannerActivity activity) {
    this.activity = activity;
  }
}
