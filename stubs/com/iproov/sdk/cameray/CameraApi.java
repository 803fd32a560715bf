// STAND-IN for the liveness SDK's camera-API type: the two Android camera APIs.
package com.iproov.sdk.cameray;

public enum CameraApi {
    CAMERA1,
    CAMERA2
}
