/*
 * Creates the three app-specific native modules on demand from their names and publishes matching
 * module info, so React Native can build each module lazily when JavaScript first asks for it.
 */
package com.welrezo.phone

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.welrezo.phone.store.WelrezoContactsModule
import com.welrezo.phone.store.WelrezoSecureStoreModule

// Registers the app's own native modules.
class WelrezoPackage : BaseReactPackage() {
  /**
   * Any other name returns null, meaning this package does not supply that module.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
      when (name) {
        "WelrezoCall" -> WelrezoCallModule(reactContext)
        "WelrezoSecureStore" -> WelrezoSecureStoreModule(reactContext)
        "WelrezoContacts" -> WelrezoContactsModule(reactContext)
        else -> null
      }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
      ReactModuleInfoProvider {
        // These names must match the cases in getModule; each entry uses its name as both module
        // name and class name, with only the final TurboModule flag set.
        listOf("WelrezoCall", "WelrezoSecureStore", "WelrezoContacts").associateWith {
          ReactModuleInfo(it, it, false, false, false, true)
        }
      }
}
