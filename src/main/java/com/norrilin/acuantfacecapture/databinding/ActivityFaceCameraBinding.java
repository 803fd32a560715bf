/*
 * Wraps the face-camera activity layout, whose root is a FrameLayout, and exposes that root both
 * through getRoot and as the container field. Callers either use one of the inflate overloads or
 * bind an already inflated view, and both paths end in bind.
 */
package com.norrilin.acuantfacecapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.norrilin.acuantfacecapture.R;

public final class ActivityFaceCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  private ActivityFaceCameraBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaceCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaceCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching, so it is added only by the explicit addView call
    // below when requested. parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_face_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaceCameraBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself serves as the container, so container and rootView are the same object, and
    // a root that is not a FrameLayout fails with a ClassCastException.
    FrameLayout container = (FrameLayout) rootView;

    return new ActivityFaceCameraBinding((FrameLayout) rootView, container);
  }
}
