/*
 * A plain View with the usual code and XML constructors. It overrides no drawing, so on its own it
 * shows nothing.
 */
package com.norrilin.acuantfacecapture.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view laid over the face-camera preview for face-detection graphics.
 */
public class FacialGraphicOverlay extends View {
  public FacialGraphicOverlay(Context context) {
    super(context);
  }

  public FacialGraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
