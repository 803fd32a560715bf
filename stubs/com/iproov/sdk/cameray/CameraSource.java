// STAND-IN for the liveness SDK's camera source: the camera that frames come from.
package com.iproov.sdk.cameray;

public interface CameraSource {
    /** The camera API the source runs on; null when it is not known. */
    CameraVersion getVersion();
}
