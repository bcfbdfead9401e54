/*
 * Builds the secure-store and contacts modules from WelrezoPackage under Robolectric, with the
 * KeystoreStandIn and ContactsStandIn providers behind them, and checks them only through their
 * promises. Each promise is a fresh Settled whose value or error is read as soon as the call
 * returns.
 */
package com.welrezo.phone

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableArray
import com.welrezo.phone.specs.NativeWelrezoContactsSpec
import com.welrezo.phone.specs.NativeWelrezoSecureStoreSpec
import com.welrezo.stubs.AppRunner
import com.welrezo.stubs.ContactsStandIn
import com.welrezo.stubs.KeystoreStandIn
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class StoreTest {
  private val context = BridgeReactContext(app)

  /**
   * The value is read right after the block runs, so only a result the module settles before its
   * call returns is seen.
   */
  private fun value(block: (Settled) -> Unit) = Settled().also(block).value

  @Test
  fun `secure store values persist encrypted under a Keystore key, and a missing one is null`() {
    KeystoreStandIn.install()
    val store = WelrezoPackage().getModule("WelrezoSecureStore", context) as NativeWelrezoSecureStoreSpec
    store.setItem("session", "s3cr3t-token", Settled())
    // single() fails unless setItem left exactly one entry in that preferences file, and that
    // entry must be a String.
    val kept = app.getSharedPreferences("welrezo_secure_store", Context.MODE_PRIVATE).all.values.single() as String
    assertFalse(kept.contains("s3cr3t"))
    assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("welrezo_secure_store"))
    // A second module instance must read the token back from preferences and the Keystore alias,
    // not from the first instance.
    val again = WelrezoPackage().getModule("WelrezoSecureStore", context) as NativeWelrezoSecureStoreSpec
    assertEquals("s3cr3t-token", value { again.getItem("session", it) })
    assertNull(value { again.getItem("missing", it) })
    again.removeItem("session", Settled())
    assertNull(value { again.getItem("session", it) })
  }

  @Test
  fun `contacts search finds names and numbers, at most the limit, and nothing for no match`() {
    val provider = ContactsStandIn.install()
    for ((name, number) in listOf("Ann Lee" to "+12125550100", "Annie Bo" to "+12125550101", "Cy Dee" to "+13135550123")) {
      provider.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, name); put(Phone.NUMBER, number) })
    }
    val contacts = WelrezoPackage().getModule("WelrezoContacts", context) as NativeWelrezoContactsSpec
    // Before READ_CONTACTS is granted, the search must reject rather than resolve.
    assertTrue(Settled().also { contacts.search("ann", 5.0, it) }.error != null)
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    // Both Ann Lee and Annie Bo contain "ann", but a limit of 1.0 lets only Ann Lee through.
    val found = value { contacts.search("ann", 1.0, it) } as ReadableArray
    assertEquals(1, found.size())
    assertEquals(mapOf("name" to "Ann Lee", "number" to "+12125550100"), found.getMap(0)!!.toHashMap())
    // 313 occurs only in Cy Dee's +13135550123, so this shows the search also matches on number.
    assertEquals("Cy Dee", (value { contacts.search("313", 5.0, it) } as ReadableArray).getMap(0)!!.getString("name"))
    assertEquals(0, (value { contacts.search("zed", 5.0, it) } as ReadableArray).size())
  }
}
