/*
 * Runnable that builds the end-of-scan preview on the UI thread. It animates the preview
 * container's bounds change and puts the activity's captured bitmap into the preview image with a
 * popout animation. It also connects the retake and accept buttons back to the activity.
 */
package com.dalratix.idplus.scanner.license

import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalratix.idplus.sdk.release.R

class ShowPreviewRunnable(val activity: LicenseFrontScannerActivity): Runnable {
        override fun run() {
            // Posting through runOnUiThread lets this runnable be started from any thread, since
            // it touches views.
            activity.runOnUiThread {
                SceneTransitions.applyChangeBoundsTransition(activity.endImagePreview)

                // The !! throws if the activity's layout has no preview container; the child
                // lookups below are null-tolerant instead.
                val vPreview = activity.findViewById<ConstraintLayout>(R.id.view_preview_end_image)!!
                val previewImage = vPreview.findViewById<ImageView>(R.id.preview_image)
                // The image starts GONE with the bitmap and popout animation attached, and the
                // animation listener is handed this view.
                previewImage?.visibility = View.GONE
                previewImage?.setImageBitmap(activity.capturedImage)
                previewImage?.animation =
                        AnimationUtils.loadAnimation(activity.applicationContext, R.anim.popout)
                previewImage?.animation?.setAnimationListener(PreviewAnimationListener(previewImage))
                previewImage?.animation?.start()

                val bPreviewRetake = vPreview.findViewById<ImageButton>(R.id.retakeImage)
                bPreviewRetake?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Retake hands control back to the activity to reject the current front
                        // image.
                        activity.rejectFrontImageLicense()
                    }
                })

                val bPreviewAccept = vPreview.findViewById<ImageButton>(R.id.acceptImage)
                bPreviewAccept?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Accept passes both the preview image and its own button to the activity.
                        activity.doAccept(previewImage, bPreviewAccept)
                    }
                })
            }
        }
}
