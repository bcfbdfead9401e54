package com.welrezo.phone.store

import android.Manifest
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.welrezo.phone.specs.NativeWelrezoContactsSpec

/** Searches the device's contacts by name or number. */
class WelrezoContactsModule(reactContext: ReactApplicationContext) :
    NativeWelrezoContactsSpec(reactContext) {

  /** A blank query or a limit under one finds nothing; without READ_CONTACTS it rejects. */
  override fun search(query: String, limit: Double, promise: Promise) {
    val q = query.trim()
    val max = limit.toInt()
    val out = Arguments.createArray()
    if (q.isEmpty() || max < 1) return promise.resolve(out)
    val ctx = reactApplicationContext
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      return promise.reject("E_CONTACTS_PERMISSION", "READ_CONTACTS is not granted")
    }
    try {
      ctx.contentResolver.query(
          Phone.CONTENT_URI,
          arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER),
          "${Phone.DISPLAY_NAME} LIKE ? OR ${Phone.NUMBER} LIKE ?",
          arrayOf("%$q%", "%$q%"),
          "${Phone.DISPLAY_NAME} ASC",
      )?.use { c ->
        while (out.size() < max && c.moveToNext()) {
          out.pushMap(Arguments.createMap().apply {
            putString("name", c.getString(0).orEmpty())
            putString("number", c.getString(1).orEmpty())
          })
        }
      }
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("E_CONTACTS", e.message, e)
    }
  }
}
