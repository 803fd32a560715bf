/*
 * Binds the inflated view_passport_help_collapsed layout to typed view references. inflate builds
 * the view tree and hands its root to bind. bind looks up the arrow image and the header text by
 * ID. It returns a binding holding them, or throws naming the first ID it could not find. rootView
 * and helpViewRoot refer to the same ConstraintLayout, because bind casts the layout root for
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

public final class ViewPassportHelpCollapsedBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout helpViewRoot;

  @NonNull
  public final ImageView ivArrowIconPassport;

  @NonNull
  public final TextView tvHeader;

  public ViewPassportHelpCollapsedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout helpViewRoot, @NonNull ImageView ivArrowIconPassport,
      @NonNull TextView tvHeader) {
    this.rootView = rootView;
    this.helpViewRoot = helpViewRoot;
    this.ivArrowIconPassport = ivArrowIconPassport;
    this.tvHeader = tvHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPassportHelpCollapsedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPassportHelpCollapsedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attachToParent false, so the parent only supplies layout params;
    // the view is added to the parent separately below, and only when the caller asks for it.
    View root = inflater.inflate(R.layout.view_passport_help_collapsed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPassportHelpCollapsedBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the ID that was
    // not found, so the single throw after the block reports the right resource name.
    missingId: {
      // The layout root itself serves as helpViewRoot; the cast throws ClassCastException if the
      // layout's root element is not a ConstraintLayout.
      ConstraintLayout helpViewRoot = (ConstraintLayout) rootView;

      id = R.id.iv_arrow_icon_passport;
      ImageView ivArrowIconPassport = ViewBindings.findChildViewById(rootView, id);
      if (ivArrowIconPassport == null) {
        break missingId;
      }

      id = R.id.tv_header;
      TextView tvHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvHeader == null) {
        break missingId;
      }

      return new ViewPassportHelpCollapsedBinding((ConstraintLayout) rootView, helpViewRoot,
          ivArrowIconPassport, tvHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
