/*
 * Dismiss callback tied at construction to one BaseScannerActivity. It writes straight into that
 * activity's package-visible permissionDialog field.
 */
package com.dalratix.idplus.scanner.base;

import android.content.DialogInterface;

/**
 * Clears the activity's dialog reference once it is dismissed.
 */
public final class ScannerDismissListener implements DialogInterface.OnDismissListener {
  public final BaseScannerActivity activity;

  @Override public final void onDismiss(DialogInterface dialogInterface) {
    // Setting null drops the activity's hold on the dialog that just closed.
    this.activity.permissionDialog = null;
  }

  public ScannerDismissListener(BaseScannerActivity activity) {
    this.activity = activity;
  }
}
