/*
 * Receives the face count from the front check and then accepts or rejects the front image. It
 * shows a toast in both cases.
 */
package com.dalratix.idplus.scanner.license

import android.widget.ImageView
import android.widget.Toast
import com.dalratix.idplus.sdk.release.R

class FrontFaceCountHandler(
    private val activity: LicenseFrontScannerActivity,
    private val endImage: ImageView?,
    private val acceptImage: ImageView?,
) : (Int) -> Unit {

    override fun invoke(result: Int) {
        // Any nonzero result accepts the front image; zero means no face was found, so the image
        // is rejected.
        if (result != 0) {
            activity.run {
                // Accepting happens before the toast. It gets the end image view and the accept
                // view that the handler was built with, and either of them may be null.
                acceptFrontImageLicense(endImage, acceptImage)
                Toast.makeText(this, getString(R.string.image_accepted), Toast.LENGTH_LONG).show()
            }
        } else {
            activity.run {
                Toast.makeText(this, getString(R.string.image_no_face_detected), Toast.LENGTH_LONG)
                    .show()
                activity.rejectFrontImageLicense()
            }
        }
    }
}
