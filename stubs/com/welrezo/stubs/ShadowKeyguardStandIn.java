package com.welrezo.stubs;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardDismissCallback;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Stand-in for the device's keyguard beyond Robolectric's own: a request to dismiss it may come
 * without a callback, as the platform allows, and each request is counted.
 */
@Implements(KeyguardManager.class)
public class ShadowKeyguardStandIn extends ShadowKeyguardManager {
  public int dismissRequests;

  @Implementation
  @Override
  protected void requestDismissKeyguard(Activity activity, KeyguardDismissCallback callback) {
    dismissRequests++;
    if (callback != null) super.requestDismissKeyguard(activity, callback);
  }
}
