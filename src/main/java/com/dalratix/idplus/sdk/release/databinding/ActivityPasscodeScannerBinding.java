/*
 * Binds the passcode scanner layout's views to typed final fields, so callers reach each view
 * without repeated lookups. An instance comes from one of the inflate methods, which inflate the
 * layout and pass the root to bind, or from calling bind directly on a root that is already
 * inflated. bind looks up each required child by resource id in a fixed order. It stops at the
 * first one that is absent and throws with that id's resource name. Otherwise it wraps the nested
 * toolbar in its own ScanToolbarBinding and hands every reference to the constructor, which only
 * stores them.
 */
package com.dalratix.idplus.sdk.release.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.dalratix.idplus.view.HelpBottomSheet;
import com.dalratix.idplus.view.PowerByLogoView;

/**
 * Holds only view references fixed at construction; it never reinflates, rebinds or re-queries the
 * hierarchy after creation.
 */
public final class ActivityPasscodeScannerBinding implements ViewBinding {
    /**
     * Top element of the inflated layout; bind casts the given root to this type, so the layout
     * must start with a CoordinatorLayout.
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
    public final LinearLayout internalMask;

    @NonNull
    public final ImageView ivDebug;

    @NonNull
    public final LinearLayout mask;

    @NonNull
    public final View maskBottomBorder;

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
    public final TextView statusBar;

    /**
     * Not a view but the binding of the nested toolbar layout, built from the child found under
     * the toolbar id.
     */
    @NonNull
    public final ScanToolbarBinding toolbar;

    /**
     * Stores the references without checking them; bind is the path that guarantees each is
     * non-null, so direct callers must keep that promise themselves.
     */
    public ActivityPasscodeScannerBinding(@NonNull CoordinatorLayout rootView,
            @NonNull AlertBubbleInfo alertBubble, @NonNull ConstraintLayout bottomStatusBar,
            @NonNull CameraView cameraView, @NonNull CaptureAnimationView captureAnimationView,
            @NonNull TextView countdownText, @NonNull ConstraintLayout cropper,
            @NonNull View edgeDetectedIndicator, @NonNull FrameLayout frameBottom,
            @NonNull FrameLayout frameLeft, @NonNull FrameLayout frameRight,
            @NonNull FrameLayout frameTop, @NonNull HelpBottomSheet helpSheet,
            @NonNull LinearLayout internalMask, @NonNull ImageView ivDebug,
            @NonNull LinearLayout mask, @NonNull View maskBottomBorder,
            @NonNull ImageView photoManualButton, @NonNull PowerByLogoView powerByDalratixConstraint,
            @NonNull FrameLayout previewFrame, @NonNull SpinKitView progressCircular,
            @NonNull ProgressBar progressCircularRing, @NonNull ConstraintLayout scannerView,
            @NonNull TextView statusBar, @NonNull ScanToolbarBinding toolbar) {
        this.rootView = rootView;
        this.alertBubble = alertBubble;
        this.bottomStatusBar = bottomStatusBar;
        this.cameraView = cameraView;
        this.captureAnimationView = captureAnimationView;
        this.countdownText = countdownText;
        this.cropper = cropper;
        this.edgeDetectedIndicator = edgeDetectedIndicator;
        this.frameBottom = frameBottom;
        this.frameLeft = frameLeft;
        this.frameRight = frameRight;
        this.frameTop = frameTop;
        this.helpSheet = helpSheet;
        this.internalMask = internalMask;
        this.ivDebug = ivDebug;
        this.mask = mask;
        this.maskBottomBorder = maskBottomBorder;
        this.photoManualButton = photoManualButton;
        this.powerByDalratixConstraint = powerByDalratixConstraint;
        this.previewFrame = previewFrame;
        this.progressCircular = progressCircular;
        this.progressCircularRing = progressCircularRing;
        this.scannerView = scannerView;
        this.statusBar = statusBar;
        this.toolbar = toolbar;
    }

    /**
     * Narrows the ViewBinding return type, so callers get the CoordinatorLayout without casting.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false): the root gets no layout params from a container and
     * is attached nowhere.
     */
    @NonNull
    public static ActivityPasscodeScannerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates with attach set to false so that the inflater returns the layout root itself
     * and not the parent; a given parent only supplies layout params, and attaching is done by
     * hand below.
     */
    @NonNull
    public static ActivityPasscodeScannerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_passcode_scanner, parent, false);
        // attachToParent true needs a non-null parent, otherwise addView is called on null and
        // throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after attaching, so if a required view is missing the exception comes after
        // the root is already in the parent.
        return bind(root);
    }

    /**
     * Works on any inflated root of this layout, not only one from inflate; throws
     * NullPointerException naming the first absent child, or ClassCastException when a view or the
     * root has an unexpected type.
     */
    @NonNull
    public static ActivityPasscodeScannerBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that the id of the failed lookup survives the
        // break and can be named in the exception.
        int id;
        // Labeled block used as a single exit for failed lookups: each null check breaks here and
        // control falls through to the throw, while success returns from inside the block.
        missingId: {
            // Each step sets id before its lookup, so after a break id is the one that failed. The
            // order decides what is reported: with alertBubble and cameraView both absent, only
            // alertBubble's name appears.
            id = R.id.alertBubble;
            // findChildViewById searches beneath rootView and returns a generic type, so a view of
            // the wrong class under this id fails with ClassCastException on assignment rather
            // than with the missing-view message.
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
            CaptureAnimationView captureAnimationView = ViewBindings.findChildViewById(rootView,
                    id);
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

            id = R.id.internalMask;
            LinearLayout internalMask = ViewBindings.findChildViewById(rootView, id);
            if (internalMask == null) {
                break missingId;
            }

            id = R.id.iv_debug;
            ImageView ivDebug = ViewBindings.findChildViewById(rootView, id);
            if (ivDebug == null) {
                break missingId;
            }

            id = R.id.mask;
            LinearLayout mask = ViewBindings.findChildViewById(rootView, id);
            if (mask == null) {
                break missingId;
            }

            id = R.id.mask_bottom_border;
            View maskBottomBorder = ViewBindings.findChildViewById(rootView, id);
            if (maskBottomBorder == null) {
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

            id = R.id.status_bar;
            TextView statusBar = ViewBindings.findChildViewById(rootView, id);
            if (statusBar == null) {
                break missingId;
            }

            // The toolbar is an included layout, so only its root is fetched, as a plain View, and
            // handed to its own binding.
            id = R.id.toolbar;
            View toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            // ScanToolbarBinding.bind does its own lookups and can throw for views inside the
            // toolbar before this binding exists.
            ScanToolbarBinding binding_toolbar = ScanToolbarBinding.bind(toolbar);

            // The root cast happens only after every child was found, so a root of the wrong type
            // fails here and not at the start.
            return new ActivityPasscodeScannerBinding((CoordinatorLayout) rootView, alertBubble,
                    bottomStatusBar, cameraView, captureAnimationView, countdownText, cropper,
                    edgeDetectedIndicator, frameBottom, frameLeft, frameRight, frameTop, helpSheet,
                    internalMask, ivDebug, mask, maskBottomBorder, photoManualButton,
                    powerByDalratixConstraint, previewFrame, progressCircular, progressCircularRing,
                    scannerView, statusBar, binding_toolbar);
        }
        // Reached only through a break; getResourceName turns the numeric id into its
        // package:type/name form.
        String missingId = rootView.getResources().getResourceName(id);
        // Throws instead of returning null, so callers never receive a partly bound instance.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
