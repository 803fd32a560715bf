package org.opencv.android;

/**
 * STAND-IN for OpenCV's Android loader: loads the native library of the served desktop OpenCV
 * (org.openpnp:opencv), so the org.opencv API runs here.
 */
public final class OpenCVLoader {
    private static Boolean loaded;

    private OpenCVLoader() {
    }

    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }
}
