/*
 * Turns the current cropped face into per-frame metrics and verdicts. Callers first store the face
 * through setCroppedFace and setNormalizedSize, then call collectMetrics, which recomputes
 * brightness, quality and face size and returns them in a MetricsMap. isTooBright, isTooFar and
 * isTooClose judge those stored results, so they reflect only the latest collectMetrics call. All
 * state sits behind this object's lock. Limits come from a ProcessingConfig, and setThreshold can
 * override its maxBrightness until the next setConfig.
 */
package exif;

import android.content.Context;

import com.iproov.sdk.cameray.CameraApi;

import java.util.HashMap;

import camera.CameraMetrics;
import camera.ProcessingConfig;

/**
 * Measures the face of each frame: its mean brightness, its size (the normalized size seen through
 * a reference lens, by the camera's focal scale) and its quality (luminance contrast), and judges
 * them against the config's limits.
 */
class FrameProcessor {
  private final FrameSource frameSource;
  private final CameraMetrics cameraMetrics;
  private ProcessingConfig config = ProcessingConfig.defaults();
  /**
   * Starts at the default config's maxBrightness. setConfig resets it, which undoes any earlier
   * setThreshold.
   */
  private float brightnessThreshold = config.maxBrightness;

  /**
   * Inputs for the next collectMetrics. Null means either no known size or no face.
   */
  private Double normalizedSize;
  private CroppedFace croppedFace;

  /**
   * Results of the last collectMetrics, which the isToo checks read.
   */
  private double brightness;
  private Double faceSize;
  private double quality;

  FrameProcessor(Context context, FrameSource frameSource, CameraMetrics cameraMetrics) {
    this.frameSource = frameSource;
    this.cameraMetrics = cameraMetrics;
  }

  synchronized void setConfig(ProcessingConfig config) {
    this.config = config;
    this.brightnessThreshold = config.maxBrightness;
  }

  /** Sets the brightness (0 to 1) above which a face is too bright. */
  synchronized void setThreshold(float threshold) {
    brightnessThreshold = threshold;
  }

  synchronized void setNormalizedSize(Double normalizedSize) {
    this.normalizedSize = normalizedSize;
  }

  synchronized void setCroppedFace(CroppedFace croppedFace) {
    this.croppedFace = croppedFace;
  }

  /** The last frame's quality, from 0 (no face, or a flat one) to 1. */
  synchronized double getQuality() {
    return quality;
  }

  /**
   * Measures the current face; legacy frames come through Camera1, the others through Camera2.
   */
  synchronized MetricsMap collectMetrics(boolean legacy) {
    final MetricsMap metrics = new MetricsMap(new HashMap<>());
    final CameraApi api = legacy ? CameraApi.CAMERA1 : CameraApi.CAMERA2;
    metrics.putMetric("api", legacy ? 1.0 : 2.0);
    // With no face, every result is cleared and only "api" is reported, so none of the three
    // checks fires.
    if (croppedFace == null) {
      brightness = 0;
      faceSize = null;
      quality = 0;
      return metrics;
    }
    final int[] luminance = croppedFace.getLuminance();
    double sum = 0;
    double squares = 0;
    // The sum and the sum of squares give both the mean and the variance in one pass.
    for (final int l : luminance) {
      sum += l;
      squares += (double) l * l;
    }
    final double mean = sum / luminance.length;
    // Scaled to 0..1, the same range as brightnessThreshold.
    brightness = mean / 255.0;
    // Quality is the standard deviation of luminance divided by 64, capped at 1, and max(0, …)
    // stops rounding from producing a negative variance. For example, half the pixels at 0 and
    // half at 128 give a mean of 64 and a variance of 8192 - 4096 = 4096. That is a deviation of
    // 64, so quality is 1.
    quality = Math.min(1.0, Math.sqrt(Math.max(0, squares / luminance.length - mean * mean)) / 64.0);
    // With no frame source, no camera metrics or no known focal length, the scale is 1 and the
    // size passes through unchanged.
    final Float focalLength = frameSource == null ? null : frameSource.getFocalLength();
    final double focalScale = (cameraMetrics == null || focalLength == null) ? 1.0
      : cameraMetrics.getFocalScale(api, focalLength);
    // Dividing by the focal scale maps the size to the reference lens, so 0.5 at a scale of 1.25
    // becomes 0.4.
    faceSize = normalizedSize == null ? null : normalizedSize / focalScale;
    metrics.putMetric("br", brightness);
    metrics.putMetric("q", quality);
    metrics.putMetric("fs", focalScale);
    // "sz" is present only when a normalized size was set.
    if (faceSize != null) {
      metrics.putMetric("sz", faceSize);
    }
    return metrics;
  }

  synchronized boolean isTooBright() {
    // With no face, a frame is never too bright.
    return croppedFace != null && brightness > brightnessThreshold;
  }

  /**
   * An unknown size counts as neither too far nor too close.
   */
  synchronized boolean isTooFar() {
    return faceSize != null && faceSize < config.minFaceSize;
  }

  synchronized boolean isTooClose() {
    return faceSize != null && faceSize > config.maxFaceSize;
  }

  String getName() {
    return "FrameProcessor";
  }
}
