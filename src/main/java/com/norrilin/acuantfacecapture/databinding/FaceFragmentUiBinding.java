/*
 * Binds the face fragment UI layout: a ConstraintLayout root that holds a blank face image and a
 * FacialGraphicOverlay, both found by ID among the root's children. inflate builds the view tree
 * and hands it to bind, which either returns a binding holding both views or throws.
 */
package com.norrilin.acuantfacecapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norrilin.acuantfacecapture.R;
import com.norrilin.acuantfacecapture.overlays.FacialGraphicOverlay;

public final class FaceFragmentUiBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView blankFaceImage;

  @NonNull
  public final FacialGraphicOverlay faceOverlay;

  private FaceFragmentUiBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView blankFaceImage, @NonNull FacialGraphicOverlay faceOverlay) {
    this.rootView = rootView;
    this.blankFaceImage = blankFaceImage;
    this.faceOverlay = faceOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FaceFragmentUiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FaceFragmentUiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.face_fragment_ui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FaceFragmentUiBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup skip the constructor and reach one shared error
    // path. When that happens, id still holds the ID of the lookup that failed.
    missingId: {
      id = R.id.blank_face_image;
      ImageView blankFaceImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (blankFaceImage == null) {
        break missingId;
      }

      id = R.id.faceOverlay;
      FacialGraphicOverlay faceOverlay = (FacialGraphicOverlay) ViewBindings.findChildViewById(rootView, id);
      if (faceOverlay == null) {
        break missingId;
      }

      return new FaceFragmentUiBinding((ConstraintLayout) rootView, blankFaceImage, faceOverlay);
    }
    // Lookups run in order and stop at the first miss, so the message names the first absent view.
    // For example, a layout lacking both views reports blank_face_image rather than faceOverlay.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
