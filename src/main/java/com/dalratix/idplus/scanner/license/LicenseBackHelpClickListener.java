package com.dalratix.idplus.scanner.license;

import android.view.View;

public final class LicenseBackHelpClickListener implements View.OnClickListener {
  public final LicenseBackScannerActivity activity;

  /**
   * Shows the help sheet expanded, then calls _access$manageToHideHelp, a step the front and
   * combined listeners lack.
   */
  @Override public final void onClick(View view) {
    LicenseBackScannerActivity.access$getBinding$p(this.activity).helpSheet.showExpanded();
    LicenseBackScannerActivity._access$manageToHideHelp(this.activity);
  }

  public LicenseBackHelpClickListener(LicenseBackScannerActivity activity) {
    this.activity = activity;
  }
}
