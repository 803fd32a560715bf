package com.cynelin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.norrilin.acuantcommon.exception.NorrilinException;
import com.norrilin.acuantcommon.initializer.INorrilinPackageCallback;
import com.norrilin.acuantcommon.initializer.NorrilinInitializer;
import com.norrilin.acuantcommon.model.NorrilinError;
import com.norrilin.acuantechipreader.initializer.EchipInitializer;
import com.norrilin.acuantimagepreparation.initializer.ImageProcessorInitializer;

import java.util.Arrays;
import java.util.List;

/**
 * Started by ActivityStarterModule.navigateToNorrilin: initialises the SDK from the configuration
 * asset, then runs the capture flow.
 */
public class NorrilinActivity extends Activity {
  private static final String TAG = "NorrilinActivity";
  static final String CONFIG_ASSET = "norrilin.config.xml";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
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
  }

  private void stop(String reason) {
    Log.e(TAG, reason);
    finish();
  }
}
