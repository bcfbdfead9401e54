package com.welrezo.stubs;

import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.Callback;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the React surface of a ReactActivity: with no JavaScript engine there is no root
 * view to create, resume or pause. A permission result that waits for the next resume is still
 * handed on then, as React Native does.
 */
@Implements(ReactActivityDelegate.class)
public class ShadowReactActivityDelegate {
  @RealObject private ReactActivityDelegate realDelegate;

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {}

  @Implementation
  protected void onResume() {
    Callback pending = ReflectionHelpers.getField(realDelegate, "mPermissionsCallback");
    if (pending != null) {
      ReflectionHelpers.setField(realDelegate, "mPermissionsCallback", null);
      pending.invoke();
    }
  }

  @Implementation
  protected void onPause() {}

  @Implementation
  protected void onDestroy() {}

  @Implementation
  protected boolean onNewIntent(Intent intent) {
    return false;
  }
}
