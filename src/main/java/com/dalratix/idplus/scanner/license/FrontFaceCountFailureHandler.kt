/*
 * A no-argument callback for when the face check itself fails. It runs in the activity's scope, so
 * getString and the toast use the activity as their context.
 */
package com.dalratix.idplus.scanner.license

import android.widget.Toast
import com.dalratix.idplus.sdk.release.R

class FrontFaceCountFailureHandler(private val activity: LicenseFrontScannerActivity) : () -> Unit {

    /**
     * Face check failed: always shows the error toast and rejects the front image.
     */
    override fun invoke() {
        activity.run {
            Toast.makeText(this, getString(R.string.image_face_error), Toast.LENGTH_LONG).show()
            activity.rejectFrontImageLicense()
        }

    }


}
