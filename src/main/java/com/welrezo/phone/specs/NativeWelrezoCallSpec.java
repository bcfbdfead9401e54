/*
 * Declares the JavaScript-facing surface of the call, push and audio module as an abstract React
 * Native TurboModule that a concrete subclass implements. Calls come in from JavaScript through
 * the @ReactMethod members. Results go back in one of three ways: returned directly, through a
 * Promise the subclass settles, or not at all for the void methods. Traffic from native code to
 * JavaScript runs the other way, through the protected emit helpers, all of which use the emitter
 * callback inherited from the React Native base module. The class has no fields of its own besides
 * the NAME constant.
 */
package com.welrezo.phone.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * Native spec for the call, push and audio module.
 */
public abstract class NativeWelrezoCallSpec extends ReactContextBaseJavaModule
    implements TurboModule {

  /**
   * JavaScript resolves the module by this exact string, so renaming it breaks the lookup on the
   * JavaScript side.
   */
  public static final String NAME = "WelrezoCall";

  public NativeWelrezoCallSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Nonnull
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Each emitter is final, so subclasses cannot alter event names; the string given to invoke must
   * match the event name JavaScript subscribes to.
   */
  protected final void emitOnCallEvent(ReadableMap event) {
    mEventEmitterCallback.invoke("onCallEvent", event);
  }

  protected final void emitOnPushCall(ReadableMap payload) {
    mEventEmitterCallback.invoke("onPushCall", payload);
  }

  protected final void emitOnPushToken(String token) {
    mEventEmitterCallback.invoke("onPushToken", token);
  }

  protected final void emitOnPushTokenInvalidated(String platform) {
    mEventEmitterCallback.invoke("onPushTokenInvalidated", platform);
  }

  protected final void emitOnPlaybackDone(String payload) {
    mEventEmitterCallback.invoke("onPlaybackDone", payload);
  }

  /**
   * Blocking synchronous methods hand their return value straight to JavaScript, which waits on
   * the call, so a slow implementation stalls the JavaScript thread.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getAppId();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getPushProject();

  @ReactMethod
  public abstract void getPushToken(Promise promise);

  /**
   * Methods taking a Promise report their outcome only through it; the subclass must resolve or
   * reject it, or the JavaScript await never completes.
   */
  @ReactMethod
  public abstract void startOutgoingCall(String callId, String handle, String displayName, Promise promise);

  @ReactMethod
  public abstract void registerPhoneAccount(Promise promise);

  @ReactMethod
  public abstract void reportIncomingCall(String callId, String handle, String displayName, String number, Promise promise);

  /**
   * Void methods without a Promise give JavaScript neither a result nor an error, so failures here
   * are visible only on the native side.
   */
  @ReactMethod
  public abstract void setCallActive(String callId);

  @ReactMethod
  public abstract void setCallMuted(String callId, boolean muted);

  @ReactMethod
  public abstract void setCallHeld(String callId, boolean held);

  @ReactMethod
  public abstract void endCall(String callId, String reason);

  @ReactMethod
  public abstract void takePendingCallEvents(Promise promise);

  @ReactMethod
  public abstract void takePendingPushCalls(Promise promise);

  @ReactMethod
  public abstract void playAudio(String accessToken, String url, String mimeType, Promise promise);

  @ReactMethod
  public abstract void stopAudio();

  @ReactMethod
  public abstract void pauseAudio();

  @ReactMethod
  public abstract void resumeAudio();

  /**
   * JavaScript numbers arrive as double, so the subclass converts this millisecond position
   * itself.
   */
  @ReactMethod
  public abstract void seekAudio(double positionMillis);

  @ReactMethod
  public abstract void setAudioRate(double rate);

  @ReactMethod
  public abstract void getAudioState(Promise promise);

  @ReactMethod
  public abstract void getAudioPosition(Promise promise);

  @ReactMethod
  public abstract void setAudioRoute(String route);

  @ReactMethod
  public abstract void getMicrophonePermission(Promise promise);

  @ReactMethod
  public abstract void requestMicrophonePermission(Promise promise);

  @ReactMethod
  public abstract void playDtmfTone(String digit);

  @ReactMethod
  public abstract void areNotificationsEnabled(Promise promise);

  @ReactMethod
  public abstract void canUseFullScreenIntent(Promise promise);

  @ReactMethod
  public abstract void openNotificationSettings();

  @ReactMethod
  public abstract void openFullScreenIntentSettings();

  @ReactMethod
  public abstract void openBatterySettings();

  @ReactMethod
  public abstract void openEmergencyDialer(String number, Promise promise);

  @ReactMethod
  public abstract void getAlertToken(Promise promise);

  @ReactMethod
  public abstract void requestAlertPermission(Promise promise);

  @ReactMethod
  public abstract void takePendingAlertLink(Promise promise);
}
