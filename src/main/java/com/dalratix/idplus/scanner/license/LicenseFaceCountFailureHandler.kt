/*
 * A no-argument function object bound to one LicenseScannerActivity; calling it shows a long toast
 * before the activity's rejectLicenseImage runs.
 */
package com.dalratix.idplus.scanner.license

import android.widget.Toast
import com.dalratix.idplus.sdk.release.R

internal class LicenseFaceCountFailureHandler(
    private val activity: LicenseScannerActivity
) : (() -> Unit) {

    /**
     * This always rejects the image, shown with the face-error message rather than the no-face
     * one.
     */
    override fun invoke() {
        Toast.makeText(activity, activity.getString(R.string.image_face_error), Toast.LENGTH_LONG)
            .show()
        activity.rejectLicenseImage()
    }
}
