/*
 * Binds the selfie detector layout's views to typed final fields that callers use instead of
 * searching the hierarchy. The inflate methods inflate the layout and pass its root to bind; bind
 * may also be called on a root inflated elsewhere. bind fetches each required child by resource id
 * in a fixed order and gives up at the first absent one, throwing with that id's resource name.
 * When all are found, it binds the nested toolbar through ScanToolbarBinding and passes all
 * references to the constructor.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.ybq.android.spinkit.SpinKitView;
import com.otaliastudios.cameraview.CameraView;
import com.dalratix.idplus.scanner.selfie.SelfieOvalOverlayView;
import com.dalratix.idplus.sdk.release.R;
import com.dalratix.idplus.view.CaptureAnimationView;
import com.dalratix.idplus.view.GraphicOverlay;
import com.dalratix.idplus.view.HelpBottomSheet;

/**
 * Each field is fixed once at construction; the binding keeps no state beyond these references.
 */
public final class ActivitySelfieDetectorBinding implements ViewBinding {
    /**
     * Top element of the layout; bind casts the root to CoordinatorLayout, so any other root type
     * throws ClassCastException.
     */
    @NonNull
    public final CoordinatorLayout rootView;

    @NonNull
    public final ConstraintLayout bottomStatusBar;

    @NonNull
    public final CameraView cameraView;

    @NonNull
    public final CaptureAnimationView captureAnimationView;

    @NonNull
    public final TextView countdownText;

    @NonNull
    public final SelfieOvalOverlayView elipseMask;

    @NonNull
    public final HelpBottomSheet helpSheet;

    @NonNull
    public final GraphicOverlay maskView;

    @NonNull
    public final ImageView photoManualButton;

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
     * A Guideline draws nothing, yet it is still a required child: bind fails if the layout lacks
     * it, like any visible view.
     */
    @NonNull
    public final Guideline statusGuideline;

    /**
     * Binding of the included toolbar layout, built from the plain View found under the toolbar
     * id.
     */
    @NonNull
    public final ScanToolbarBinding toolbar;

    /**
     * Only stores the references; non-null values are guaranteed by bind, not checked here.
     */
    public ActivitySelfieDetectorBinding(@NonNull CoordinatorLayout rootView,
            @NonNull ConstraintLayout bottomStatusBar, @NonNull CameraView cameraView,
            @NonNull CaptureAnimationView captureAnimationView, @NonNull TextView countdownText,
            @NonNull SelfieOvalOverlayView elipseMask, @NonNull HelpBottomSheet helpSheet,
            @NonNull GraphicOverlay maskView, @NonNull ImageView photoManualButton,
            @NonNull FrameLayout previewFrame, @NonNull SpinKitView progressCircular,
            @NonNull ProgressBar progressCircularRing, @NonNull ConstraintLayout scannerView,
            @NonNull TextView statusBar, @NonNull Guideline statusGuideline,
            @NonNull ScanToolbarBinding toolbar) {
        this.rootView = rootView;
        this.bottomStatusBar = bottomStatusBar;
        this.cameraView = cameraView;
        this.captureAnimationView = captureAnimationView;
        this.countdownText = countdownText;
        this.elipseMask = elipseMask;
        this.helpSheet = helpSheet;
        this.maskView = maskView;
        this.photoManualButton = photoManualButton;
        this.previewFrame = previewFrame;
        this.progressCircular = progressCircular;
        this.progressCircularRing = progressCircularRing;
        this.scannerView = scannerView;
        this.statusBar = statusBar;
        this.statusGuideline = statusGuideline;
        this.toolbar = toolbar;
    }

    /**
     * Covariant return, so callers get the CoordinatorLayout without a cast.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with no parent and no attach, so the root has no layout params from a container.
     */
    @NonNull
    public static ActivitySelfieDetectorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySelfieDetectorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attach is always false here so that inflate returns the layout root; when a parent is
        // given it only shapes layout params.
        View root = inflater.inflate(R.layout.activity_selfie_detector, parent, false);
        // With attachToParent true and a null parent, addView is called on null and throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after the root has been added, so a missing view throws with the root already
        // inside the parent.
        return bind(root);
    }

    /**
     * Usable on any inflated root of this layout; fails with NullPointerException for an absent
     * child or ClassCastException for a view of the wrong type.
     */
    @NonNull
    public static ActivitySelfieDetectorBinding bind(@NonNull View rootView) {
        // Kept outside the labeled block so that the last id tried is still readable after a
        // break.
        int id;
        // Each failed check breaks out of this block to the throw below; only the fully successful
        // path returns from inside it.
        missingId: {
            // id is set before every lookup, and the lookup order decides which name is reported
            // when several views are absent: the earliest one wins.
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

            id = R.id.elipseMask;
            SelfieOvalOverlayView elipseMask = ViewBindings.findChildViewById(rootView, id);
            if (elipseMask == null) {
                break missingId;
            }

            id = R.id.help_sheet;
            HelpBottomSheet helpSheet = ViewBindings.findChildViewById(rootView, id);
            if (helpSheet == null) {
                break missingId;
            }

            id = R.id.mask_view;
            GraphicOverlay maskView = ViewBindings.findChildViewById(rootView, id);
            if (maskView == null) {
                break missingId;
            }

            id = R.id.photoManualButton;
            ImageView photoManualButton = ViewBindings.findChildViewById(rootView, id);
            if (photoManualButton == null) {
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

            id = R.id.status_guideline;
            Guideline statusGuideline = ViewBindings.findChildViewById(rootView, id);
            if (statusGuideline == null) {
                break missingId;
            }

            id = R.id.toolbar;
            View toolbar = ViewBindings.findChildViewById(rootView, id);
            // The toolbar is looked up as a plain View because its own binding, not this class,
            // checks its children.
            if (toolbar == null) {
                break missingId;
            }
            // Can throw for views inside the toolbar before this binding is constructed.
            ScanToolbarBinding binding_toolbar = ScanToolbarBinding.bind(toolbar);

            return new ActivitySelfieDetectorBinding((CoordinatorLayout) rootView, bottomStatusBar,
                    cameraView, captureAnimationView, countdownText, elipseMask, helpSheet,
                    maskView, photoManualButton, previewFrame, progressCircular, progressCircularRing, scannerView, statusBar,
                    statusGuideline, binding_toolbar);
        }
        // Only reached via a break; getResourceName gives the package:type/name form of the failed
        // id.
        String missingId = rootView.getResources().getResourceName(id);
        // Fails fast so that no partly bound instance is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
