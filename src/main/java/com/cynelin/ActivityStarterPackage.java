/*
 * Registers the module with React Native. createNativeModules builds one new ActivityStarterModule
 * per call, bound to the given React context, and createViewManagers returns an empty list because
 * the package adds no views.
 */
package com.cynelin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers ActivityStarterModule with React Native; the package lives beside the module because
 * the module's constructor is package-private.
 */
public class ActivityStarterPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new ActivityStarterModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
