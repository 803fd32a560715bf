/*
 * Click handler that logs the tap under the SDLT_LICENSE_BACK tag. It then passes control to the
 * activity's noBarCode method.
 */
package com.dalratix.idplus.scanner.license;

import android.util.Log;
import android.view.View;

public final class LicenseBackNoBarcodeListener implements View.OnClickListener {
  public final LicenseBackScannerActivity activity;

  @Override public final void onClick(View view) {
    Log.d("SDLT_LICENSE_BACK", "noBarcodeButtonRed clicked");
    this.activity.noBarCode();
  }

  public LicenseBackNoBarcodeListener(LicenseBackScannerActivity activity) {
    this.activity = activity;
  }
}
