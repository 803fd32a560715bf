package com.dalratix.idplus.scanner.license;

/**
 * Lets the activity's _access$saveDataAndSend step be posted as a Runnable.
 */
public final class LicenseBackSaveRunnable implements Runnable {
  public final LicenseBackScannerActivity activity;

  @Override public final void run() {
    LicenseBackScannerActivity._access$saveDataAndSend(this.activity);
  }

  public LicenseBackSaveRunnable(LicenseBackScannerActivity activity) {
    this.activity = activity;
  }
}
