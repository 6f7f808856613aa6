/*
 * Supplies React Native with a single native module, a PaymentModule bound to the given context,
 * and no view managers.
 */
package com.valdator.solapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Creates PaymentModule for React Native; the package has no views.
 */
public class PaymentPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds a new module that holds the context it was given.
    return Collections.<NativeModule>singletonList(new PaymentModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
