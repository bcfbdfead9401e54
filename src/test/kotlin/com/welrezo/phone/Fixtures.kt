/*
 * Shared helpers for the Robolectric tests: accessors for the application, NotificationManager and
 * the Telecom shadow; main-looper idling; a bounded wait for promises settled off the main thread;
 * and a reset of the process-wide CallRegistry. push() feeds intents to WelrezoMessagingService as
 * the push service delivers them. Js builds the WelrezoCall module through WelrezoPackage and
 * attaches a reflectively made CxxCallbackImpl, whose shadow records each emitted event. Settled
 * is a Promise that records how it was settled. Tests call resetCalls before each test, because
 * CallRegistry is shared across the whole process.
 */
package com.welrezo.phone

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CxxCallbackImpl
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.welrezo.phone.call.CallEventData
import com.welrezo.phone.call.CallRegistry
import com.welrezo.phone.call.PushCallData
import com.welrezo.phone.push.WelrezoMessagingService
import com.welrezo.stubs.ShadowCxxCallbackImpl
import com.welrezo.stubs.ShadowTelecomStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * These are getters, so each read follows the application Robolectric made for the current test.
 */
val app get() = RuntimeEnvironment.getApplication()
val notifications: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!
/**
 * The extract only works if the runner installs ShadowTelecomStandIn for TelecomManager.
 */
val telecom: ShadowTelecomStandIn get() = Shadow.extract(app.getSystemService(TelecomManager::class.java))

/**
 * Runs every task already due on the main looper, which is where posted callbacks and broadcasts
 * execute.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits, within 10 s, for work that finishes on other threads to settle [promise]. */
fun await(promise: Settled): Settled {
  // There are at most 200 rounds with 50 ms sleeps, which is 10 s. Each round idles first, so
  // main-thread callbacks posted by background work get to run.
  repeat(200) {
    idle()
    if (promise.count > 0) return promise
    Thread.sleep(50)
  }
  // On timeout the promise comes back unsettled: count 0 and value null, which the caller's
  // assertion reports.
  return promise
}

/** Clears what earlier tests left in the process-wide registry, and lets Telecom take calls. */
fun resetCalls() {
  // A listener that ignores everything, used only to drain the registry.
  val nobody = object : CallRegistry.Listener {
    override fun onCallEvent(e: CallEventData) {}
    override fun onPushCall(p: PushCallData) {}
  }
  // Taking with the ignoring listener discards queued events and pushes, and detach then removes
  // that listener.
  CallRegistry.takePendingEvents(nobody)
  CallRegistry.takePendingPush(nobody)
  CallRegistry.detach(nobody)
  // The active calls are copied first, because remove changes the registry while the loop runs.
  CallRegistry.active().toList().forEach { CallRegistry.remove(app, it.callId) }
  CallRegistry.info.clear()
  // With ALLOW_ALL, the Telecom shadow grants both incoming and outgoing call requests that later
  // tests make.
  telecom.setCallRequestMode(CallRequestMode.ALLOW_ALL)
  // Flushes main-thread work that the removals posted, so it cannot spill into the next test.
  idle()
}

/** Hands a push to the app's messaging service as the push service does. */
fun push(vararg data: Pair<String, String>, sentAt: Long = System.currentTimeMillis()) {
  // The messaging service reads the push time from google.sent_time. Tests pass an earlier sentAt
  // to age a push.
  val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.sent_time", sentAt)
  data.forEach { (k, v) -> intent.putExtra(k, v) }
  // A fresh service handles each push, and the idle lets any main-thread work it posted finish
  // before the caller asserts.
  Robolectric.buildService(WelrezoMessagingService::class.java).create().get().handleIntent(intent)
  idle()
}

fun ring(id: String, name: String = "Joe") =
    push("type" to "incoming_call", "call_id" to id, "caller" to "+12125550100", "caller_name" to name)

/**
 * single() throws unless exactly one notification sits on the channel.
 */
fun posted(channel: String): Notification = shadowOf(notifications).allNotifications.single { it.channelId == channel }

fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

/** The intent that a notification's PendingIntent carries. */
fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

/** The JavaScript side: the module as WelrezoPackage hands it out, with its event listener. */
class Js(activity: Activity? = null) {
  /**
   * With an activity, onHostResume makes it the context's current activity, which permission
   * requests and link reads go through.
   */
  val context = BridgeReactContext(app).apply { activity?.let { onHostResume(it) } }
  val module = WelrezoPackage().getModule("WelrezoCall", context) as WelrezoCallModule
  /**
   * Built by reflection. Its shadow appends each invocation to received.
   */
  private val listener = ReflectionHelpers.callConstructor(CxxCallbackImpl::class.java)

  init {
    // The module emits events only through this callback, set by method name.
    ReflectionHelpers.callInstanceMethod<Any>(
        module, "setEventEmitterCallback", ClassParameter.from(CxxCallbackImpl::class.java, listener))
  }

  /** Each event as (name, payload). */
  val events: List<List<Any?>> get() = Shadow.extract<ShadowCxxCallbackImpl>(listener).received

  fun callEvents(type: String) = events.filter { it[0] == "onCallEvent" && (it[1] as WritableMap).getString("type") == type }

  /** The types of the call events, in order. */
  fun callTypes() = events.filter { it[0] == "onCallEvent" }.map { (it[1] as WritableMap).getString("type") }
}

/** A JavaScript promise: what it was settled with. */
class Settled : Promise {
  /**
   * count rises on each settlement, so settling twice would show as 2.
   */
  var count = 0
  var value: Any? = null
  var error: String? = null

  override fun resolve(value: Any?) { count++; this.value = value }
  /**
   * Any reject records its code, or "rejected" when only a throwable or message is given.
   */
  private fun fail(code: String?) { count++; error = code ?: "rejected" }
  override fun reject(code: String, message: String?) = fail(code)
  override fun reject(code: String, throwable: Throwable?) = fail(code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code)
  override fun reject(throwable: Throwable) = fail(null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null)
  override fun reject(code: String, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code)
  @Deprecated("") override fun reject(message: String) = fail(null)
}
