// STAND-IN for the liveness SDK's detected-face model: a face box in frame pixels.
package com.iproov.sdk.face.model;

import android.graphics.RectF;

public class FaceFeature {
    private final RectF faceBounds;
    private final int frameWidth;

    public FaceFeature(RectF faceBounds, int frameWidth) {
        this.faceBounds = faceBounds;
        this.frameWidth = frameWidth;
    }

    public RectF getFaceBounds() {
        return faceBounds;
    }

    /** The face's width as a share of the frame's width. */
    public Double getNormalizedSize() {
        return (double) faceBounds.width() / frameWidth;
    }
}
