/*
 * Click handler that logs the tap under the SDLT_LICENSE tag. It then passes control to
 * LicenseScannerActivity's noBarCode method.
 */
package com.dalratix.idplus.scanner.license;

import android.util.Log;
import android.view.View;

public final class LicenseScannerNoBarcodeListener implements View.OnClickListener {
  public final LicenseScannerActivity activity;

  @Override public final void onClick(View view) {
    Log.d("SDLT_LICENSE", "noBarcodeButtonRed clicked");
    this.activity.noBarCode();
  }

  public LicenseScannerNoBarcodeListener(LicenseScannerActivity activity) {
    this.activity = activity;
  }
}
