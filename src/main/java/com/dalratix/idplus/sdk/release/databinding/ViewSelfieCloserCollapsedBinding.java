/*
 * Binds the inflated view_selfie_closer_collapsed layout to typed view references. inflate creates
 * the view tree and passes its root to bind. bind finds the selfie arrow image and the header text
 * by ID and wraps them in a binding. If either is absent, it throws with that ID's resource name.
 * rootView and helpViewRoot hold the same ConstraintLayout, since bind casts the layout root for
 * both.
 */
package com.dalratix.idplus.sdk.release.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalratix.idplus.sdk.release.R;

public final class ViewSelfieCloserCollapsedBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout helpViewRoot;

  @NonNull
  public final ImageView ivArrowIconSelfie;

  @NonNull
  public final TextView tvHeader;

  public ViewSelfieCloserCollapsedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout helpViewRoot, @NonNull ImageView ivArrowIconSelfie,
      @NonNull TextView tvHeader) {
    this.rootView = rootView;
    this.helpViewRoot = helpViewRoot;
    this.ivArrowIconSelfie = ivArrowIconSelfie;
    this.tvHeader = tvHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSelfieCloserCollapsedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSelfieCloserCollapsedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so the parent contributes only layout params;
    // attaching happens explicitly afterwards and only when attachToParent is true.
    View root = inflater.inflate(R.layout.view_selfie_closer_collapsed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSelfieCloserCollapsedBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup leaves id set to the missing view's ID and breaks out of this block, so the
    // exception after it names exactly that view.
    missingId: {
      // The root view doubles as helpViewRoot; a root that is not a ConstraintLayout fails this
      // cast with ClassCastException.
      ConstraintLayout helpViewRoot = (ConstraintLayout) rootView;

      id = R.id.iv_arrow_icon_selfie;
      ImageView ivArrowIconSelfie = ViewBindings.findChildViewById(rootView, id);
      if (ivArrowIconSelfie == null) {
        break missingId;
      }

      id = R.id.tv_header;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      return new ViewSelfieCloserCollapsedBinding((ConstraintLayout) rootView, helpViewRoot,
          ivArrowIconSelfie, tvHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
