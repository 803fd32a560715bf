/*
 * A Runnable that holds one message and, when run, pushes it into the alert bubble of the given
 * passport scanner activity's binding.
 */
package com.dalratix.idplus.scanner.passport;

public final class PassportAlertUpdater implements Runnable {
    public PassportAlertUpdater(PassportScannerActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        this.activity.getBinding().alertBubble.update(this.message);
    }

    public final PassportScannerActivity activity;
    public final String message;
}
