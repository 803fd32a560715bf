/*
 * Typed references to the views of the license back scanner layout. inflate creates
 * R.layout.activity_license_back_scanner and hands the resulting root to bind. bind looks up each
 * required child by ID, wraps the included toolbar in its own ScanToolbarBinding, and passes every
 * reference to the constructor. A missing child stops the lookup with a NullPointerException that
 * names that ID, so an instance built through bind has every field set. getRoot exposes the root
 * CoordinatorLayout, which is the same object stored as licenseRoot.
 */
package com.dalratix.idplus.sdk.release.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.ybq.android.spinkit.SpinKitView;
import com.otaliastudios.cameraview.CameraView;
import com.dalratix.idplus.sdk.release.R;
import com.dalratix.idplus.view.AlertBubbleInfo;
import com.dalratix.idplus.view.CaptureAnimationView;
import com.dalratix.idplus.view.GraphicOverlay;
import com.dalratix.idplus.view.HelpBottomSheet;
import com.dalratix.idplus.view.PowerByLogoView;

public final class ActivityLicenseBackScannerBinding implements ViewBinding {
  /**
   * This is the root of the inflated layout. bind passes the same object here and as licenseRoot,
   * so the two fields are identical for any instance bind returns.
   */
  @NonNull
  public final CoordinatorLayout rootView;

  @NonNull
  public final AlertBubbleInfo alertBubble;

  @NonNull
  public final ConstraintLayout bottomStatusBar;

  @NonNull
  public final CameraView cameraView;

  @NonNull
  public final CaptureAnimationView captureAnimationView;

  @NonNull
  public final TextView countdownText;

  @NonNull
  public final ConstraintLayout cropper;

  /**
   * This field is declared as a plain View, so the lookup accepts whatever view class carries
   * edge_detected_indicator in the layout. The typed fields instead fail with ClassCastException
   * on a mismatched class.
   */
  @NonNull
  public final View edgeDetectedIndicator;

  @NonNull
  public final ConstraintLayout fakeCropper;

  @NonNull
  public final View fakeCropperInternal;

  @NonNull
  public final FrameLayout frameBottom;

  @NonNull
  public final FrameLayout frameLeft;

  @NonNull
  public final FrameLayout frameRight;

  @NonNull
  public final FrameLayout frameTop;

  @NonNull
  public final HelpBottomSheet helpSheet;

  @NonNull
  public final ImageView ivDebug;

  /**
   * This field is not looked up by ID; bind stores the cast root view itself here.
   */
  @NonNull
  public final CoordinatorLayout licenseRoot;

  @NonNull
  public final TextView maskText;

  @NonNull
  public final GraphicOverlay maskView;

  @NonNull
  public final View photoAnimation;

  @NonNull
  public final ImageView photoManualButton;

  @NonNull
  public final PowerByLogoView powerByDalratixConstraint;

  @NonNull
  public final FrameLayout previewFrame;

  @NonNull
  public final SpinKitView progressCircular;

  @NonNull
  public final ProgressBar progressCircularRing;

  @NonNull
  public final ConstraintLayout scannerView;

  /**
   * This holds a nested binding for the included toolbar layout, not a view. Its root is found
   * under R.id.toolbar and passed to ScanToolbarBinding.bind.
   */
  @NonNull
  public final ScanToolbarBinding toolbar;

  public ActivityLicenseBackScannerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AlertBubbleInfo alertBubble, @NonNull ConstraintLayout bottomStatusBar,
      @NonNull CameraView cameraView, @NonNull CaptureAnimationView captureAnimationView,
      @NonNull TextView countdownText, @NonNull ConstraintLayout cropper,
      @NonNull View edgeDetectedIndicator, @NonNull ConstraintLayout fakeCropper,
      @NonNull View fakeCropperInternal, @NonNull FrameLayout frameBottom,
      @NonNull FrameLayout frameLeft, @NonNull FrameLayout frameRight,
      @NonNull FrameLayout frameTop, @NonNull HelpBottomSheet helpSheet,
      @NonNull ImageView ivDebug, @NonNull CoordinatorLayout licenseRoot, @NonNull TextView maskText,
      @NonNull GraphicOverlay maskView, @NonNull View photoAnimation,
      @NonNull ImageView photoManualButton, @NonNull PowerByLogoView powerByDalratixConstraint,
      @NonNull FrameLayout previewFrame, @NonNull SpinKitView progressCircular,
      @NonNull ProgressBar progressCircularRing, @NonNull ConstraintLayout scannerView,
      @NonNull ScanToolbarBinding toolbar) {
    this.rootView = rootView;
    this.alertBubble = alertBubble;
    this.bottomStatusBar = bottomStatusBar;
    this.cameraView = cameraView;
    this.captureAnimationView = captureAnimationView;
    this.countdownText = countdownText;
    this.cropper = cropper;
    this.edgeDetectedIndicator = edgeDetectedIndicator;
    this.fakeCropper = fakeCropper;
    this.fakeCropperInternal = fakeCropperInternal;
    this.frameBottom = frameBottom;
    this.frameLeft = frameLeft;
    this.frameRight = frameRight;
    this.frameTop = frameTop;
    this.helpSheet = helpSheet;
    this.ivDebug = ivDebug;
    this.licenseRoot = licenseRoot;
    this.maskText = maskText;
    this.maskView = maskView;
    this.photoAnimation = photoAnimation;
    this.photoManualButton = photoManualButton;
    this.powerByDalratixConstraint = powerByDalratixConstraint;
    this.previewFrame = previewFrame;
    this.progressCircular = progressCircular;
    this.progressCircularRing = progressCircularRing;
    this.scannerView = scannerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicenseBackScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicenseBackScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes LayoutInflater return the layout's own root rather
    // than parent. bind needs that root, so attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_license_back_scanner, parent, false);
    // parent may be null only when attachToParent is false; otherwise addView is called on null
    // and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLicenseBackScannerBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so that, after a break, it still holds the ID whose
    // lookup just failed.
    int id;
    // Every failed lookup breaks out of this block to the error path after it. The only normal
    // exit is the return of the completed binding.
    missingId: {
      id = R.id.alertBubble;
      // ViewBindings.findChildViewById searches the root's children and their descendants, not the
      // root itself, and returns null when nothing matches.
      AlertBubbleInfo alertBubble = ViewBindings.findChildViewById(rootView, id);
      if (alertBubble == null) {
        break missingId;
      }

      id = R.id.bottomStatusBar;
      ConstraintLayout bottomStatusBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomStatusBar == null) {
        break missingId;
      }

      id = R.id.camera_view;
      CameraView cameraView = ViewBindings.findChildViewById(rootView, id);
      if (cameraView == null) {
        break missingId;
      }

      id = R.id.capture_animation_view;
      CaptureAnimationView captureAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (captureAnimationView == null) {
        break missingId;
      }

      id = R.id.countdown_text;
      TextView countdownText = ViewBindings.findChildViewById(rootView, id);
      if (countdownText == null) {
        break missingId;
      }

      id = R.id.cropper;
      ConstraintLayout cropper = ViewBindings.findChildViewById(rootView, id);
      if (cropper == null) {
        break missingId;
      }

      id = R.id.edge_detected_indicator;
      View edgeDetectedIndicator = ViewBindings.findChildViewById(rootView, id);
      if (edgeDetectedIndicator == null) {
        break missingId;
      }

      id = R.id.fakeCropper;
      ConstraintLayout fakeCropper = ViewBindings.findChildViewById(rootView, id);
      if (fakeCropper == null) {
        break missingId;
      }

      id = R.id.fakeCropperInternal;
      View fakeCropperInternal = ViewBindings.findChildViewById(rootView, id);
      if (fakeCropperInternal == null) {
        break missingId;
      }

      id = R.id.frameBottom;
      FrameLayout frameBottom = ViewBindings.findChildViewById(rootView, id);
      if (frameBottom == null) {
        break missingId;
      }

      id = R.id.frameLeft;
      FrameLayout frameLeft = ViewBindings.findChildViewById(rootView, id);
      if (frameLeft == null) {
        break missingId;
      }

      id = R.id.frameRight;
      FrameLayout frameRight = ViewBindings.findChildViewById(rootView, id);
      if (frameRight == null) {
        break missingId;
      }

      id = R.id.frameTop;
      FrameLayout frameTop = ViewBindings.findChildViewById(rootView, id);
      if (frameTop == null) {
        break missingId;
      }

      id = R.id.help_sheet;
      HelpBottomSheet helpSheet = ViewBindings.findChildViewById(rootView, id);
      if (helpSheet == null) {
        break missingId;
      }

      id = R.id.iv_debug;
      ImageView ivDebug = ViewBindings.findChildViewById(rootView, id);
      if (ivDebug == null) {
        break missingId;
      }

      // The root itself fills licenseRoot with no lookup. The cast throws ClassCastException if
      // the inflated root is not a CoordinatorLayout.
      CoordinatorLayout licenseRoot = (CoordinatorLayout) rootView;

      id = R.id.mask_text;
      TextView maskText = ViewBindings.findChildViewById(rootView, id);
      if (maskText == null) {
        break missingId;
      }

      id = R.id.mask_view;
      GraphicOverlay maskView = ViewBindings.findChildViewById(rootView, id);
      if (maskView == null) {
        break missingId;
      }

      id = R.id.photoAnimation;
      View photoAnimation = ViewBindings.findChildViewById(rootView, id);
      if (photoAnimation == null) {
        break missingId;
      }

      id = R.id.photoManualButton;
      ImageView photoManualButton = ViewBindings.findChildViewById(rootView, id);
      if (photoManualButton == null) {
        break missingId;
      }

      id = R.id.powerByDalratixConstraint;
      PowerByLogoView powerByDalratixConstraint = ViewBindings.findChildViewById(rootView, id);
      if (powerByDalratixConstraint == null) {
        break missingId;
      }

      id = R.id.previewFrame;
      FrameLayout previewFrame = ViewBindings.findChildViewById(rootView, id);
      if (previewFrame == null) {
        break missingId;
      }

      id = R.id.progress_circular;
      SpinKitView progressCircular = ViewBindings.findChildViewById(rootView, id);
      if (progressCircular == null) {
        break missingId;
      }

      id = R.id.progress_circular_ring;
      ProgressBar progressCircularRing = ViewBindings.findChildViewById(rootView, id);
      if (progressCircularRing == null) {
        break missingId;
      }

      id = R.id.scannerView;
      ConstraintLayout scannerView = ViewBindings.findChildViewById(rootView, id);
      if (scannerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The included toolbar is fetched as a plain View because its typed wrapper comes from a
      // separate binding class.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // ScanToolbarBinding.bind does its own lookups inside the included layout and supplies the
      // toolbar field.
      ScanToolbarBinding binding_toolbar = ScanToolbarBinding.bind(toolbar);

      // The root is cast again for the rootView field, so rootView and licenseRoot end up as the
      // same object.
      return new ActivityLicenseBackScannerBinding((CoordinatorLayout) rootView, alertBubble,
          bottomStatusBar, cameraView, captureAnimationView, countdownText, cropper,
          edgeDetectedIndicator, fakeCropper, fakeCropperInternal, frameBottom, frameLeft,
          frameRight, frameTop, helpSheet, ivDebug, licenseRoot, maskText, maskView, photoAnimation,
          photoManualButton, powerByDalratixConstraint, previewFrame, progressCircular,
          progressCircularRing, scannerView, binding_toolbar);
    }
    // This point is reached only through a break. For example, if mask_text is absent, id still
    // equals R.id.mask_text, and getResourceName turns it into its package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException signals that the layout lacks a required child. No binding is ever
    // returned with that field left null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
