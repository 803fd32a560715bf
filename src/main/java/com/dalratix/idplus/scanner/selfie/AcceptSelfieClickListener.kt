/*
 * Decides on a tap whether the selfie preview is kept, by counting faces in its uncropped bytes
 * with FaceContourDetectorProcessor.countFaces. Each outcome shows a long Toast and calls
 * rejectSelfie or acceptSelfie on the same SelfieActivity. Acceptance calls acceptSelfie before
 * its Toast, while each rejection shows its Toast first.
 */
package com.dalratix.idplus.scanner.selfie

import android.view.View
import android.widget.Toast
import com.dalratix.idplus.scanner.face.FaceContourDetectorProcessor
import com.dalratix.idplus.sdk.release.R

/**
 * Handler for the accept button. It checks that the uncropped image contains a face before
 * accepting.
 */
class AcceptSelfieClickListener(
    private val activity: SelfieActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Without image bytes the selfie is rejected at once.
        if (activity.currentPreviewWithoutCrop == null) {
            Toast.makeText(
                activity,
                activity.getString(R.string.image_face_error),
                Toast.LENGTH_LONG
            ).show()
            activity.rejectSelfie()
            // The early return keeps the !! below from throwing a NullPointerException on missing
            // bytes.
            return
        }
        // Zero faces rejects the selfie. Any count of one or more accepts it, and a detector
        // failure rejects it.
        val foundFaces = FaceContourDetectorProcessor.countFaces(activity.currentPreviewWithoutCrop!!,
            onSuccess = { numberOfFaces: Int ->
                if (numberOfFaces == 0) {
                    // image_no_face_detected is used only for a count of exactly zero; missing
                    // bytes, a detector failure and a false return all show image_face_error
                    // instead.
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.image_no_face_detected),
                        Toast.LENGTH_LONG
                    ).show()
                    activity.rejectSelfie()
                } else {
                    activity.acceptSelfie()
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.image_accepted),
                        Toast.LENGTH_LONG
                    ).show()
                }
            },
            onFailure = {
                Toast.makeText(
                    activity,
                    activity.getString(R.string.image_face_error),
                    Toast.LENGTH_LONG
                ).show()
                activity.rejectSelfie()
            }
        )
        // A false return from countFaces rejects the selfie immediately, in addition to whatever
        // the callbacks do.
        if (!foundFaces) {
            Toast.makeText(
                activity,
                activity.getString(R.string.image_face_error),
                Toast.LENGTH_LONG
            ).show()
            activity.rejectSelfie()
        }
    }
}
