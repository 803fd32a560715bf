package com.dalratix.idplus.scanner.base;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity with result code 0 when the dialog button is clicked.
 */
public final class ScannerCancelListener implements DialogInterface.OnClickListener {
  public final BaseScannerActivity activity;

  @Override public final void onClick(DialogInterface dialogInterface, int which) {
    // The result is set before finish() so it reaches the caller.
    this.activity.setResult(Activity.RESULT_CANCELED);
    this.activity.finish();
  }

  public ScannerCancelListener(BaseScannerActivity activity) {
    this.activity = activity;
  }
}
