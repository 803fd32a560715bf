/*
 * Moves into the new scene before looking up any views, because entering the scene is what puts
 * the preview views into the hierarchy that findViewById searches.
 */
package com.dalratix.idplus.scanner.license;

import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalratix.idplus.sdk.release.R;

/**
 * Shows the extracted information scene and puts the captured image into its preview.
 */
public final class LicenseBackPreviewRunnable implements Runnable {
  public final LicenseBackScannerActivity activity;

  @Override public final void run() {
    SceneTransitions.applyChangeBoundsTransition(this.activity.getExtractedInformation());
    ConstraintLayout extractedInformationView = this.activity.findViewById(R.id.view_preview_extracted_information);
    ImageView previewImageView = extractedInformationView.findViewById(R.id.preview_image);
    // If the scene has no preview_image view, the bitmap step is skipped.
    if (previewImageView != null) {
      // capturedImage is read when the runnable runs, not when it is built.
      previewImageView.setImageBitmap(this.activity.capturedImage);
    }

  }

  public LicenseBackPreviewRunnable(LicenseBackScannerActivity activity) {
    this.activity = activity;
  }
}
