/*
 * Wraps one message for the back scanner's alert bubble as a Runnable, so the bubble update can be
 * queued and run later.
 */
package com.dalratix.idplus.scanner.license;

public final class LicenseBackAlertRunnable implements Runnable {
  public final LicenseBackScannerActivity activity;
  public final String message;

  @Override public final void run() {
    this.activity.getBinding().alertBubble.update(this.message);
  }

  public LicenseBackAlertRunnable(LicenseBackScannerActivity activity, String message) {
    this.activity = activity;
    this.message = message;
  }
}
