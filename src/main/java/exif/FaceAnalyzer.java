/*
 * Contract for turning one frame and its detected face into a feedback result, with access to
 * quality and the last crop; Callback reports torch state changes and completion.
 */
package exif;

import android.graphics.Bitmap;

import com.iproov.sdk.face.model.FaceFeature;

import camera.ProcessingConfig;

import facefeedback.Outcome;

public interface FaceAnalyzer {

  Outcome.Result analyze(Bitmap bitmap, FaceFeature faceFeature) throws
    AnalysisException;

  double getQuality();

  Bitmap getCroppedBitmap();

  void setConfig(ProcessingConfig config);

  String getName();

  void setThreshold(float threshold);

  void setTorch(boolean on);

  interface Callback {
    void onStateChanged(boolean torchOn);

    void onDone();
  }
}
