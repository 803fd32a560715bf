package com.dalratix.idplus.scanner.license;

/**
 * Lets the activity's saveDataAndSend step be posted as a Runnable.
 */
public final class LicenseBackSaveRunnable implements Runnable {
  public final LicenseBackScannerActivity activity;

  @Override public final void run() {
    this.activity.saveDataAndSend();
  }

  public LicenseBackSaveRunnable(LicenseBackScannerActivity activity) {
    this.activity = activity;
  }
}
