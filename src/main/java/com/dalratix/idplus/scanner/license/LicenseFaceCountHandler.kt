/*
 * A function object taking an Int, bound to a LicenseScannerActivity and two image views, that
 * picks acceptLicenseImage or rejectLicenseImage on the activity from that Int.
 */
package com.dalratix.idplus.scanner.license

import android.widget.ImageView
import android.widget.Toast
import com.dalratix.idplus.sdk.release.R

internal class LicenseFaceCountHandler(
    private val activity: LicenseScannerActivity,
    private val end: ImageView,
    private val acceptImage: ImageView
) : ((Int) -> Unit) {

    /**
     * Any nonzero result accepts the image and shows the accepted message. Zero shows the no-face
     * message and rejects it.
     */
    override fun invoke(result: Int) {
        // On acceptance the views end and acceptImage go to the activity before the toast is
        // shown; on rejection the toast comes first.
        if (result != 0) {
            activity.acceptLicenseImage(end, acceptImage)
            Toast.makeText(activity, activity.getString(R.string.image_accepted), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, activity.getString(R.string.image_no_face_detected), Toast.LENGTH_LONG).show()
            activity.rejectLicenseImage()
        }
    }
}
