/*
 * Each click calls rejectImagePassport, with the reason "Retake", on the activity of the
 * PreviewEndRunnable passed in.
 */
package com.dalratix.idplus.scanner.passport

import android.view.View

/**
 * The preview's retake button: the picture is rejected and the scan starts again.
 */
class RetakeClickListener(private val owner: PassportScannerActivity.PreviewEndRunnable) : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.activity.rejectImagePassport("Retake")
    }
}
