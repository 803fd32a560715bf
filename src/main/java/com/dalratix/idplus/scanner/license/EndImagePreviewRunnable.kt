/*
 * Builds the end of the preview on the UI thread. It enters the end-image scene with a bounds
 * transition, fills that scene's image with the activity's captured bitmap, and starts the popout
 * animation. It then connects retake to rejectLicenseImage and accept to doAccept. The views are
 * looked up only after the transition is applied, because the end-image layout that holds them is
 * the scene just entered.
 */
package com.dalratix.idplus.scanner.license

import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dalratix.idplus.sdk.release.R

/**
 * The end scene of the licence scanner's preview: the captured image popping out, with its retake
 * and accept buttons.
 */
internal class EndImagePreviewRunnable(private val activity: LicenseScannerActivity): Runnable {

    /**
     * Can run on any thread, because all view work below is posted to the UI thread.
     */
    override fun run() {
        activity.runOnUiThread {
            SceneTransitions.applyChangeBoundsTransition(activity.endImagePreview)

            // The !! makes a missing end layout throw here, unlike the optional child lookups
            // below.
            val view_preview_end_image: ConstraintLayout =
                activity.findViewById<ConstraintLayout>(R.id.view_preview_end_image)!!

            // Each lookup is null if the layout lacks that id, and the ?. calls then skip that
            // control.
            val previewImage: ImageView? = view_preview_end_image.findViewById(R.id.preview_image)
            // The image is hidden before the popout animation starts, and the listener gets this
            // same view.
            previewImage?.visibility = View.GONE
            previewImage?.setImageBitmap(activity.capturedImage)
            // The animation is attached to the view before the listener is set and before it
            // starts, so the listener sees the whole animation.
            previewImage?.animation = AnimationUtils.loadAnimation(activity.applicationContext, R.anim.popout)
            previewImage?.animation?.setAnimationListener(PreviewAnimationListener(previewImage))
            previewImage?.animation?.start()

            val retakeImage: ImageButton? = view_preview_end_image.findViewById(R.id.retakeImage)
            retakeImage?.setOnClickListener { activity.rejectLicenseImage() }

            val acceptImage: ImageButton? = view_preview_end_image.findViewById(R.id.acceptImage)

            acceptImage?.setOnClickListener {
                Log.d("SDLT_LICENSE","acceptImage clicked")
                // doAccept gets both the preview image and the accept button itself, and either
                // may be null.
                activity.doAccept(previewImage, acceptImage) }
        }

    }
}
