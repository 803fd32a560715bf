// STAND-IN for the liveness SDK's lens-facing type.
package com.iproov.sdk.cameray;

public enum CameraLensFacing {
    FRONT,
    BACK
}
