/*
 * Builds the face analyzer that matches the camera source's reported API version, handing each one
 * the same context, frame source, callback and metrics.
 */
package exif;

import android.content.Context;

import camera.CameraMetrics;

import com.iproov.sdk.cameray.CameraSource;
import com.iproov.sdk.cameray.CameraVersion;

public class AnalyzerFactory {
  public static FaceAnalyzer create(
    Context context,
    CameraSource cameraSource,
    FrameSource frameSource,
    FaceAnalyzer.Callback callback,
    CameraMetrics metrics
  ) {
    FaceAnalyzer result = null;
    final CameraVersion version = cameraSource.getVersion();
    // A null version, or one matching neither case, leaves the result null.
    if (version != null)
      switch (version) {
        case CAMERA1: result = new Camera1Analyzer(context, frameSource, callback, metrics); break;
        case CAMERA2: result = new Camera2Analyzer(context, frameSource, callback, metrics); break;
      }
    return result;
  }
}
