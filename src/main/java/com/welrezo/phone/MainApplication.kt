/*
 * Loads React Native at startup, prepares call notification channels, calls
 * PhoneAccounts.register, and lazily builds the React host from the autolinked packages.
 */
package com.welrezo.phone

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.welrezo.phone.call.CallNotifications
import com.welrezo.phone.call.PhoneAccounts

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
        applicationContext,
        PackageList(this).packages.apply {
          // WelrezoPackage is added to the autolinked list so its native modules load through the
          // same host.
          add(WelrezoPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
    CallNotifications.ensureChannels(this)
    PhoneAccounts.register(this)
  }
}
