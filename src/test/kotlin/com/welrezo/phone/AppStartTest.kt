/*
 * Checks what the process holds once MainApplication has started under the app's Robolectric
 * runner: the new-architecture flag, two call notification channels and a registered Telecom phone
 * account. It also checks that MainActivity reaches RESUMED under AppTheme with no action bar. The
 * last test reads the React host's packages through reflection and asks every BaseReactPackage for
 * four module names. It keeps a module only when that package's own module info marks it as a
 * TurboModule.
 */
package com.welrezo.phone

import android.app.NotificationManager
import android.telecom.TelecomManager
import androidx.lifecycle.Lifecycle
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.runtime.ReactHostDelegate
import com.welrezo.phone.store.WelrezoContactsModule
import com.welrezo.phone.store.WelrezoSecureStoreModule
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.welrezo.phone.call.CallNotifications
import com.welrezo.phone.call.PhoneAccounts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.welrezo.stubs.AppRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(AppRunner::class)
class AppStartTest {
  /**
   * Robolectric hands back the application it built for the test, so the assertions see whatever
   * that application's startup created.
   */
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun `app start loads React Native, makes the call channels and registers the phone account`() {
    assertTrue(app is MainApplication)
    // The flag is read after startup, so it holds true only if the application loaded the new
    // architecture while it started.
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    val nm = app.getSystemService(NotificationManager::class.java)!!
    assertEquals("Incoming calls", nm.getNotificationChannel(CallNotifications.CH_INCOMING).name)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(CallNotifications.CH_INCOMING).importance)
    assertEquals("Ongoing calls", nm.getNotificationChannel(CallNotifications.CH_ONGOING).name)
    // The account is looked up by the handle PhoneAccounts derives from the application, and its
    // label must match the registered name.
    val account = app.getSystemService(TelecomManager::class.java)!!.getPhoneAccount(PhoneAccounts.handle(app))
    assertEquals("Welrezo", account.label)
  }

  @Test
  fun `main screen starts and resumes under AppTheme with the stand-in surface`() {
    // setup() runs create, start, postCreate, resume and visible in turn, so the activity is
    // already resumed when the checks run.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    // The theme comes from ApplicationInfo, which is the application-level theme, not one set on
    // the activity.
    assertEquals(R.style.AppTheme, app.packageManager.getApplicationInfo(app.packageName, 0).theme)
    // supportActionBar is null when the theme in force supplies no action bar.
    assertNull(activity.supportActionBar)
  }

  @OptIn(UnstableReactNativeAPI::class)
  @Test
  fun `the app's packages serve its three modules as TurboModules and nothing else`() {
    val host = (app as ReactApplication).reactHost!!
    // The delegate is read by field name through ReflectionHelpers, so renaming that field breaks
    // this test at run time, not at compile time.
    val packages = ReflectionHelpers.getField<ReactHostDelegate>(host, "reactHostDelegate").reactPackages
    val context = BridgeReactContext(app)
    // Each name maps to the first module that a package both returns and lists as a TurboModule.
    // The !! requires any package that returns a module to also list info for that name. No
    // package should serve "Other", so its entry stays null.
    val modules = listOf("WelrezoCall", "WelrezoSecureStore", "WelrezoContacts", "Other").associateWith { name ->
      packages.filterIsInstance<BaseReactPackage>().firstNotNullOfOrNull { p ->
        p.getModule(name, context)?.takeIf { p.getReactModuleInfoProvider().getReactModuleInfos()[name]!!.isTurboModule }
      }
    }
    assertTrue(modules["WelrezoCall"] is WelrezoCallModule)
    assertTrue(modules["WelrezoSecureStore"] is WelrezoSecureStoreModule)
    assertTrue(modules["WelrezoContacts"] is WelrezoContactsModule)
    assertNull(modules["Other"])
  }
}
