package com.dalratix.idplus.scanner.license;

import android.view.View;

public final class LicenseBackHelpClickListener implements View.OnClickListener {
  public final LicenseBackScannerActivity activity;

  /**
   * Shows the help sheet expanded, then calls manageToHideHelp, a step the front and
   * combined listeners lack.
   */
  @Override public final void onClick(View view) {
    this.activity.getBinding().helpSheet.showExpanded();
    this.activity.manageToHideHelp();
  }

  public LicenseBackHelpClickListener(LicenseBackScannerActivity activity) {
    this.activity = activity;
  }
}
