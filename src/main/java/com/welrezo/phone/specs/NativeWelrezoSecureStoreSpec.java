/*
 * Declares the key-value store module's JavaScript interface as an abstract TurboModule; a
 * subclass supplies the storage behind setItem, getItem and removeItem, each of which settles its
 * own Promise.
 */
package com.welrezo.phone.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Native spec for the secure key-value store module.
 */
public abstract class NativeWelrezoSecureStoreSpec extends ReactContextBaseJavaModule
    implements TurboModule {

  /**
   * JavaScript finds the module by this string, so it must match the name used on the JavaScript
   * side.
   */
  public static final String NAME = "WelrezoSecureStore";

  public NativeWelrezoSecureStoreSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void setItem(String key, String value, Promise promise);

  @ReactMethod
  public abstract void getItem(String key, Promise promise);

  @ReactMethod
  public abstract void removeItem(String key, Promise promise);
}
