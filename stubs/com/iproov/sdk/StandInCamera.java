package com.iproov.sdk;

import android.graphics.Bitmap;

/**
 * STAND-IN for the device camera that the liveness SDK films the user with: the frame it sees is
 * the one set here (a host or test hands it in). With none set, there is no camera and a capture
 * ends in an error.
 */
public final class StandInCamera {
    public static volatile Bitmap frame;

    private StandInCamera() {
    }
}
