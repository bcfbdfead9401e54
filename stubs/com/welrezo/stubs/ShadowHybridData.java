package com.welrezo.stubs;

import com.facebook.jni.HybridData;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for fbjni's HybridData, whose class initializer loads a native library. */
@Implements(HybridData.class)
public class ShadowHybridData {

  @Implementation
  protected static void __staticInitializer__() {}
}
