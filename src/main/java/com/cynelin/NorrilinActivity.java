/*
 * Runs a chain of asynchronous steps, each started from the previous step's callback: SDK
 * initialisation in onCreate, then the licence scanner through startActivityForResult, then
 * evaluation of the front image. SDK callbacks are posted back with runOnUiThread before the
 * activity starts screens, logs or finishes. Every failure goes through stop, which logs and
 * finishes. Only a successful evaluation hands a result to ActivityStarterModule.
 */
package com.cynelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.dalratix.idplus.SDKAppDataPublic;
import com.dalratix.idplus.model.ScanResult;
import com.dalratix.idplus.scanner.license.LicenseScannerActivity;
import com.norrilin.acuantcommon.exception.NorrilinException;
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback;
import com.norrilin.acuantcommon.initializer.NorrilinInitializer;
import com.norrilin.acuantcommon.model.NorrilinError;
import com.norrilin.acuantechipreader.initializer.EchipInitializer;
import com.norrilin.acuantimagepreparation.NorrilinImagePreparation;
import com.norrilin.acuantimagepreparation.background.EvaluateImageListener;
import com.norrilin.acuantimagepreparation.initializer.ImageProcessorInitializer;
import com.norrilin.acuantimagepreparation.model.CroppingData;
import com.norrilin.acuantimagepreparation.model.NorrilinImage;

import java.util.Arrays;
import java.util.List;

/**
 * Started by ActivityStarterModule.navigateToNorrilin: initialises the SDK from the configuration
 * asset, scans a driver licence, evaluates the captured front and answers React Native with the
 * Base64 of the evaluated JPEG. A cancelled scan or a failed step finishes without a reply.
 */
public class NorrilinActivity extends Activity {
  private static final String TAG = "NorrilinActivity";
  private static final String CONFIG_ASSET = "norrilin.config.xml";
  private static final int REQUEST_LICENCE_SCAN = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      // Initialises the image preparation and e-chip packages from the asset. A failure can arrive
      // as the callback's error list or as a thrown NorrilinException, and both end in stop.
      NorrilinInitializer.initialize(CONFIG_ASSET, this,
          Arrays.asList(new ImageProcessorInitializer(), new EchipInitializer()),
          new INorrilinPackageCallback() {
            @Override
            public void onInitializeSuccess() {
              runOnUiThread(() -> onInitialized());
            }

            @Override
            public void onInitializeFailed(List<NorrilinError> error) {
              runOnUiThread(() -> stop("Initialisation failed: " + error));
            }
          }, null);
    } catch (NorrilinException e) {
      stop("Initialisation failed: " + e.getMessage());
    }
  }

  private void onInitialized() {
    Log.i(TAG, "SDK initialised");
    startActivityForResult(new Intent(this, LicenseScannerActivity.class), REQUEST_LICENCE_SCAN);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the licence scan is expected here; other request codes are left to the superclass.
    if (requestCode != REQUEST_LICENCE_SCAN) {
      return;
    }
    // The scanner hands its result back through the shared SDKAppDataPublic object, not the
    // intent, so the intent is read only for the error text.
    ScanResult scan = SDKAppDataPublic.INSTANCE.getSuccessfulScanningResult();
    if (resultCode != RESULT_OK || scan == null) {
      stop("Licence scan ended without a result: " + (data != null ? data.getStringExtra("error") : resultCode));
      return;
    }
    // The camera's own picture, the card on its background, is what the evaluation crops.
    byte[] front = scan.getLicenseFrontImageLarge() != null ? scan.getLicenseFrontImageLarge() : scan.getLicenseFrontImage();
    // Neither the large nor the small front image was captured, so there is nothing to evaluate.
    if (front == null) {
      stop("Licence scan gave no front image");
      return;
    }
    // The front bytes are decoded to a bitmap and wrapped as cropping data. Both listener branches
    // post to the UI thread before they touch the activity.
    NorrilinImagePreparation.INSTANCE.evaluateImage(this,
        new CroppingData(BitmapFactory.decodeByteArray(front, 0, front.length)),
        new EvaluateImageListener() {
          @Override
          public void onSuccess(NorrilinImage image) {
            // Encoded before posting, with NO_WRAP so the string has no line breaks.
            String base64 = Base64.encodeToString(image.getRawBytes(), Base64.NO_WRAP);
            runOnUiThread(() -> {
              Log.i(TAG, "Front evaluated: sharpness " + image.getSharpness() + ", glare " + image.getGlare());
              // The reply goes out before finish, so React Native gets the image even though the
              // activity closes right after.
              ActivityStarterModule.transportBase64ToReactNative(base64);
              finish();
            });
          }

          @Override
          public void onError(NorrilinError error) {
            runOnUiThread(() -> stop("Evaluation failed: " + error));
          }
        });
  }

  private void stop(String reason) {
    Log.e(TAG, reason);
    finish();
  }
}
