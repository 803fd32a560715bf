/*
 * Wraps one message for the front scanner's alert bubble as a Runnable, so the bubble update can
 * be queued and run later.
 */
package com.dalratix.idplus.scanner.license;

public final class LicenseFrontAlertRunnable implements Runnable {
  public final LicenseFrontScannerActivity activity;
  public final String message;

  @Override public final void run() {
    this.activity.getBinding().alertBubble.update(this.message);
  }

  public LicenseFrontAlertRunnable(LicenseFrontScannerActivity activity, String message) {
    this.activity = activity;
    this.message = message;
  }
}
