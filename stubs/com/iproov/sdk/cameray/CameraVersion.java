// STAND-IN for the liveness SDK's camera-version type: the camera API a camera source runs on.
package com.iproov.sdk.cameray;

public enum CameraVersion {
    CAMERA1,
    CAMERA2
}
