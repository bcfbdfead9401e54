/*
 * Declares the contacts module's JavaScript interface as an abstract TurboModule whose single
 * search method a subclass implements, answering through a Promise.
 */
package com.welrezo.phone.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Native spec for the contacts module.
 */
public abstract class NativeWelrezoContactsSpec extends ReactContextBaseJavaModule
    implements TurboModule {

  public static final String NAME = "WelrezoContacts";

  public NativeWelrezoContactsSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * JavaScript numbers arrive as double, so the subclass must convert limit to an integer count
   * itself.
   */
  @ReactMethod
  public abstract void search(String query, double limit, Promise promise);
}
