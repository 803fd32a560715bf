package com.cynelin;

import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposes navigateToNorrilin to JavaScript under the module name "ActivityStarter".
 */
public class ActivityStarterModule extends ReactContextBaseJavaModule {
  /**
   * Static so the static transportBase64ToReactNative can reply to the last caller of
   * navigateToNorrilin.
   */
  static Callback callback;

  ActivityStarterModule(ReactApplicationContext context) {
    super(context);
  }

  @ReactMethod
  void navigateToNorrilin(Callback callback) {
    this.callback = callback;
    ReactApplicationContext context = getReactApplicationContext();
    Intent intent = new Intent(context, NorrilinActivity.class);

    // Required because an application context, not an Activity, starts the activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static void transportBase64ToReactNative(String base64) {
    callback.invoke(base64);
  }

  @Override
  public String getName() {
    return "ActivityStarter";
  }
}
