package com.welrezo.stubs;

import com.facebook.jni.HybridData;
import com.facebook.react.runtime.hermes.HermesInstance;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the Hermes engine behind a ReactHost: an empty native part, so no JavaScript runs. */
@Implements(HermesInstance.class)
public class ShadowHermesInstance {

  @Implementation
  protected static HybridData initHybrid(boolean allocInOldGenBeforeTTI) {
    return new HybridData();
  }
}
