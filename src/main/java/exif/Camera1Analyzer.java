/*
 * Face analyzer for the Camera1 path. isLegacy always returns true, and the torch is a flag held
 * here. fillMetrics reports the flag as "tr" (1 for on, 0 for off), while setTorch passes real
 * changes on to the callback.
 */
package exif;

import android.content.Context;

import camera.CameraMetrics;

public class Camera1Analyzer extends FaceAnalyzerBase {
  /**
   * Starts off. Guarded by this object's lock, which setTorch and fillMetrics share.
   */
  private boolean torch;

  Camera1Analyzer(Context context, FrameSource frameSource, Callback callback, CameraMetrics cameraMetrics) {
    super(context, frameSource, callback, cameraMetrics);
  }

  @Override
  public synchronized void fillMetrics(MetricsMap metrics) {
    metrics.putMetric("tr", torch ? 1.0 : 0.0);
  }

  /**
   * Camera1 leaves the torch to whoever holds the camera: a change is handed to the callback.
   */
  @Override
  public synchronized void setTorch(boolean value) {
    // Setting the current value again is ignored, so the callback only ever sees actual changes.
    if (value != torch) {
      torch = value;
      // The field is updated before the callback runs, so a metrics read from inside the callback
      // already sees the new value.
      callback.onStateChanged(value);
    }
  }

  @Override
  protected boolean isLegacy() {
    return true;
  }
}
