/*
 * Click handler that expands the front scanner's help sheet. Unlike the back-side listener, it
 * does not go on to manageToHideHelp.
 */
package com.dalratix.idplus.scanner.license;

import android.view.View;

public final class LicenseFrontHelpClickListener implements View.OnClickListener {
  public final LicenseFrontScannerActivity activity;

  @Override public final void onClick(View view) {
    this.activity.getBinding().helpSheet.showExpanded();
  }

  public LicenseFrontHelpClickListener(LicenseFrontScannerActivity activity) {
    this.activity = activity;
  }
}
