/*
 * Analyzer built for the CAMERA2 version: it marks metric collection as non-legacy and, after the
 * shared metrics are gathered, adds one fixed metric to them.
 */
package exif;

import android.content.Context;

import camera.CameraMetrics;

public class Camera2Analyzer extends FaceAnalyzerBase {
  Camera2Analyzer(Context context, FrameSource frameSource, Callback callback, CameraMetrics cameraMetrics) {
    super(context, frameSource, callback, cameraMetrics);
  }

  @Override
  public synchronized void fillMetrics(MetricsMap metrics) {
    metrics.putMetric("ld", 1.0);
  }

  @Override
  public void setTorch(boolean value) {
  }

  @Override
  protected boolean isLegacy() {
    return false;
  }
}
