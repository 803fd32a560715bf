/*
 * Gives typed access to the views of the license scanner layout, which adds a tab strip and a view
 * pager around the camera scanning views. Either inflate overload builds the view tree from the
 * layout resource and hands its root to bind. bind resolves each required child by ID in a fixed
 * order, builds the nested toolbar binding, and calls the constructor only after all lookups
 * succeed. The first absent view ends the process with an exception naming that view's resource.
 * The root must be a CoordinatorLayout and is stored as both rootView and licenseRoot.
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
import androidx.viewpager.widget.ViewPager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.tabs.TabLayout;
import com.otaliastudios.cameraview.CameraView;
import com.dalratix.idplus.sdk.release.R;
import com.dalratix.idplus.view.AlertBubbleInfo;
import com.dalratix.idplus.view.CaptureAnimationView;
import com.dalratix.idplus.view.GraphicOverlay;
import com.dalratix.idplus.view.HelpBottomSheet;
import com.dalratix.idplus.view.PowerByLogoView;

/**
 * Every field is final and assigned once. Because bind constructs only after all lookups pass,
 * each field of an instance it returns refers to a real view or binding.
 */
public final class ActivityLicenseScannerBinding implements ViewBinding {
  /**
   * Same reference as licenseRoot; getRoot returns it.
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
   * Filled from the root view itself by a cast in bind, never from a child lookup, so it always
   * equals rootView.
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

  @NonNull
  public final TabLayout tabs;

  /**
   * Holds a nested binding, not a View; the included toolbar layout is bound separately so its
   * children have their own typed fields.
   */
  @NonNull
  public final ScanToolbarBinding toolbar;

  @NonNull
  public final ViewPager viewPager;

  /**
   * Plain assignment in the parameter order, with no validation; the non-null guarantee comes from
   * bind, not from this constructor.
   */
  public ActivityLicenseScannerBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AlertBubbleInfo alertBubble, @NonNull ConstraintLayout bottomStatusBar,
      @NonNull CameraView cameraView, @NonNull CaptureAnimationView captureAnimationView,
      @NonNull TextView countdownText, @NonNull ConstraintLayout cropper,
      @NonNull View edgeDetectedIndicator, @NonNull ConstraintLayout fakeCropper,
      @NonNull View fakeCropperInternal, @NonNull FrameLayout frameBottom,
      @NonNull FrameLayout frameLeft, @NonNull FrameLayout frameRight,
      @NonNull FrameLayout frameTop, @NonNull HelpBottomSheet helpSheet, @NonNull ImageView ivDebug,
      @NonNull CoordinatorLayout licenseRoot, @NonNull TextView maskText,
      @NonNull GraphicOverlay maskView, @NonNull View photoAnimation,
      @NonNull ImageView photoManualButton, @NonNull PowerByLogoView powerByDalratixConstraint,
      @NonNull FrameLayout previewFrame, @NonNull SpinKitView progressCircular,
      @NonNull ProgressBar progressCircularRing, @NonNull ConstraintLayout scannerView,
      @NonNull TabLayout tabs, @NonNull ScanToolbarBinding toolbar, @NonNull ViewPager viewPager) {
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
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicenseScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent, so no container LayoutParams are applied and the root is
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicenseScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater's own attach flag is always false. This makes the returned view the layout
    // root, which bind needs, while a non-null parent still provides LayoutParams; attaching is
    // done explicitly afterward.
    View root = inflater.inflate(R.layout.activity_license_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The view is already attached before binding, so a failure in bind leaves it inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityLicenseScannerBinding bind(@NonNull View rootView) {
    // Tracks the ID currently being resolved. On a break it still names the lookup that failed,
    // and the code after the block reads it for the error message.
    int id;
    // Every failed lookup breaks out of this labeled block, which bypasses the return and reaches
    // the throw below.
    missingId: {
      id = R.id.alertBubble;
      // findChildViewById scans the descendants of rootView and casts the match to the assigned
      // type. An ID present on a view of the wrong class throws ClassCastException instead of
      // being reported as missing.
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

      // The cast comes after the ivDebug lookup, so a non-CoordinatorLayout root fails with
      // ClassCastException only when every earlier lookup succeeded.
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

      // The tab strip and the view pager at the end are required like the others; a missing one
      // aborts binding just as a missing camera view would.
      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Looked up as a plain View because it roots an included layout, then wrapped by
      // ScanToolbarBinding.bind below.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The nested toolbar binding is built before the view_pager lookup. If the view pager is
      // absent, this binding has already been created but is discarded when the throw is reached.
      ScanToolbarBinding binding_toolbar = ScanToolbarBinding.bind(toolbar);

      id = R.id.view_pager;
      ViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as licenseRoot, and both hold the same
      // CoordinatorLayout.
      return new ActivityLicenseScannerBinding((CoordinatorLayout) rootView, alertBubble,
          bottomStatusBar, cameraView, captureAnimationView, countdownText, cropper,
          edgeDetectedIndicator, fakeCropper, fakeCropperInternal, frameBottom, frameLeft,
          frameRight, frameTop, helpSheet, ivDebug, licenseRoot, maskText, maskView, photoAnimation,
          photoManualButton, powerByDalratixConstraint, previewFrame, progressCircular,
          progressCircularRing, scannerView, tabs, binding_toolbar, viewPager);
    }
    // getResourceName converts the integer ID into package:type/entry form. If view_pager was the
    // first absent view, the name ends in id/view_pager.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so binding the wrong layout's root is detected
    // only at runtime, when bind is called.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
