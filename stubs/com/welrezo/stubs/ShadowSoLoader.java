package com.welrezo.stubs;

import android.content.Context;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native libraries (Hermes, JSI, Fabric, libreactnative.so), which
 * cannot load on the JVM: SoLoader loads nothing, and React Native's feature flags are read from
 * its Java accessor instead of C++.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
  }

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }
}
