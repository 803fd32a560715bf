/*
 * Wraps one message for LicenseScannerActivity's alert bubble as a Runnable, so the bubble update
 * can be queued and run later.
 */
package com.dalratix.idplus.scanner.license;

public final class LicenseScannerAlertRunnable implements Runnable {
  public final LicenseScannerActivity activity;
  public final String message;

  @Override public final void run() {
    this.activity.getBinding().alertBubble.update(this.message);
  }

  public LicenseScannerAlertRunnable(LicenseScannerActivity activity, String message) {
    this.activity = activity;
    this.message = message;
  }
}
