/*
 * Shared analyzer logic: each analyze call crops the frame to the face and hands the crop and
 * normalized size to a FrameProcessor. It then collects the processor's metrics, lets the subclass
 * add its own, and maps the processor's checks to a status. The crop is kept until the next call.
 */
package exif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.iproov.sdk.face.model.FaceFeature;

import camera.CameraMetrics;
import camera.ProcessingConfig;

import facefeedback.Outcome;
import facefeedback.Status;

public abstract class FaceAnalyzerBase implements FaceAnalyzer {

  private Bitmap croppedBitmap;

  final FrameProcessor processor;
  final Callback callback;

  FaceAnalyzerBase(Context context, FrameSource frameSource, Callback callback, CameraMetrics metrics) {
    this.processor = new FrameProcessor(context, frameSource, metrics);
    this.callback = callback;
  }

  @Override
  public void setConfig(ProcessingConfig config) {
    processor.setConfig(config);
  }

  @Override
  public final double getQuality() {
    return processor.getQuality();
  }

  @Override
  public Bitmap getCroppedBitmap() {
    return croppedBitmap;
  }

  @Override
  public void setThreshold(float threshold) {
    processor.setThreshold(threshold);
  }

  @Override
  public Outcome.Result analyze(Bitmap fullBitmap, FaceFeature faceFeature) throws AnalysisException {
    // With no face, the processor's face state and the stored crop are cleared, so values from an
    // earlier frame are not reused.
    if (faceFeature == null) {
      processor.setNormalizedSize(null);
      processor.setCroppedFace(null);
      croppedBitmap = null;
    } else {
      final RectF faceRect = faceFeature.getFaceBounds();
      final double paddingFactor = 0.6;
      final double verticalPaddingFactor = 0.4;
      // For a 200 by 250 face box, rx is 60 and ry is 50, giving a crop 80 wide and 150 tall that
      // starts 60 right and 50 down from the box corner.
      final int rx = (int) ((paddingFactor * (faceRect.right - faceRect.left)) / 2);
      final int ry = (int) ((verticalPaddingFactor * (faceRect.bottom - faceRect.top)) / 2);
      // The left edge and width are inset by the horizontal padding, the top and height by the vertical one.
      final Bitmap cropped = this.croppedBitmap = BitmapCropper.crop(
        fullBitmap,
        (int)faceRect.left + rx,
        (int)faceRect.top + ry,
        (int)(faceRect.right - faceRect.left) - rx * 2,
        (int)(faceRect.bottom - faceRect.top) - ry * 2
      );
      final CroppedFace face = new CroppedFace(cropped);
      processor.setNormalizedSize(faceFeature.getNormalizedSize());
      processor.setCroppedFace(face);
    }
    // Face state must be set on the processor above before metrics are collected; the subclass
    // then adds to the same map.
    final MetricsMap metrics = processor.collectMetrics(isLegacy());
    fillMetrics(metrics);
    // Checks run in this order, so a too-bright frame reports TOO_BRIGHT even if it is also too
    // far or too close.
    final Status feedback = ((faceFeature == null)) ? Status.NO_FACE
      : processor.isTooBright() ? Status.TOO_BRIGHT
      : processor.isTooFar() ? Status.TOO_FAR
      : processor.isTooClose() ? Status.TOO_CLOSE
      : Status.READY;
    return new Outcome.Result(feedback, metrics);
  }

  @Override
  public String getName() { return processor.getName(); }

  protected abstract boolean isLegacy();

  public abstract void fillMetrics(MetricsMap metrics);
}
