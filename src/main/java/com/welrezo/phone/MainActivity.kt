package com.welrezo.phone

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.welrezo.phone.call.CallNotifications
import com.welrezo.phone.call.CallRegistry
import com.welrezo.phone.call.PhoneAccounts

class MainActivity : ReactActivity() {

  // Retained so onDestroy only clears our own hook from the process-wide
  // CallRegistry, not a newer activity's.
  private val idleHook: () -> Unit = { runOnUiThread { onCallsGone() } }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "WelrezoPhone"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When the last call ends, drop the lock-screen exemption.
    CallRegistry.onIdle = idleHook
    handleCallIntent(intent)
  }

  override fun onDestroy() {
    // Compared by identity, so a hook installed by a later MainActivity instance is left in place.
    if (CallRegistry.onIdle === idleHook) CallRegistry.onIdle = null
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent() pointing at the newest call intent rather than the one that first launched
    // the activity.
    setIntent(intent)
    handleCallIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    // Without any call the activity must not stay above the lock screen.
    if (!CallRegistry.hasCalls()) {
      showOverLockScreen(false)
    }
  }

  private fun onCallsGone() {
    // Runs later on the UI thread, so a call may have been added since the registry went idle.
    // Re-check before dropping the exemption.
    if (CallRegistry.hasCalls()) return
    showOverLockScreen(false)
    val keyguard = getSystemService(KeyguardManager::class.java)
    if (keyguard != null && keyguard.isKeyguardLocked) {
      // Locked: leave the foreground so the lock screen returns.
      moveTaskToBack(true)
    }
  }

  private fun handleCallIntent(i: Intent?) {
    // Intents without a call id are ignored.
    val callId = i?.getStringExtra(PhoneAccounts.EXTRA_ID) ?: return
    when (i.action) {
      CallNotifications.ACTION_INCOMING -> {
        // The lock-screen exemption is granted only when the nonce matches this call id. Other
        // intents change nothing.
        if (CallNotifications.verifyNonce(callId, i.getStringExtra(CallNotifications.EXTRA_NONCE))) {
          showOverLockScreen(true)
        }
      }
      CallNotifications.ACTION_ANSWER -> {
        if (CallNotifications.verifyNonce(callId, i.getStringExtra(CallNotifications.EXTRA_NONCE))) {
          showOverLockScreen(true, requestDismiss = true)
          val call = CallRegistry.get(callId)
          // With no registered connection, the answer is passed on as an event keyed by the call
          // id.
          if (call != null) call.onAnswer()
          else CallRegistry.emit("answer", callId)
        }
      }
      CallNotifications.ACTION_OPEN -> {
        // Opening from a notification shows over the lock screen only while a call exists.
        showOverLockScreen(CallRegistry.hasCalls())
      }
    }
  }

  private fun showOverLockScreen(on: Boolean, requestDismiss: Boolean = false) {
    // API 27+ uses the activity methods; older releases need the window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(on)
      setTurnScreenOn(on)
      if (on && requestDismiss) {
        // Only answering asks to dismiss the keyguard. An incoming call just shows over it.
        getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
      }
    } else {
      @Suppress("DEPRECATION")
      if (on) {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
      } else {
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
      }
    }
  }
}
