/*
 * Click handler that only expands LicenseScannerActivity's help sheet. It does not call
 * manageToHideHelp as the back listener does.
 */
package com.dalratix.idplus.scanner.license;

import android.view.View;

public final class LicenseScannerHelpClickListener implements View.OnClickListener {
  public final LicenseScannerActivity activity;

  @Override public final void onClick(View view) {
    this.activity.getBinding().helpSheet.showExpanded();
  }

  public LicenseScannerHelpClickListener(LicenseScannerActivity activity) {
    this.activity = activity;
  }
}
