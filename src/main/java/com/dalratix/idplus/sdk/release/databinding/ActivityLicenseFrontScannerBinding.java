/*
 * Gives typed access to the views of the license-front scanner layout so callers never call
 * findViewById themselves. Either inflate overload builds the view tree from the layout resource
 * and passes its root to bind. bind looks up every required child by ID, fails on the first one
 * that is absent, and only then calls the constructor. The root must be a CoordinatorLayout and is
 * exposed both as rootView and as licenseRoot. The toolbar is wrapped in its own
 * ScanToolbarBinding, so its inner views are reached through that nested object.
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

/**
 * All fields are final and set once in the constructor, and bind constructs an instance only after
 * every lookup has succeeded, so no field of an instance returned by bind is null.
 */
public final class ActivityLicenseFrontScannerBinding implements ViewBinding {
  /**
   * Top of the inflated tree; bind stores this same reference again in licenseRoot.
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

  @NonNull
  public final View cropperBgMask;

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
  public final ConstraintLayout helpLayout;

  @NonNull
  public final HelpBottomSheet helpSheet;

  @NonNull
  public final FrameLayout helpViewLayout;

  @NonNull
  public final ImageView ivDebug;

  /**
   * This is not a child lookup: bind casts the root view itself into this field, so it is
   * identical to rootView.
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
   * Holds a nested binding rather than a View; bind finds the included toolbar view and passes it
   * to ScanToolbarBinding.bind.
   */
  @NonNull
  public final ScanToolbarBinding toolbar;

  /**
   * Only stores the references in the given order and performs no checks, so the non-null
   * guarantee comes from bind and not from this constructor.
   */
  public ActivityLicenseFrontScannerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AlertBubbleInfo alertBubble, @NonNull ConstraintLayout bottomStatusBar,
      @NonNull CameraView cameraView, @NonNull CaptureAnimationView captureAnimationView,
      @NonNull TextView countdownText, @NonNull ConstraintLayout cropper,
      @NonNull View cropperBgMask, @NonNull View edgeDetectedIndicator,
      @NonNull ConstraintLayout fakeCropper, @NonNull View fakeCropperInternal,
      @NonNull FrameLayout frameBottom, @NonNull FrameLayout frameLeft,
      @NonNull FrameLayout frameRight, @NonNull FrameLayout frameTop,
      @NonNull ConstraintLayout helpLayout, @NonNull HelpBottomSheet helpSheet,
      @NonNull FrameLayout helpViewLayout, @NonNull ImageView ivDebug,
      @NonNull CoordinatorLayout licenseRoot, @NonNull TextView maskText,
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
    this.cropperBgMask = cropperBgMask;
    this.edgeDetectedIndicator = edgeDetectedIndicator;
    this.fakeCropper = fakeCropper;
    this.fakeCropperInternal = fakeCropperInternal;
    this.frameBottom = frameBottom;
    this.frameLeft = frameLeft;
    this.frameRight = frameRight;
    this.frameTop = frameTop;
    this.helpLayout = helpLayout;
    this.helpSheet = helpSheet;
    this.helpViewLayout = helpViewLayout;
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
  public static ActivityLicenseFrontScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no LayoutParams from a container and is not attached anywhere;
    // the caller must add it to a window or a parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicenseFrontScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed to the inflater even when attaching, because a non-null parent still
    // supplies the LayoutParams for the root. Doing the attach separately below keeps root equal
    // to the inflated layout instead of the parent that inflate returns when its own attach flag
    // is true.
    View root = inflater.inflate(R.layout.activity_license_front_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attachment happens before binding, so if bind throws, the inflated view stays added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityLicenseFrontScannerBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress. After a break it still names the view that was not
    // found, which is the name the error below reports.
    int id;
    // Labeled block used as a structured jump: every failed lookup breaks here, which skips the
    // constructor and falls through to the throw.
    missingId: {
      id = R.id.alertBubble;
      // findChildViewById searches the root's descendants, not the root itself, and returns the
      // match cast to the declared type. A view with this ID but a different class fails with
      // ClassCastException instead of taking the missing-view path.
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

      id = R.id.cropper_bg_mask;
      View cropperBgMask = ViewBindings.findChildViewById(rootView, id);
      if (cropperBgMask == null) {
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

      id = R.id.help_layout;
      ConstraintLayout helpLayout = ViewBindings.findChildViewById(rootView, id);
      if (helpLayout == null) {
        break missingId;
      }

      id = R.id.help_sheet;
      HelpBottomSheet helpSheet = ViewBindings.findChildViewById(rootView, id);
      if (helpSheet == null) {
        break missingId;
      }

      id = R.id.help_view_layout;
      FrameLayout helpViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (helpViewLayout == null) {
        break missingId;
      }

      id = R.id.iv_debug;
      ImageView ivDebug = ViewBindings.findChildViewById(rootView, id);
      if (ivDebug == null) {
        break missingId;
      }

      // The cast runs after the ivDebug lookup. A root that is not a CoordinatorLayout therefore
      // raises ClassCastException only once every earlier view was found; if an earlier view is
      // missing, the missing-view error is thrown first.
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
      // Looked up as a plain View because it is the root of an included layout whose own children
      // are bound by ScanToolbarBinding.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The nested binding is built here, before the constructor call, so the toolbar field
      // receives the binding object rather than the raw view.
      ScanToolbarBinding binding_toolbar = ScanToolbarBinding.bind(toolbar);

      // The root is passed twice, as rootView and as licenseRoot, and both are the same
      // CoordinatorLayout.
      return new ActivityLicenseFrontScannerBinding((CoordinatorLayout) rootView, alertBubble,
          bottomStatusBar, cameraView, captureAnimationView, countdownText, cropper, cropperBgMask,
          edgeDetectedIndicator, fakeCropper, fakeCropperInternal, frameBottom, frameLeft,
          frameRight, frameTop, helpLayout, helpSheet, helpViewLayout, ivDebug, licenseRoot,
          maskText, maskView, photoAnimation, photoManualButton, powerByDalratixConstraint,
          previewFrame, progressCircular, progressCircularRing, scannerView, binding_toolbar);
    }
    // getResourceName turns the numeric ID into its package:type/entry form. For example, when the
    // camera_view lookup failed, the name ends in id/camera_view, so the message points at the
    // layout element and not at a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The error is unchecked, so callers get no compile-time prompt. Binding the root of a layout
    // that lacks any of these IDs surfaces here at runtime.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
