package com.welrezo.phone.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    val callId = intent.getStringExtra("com.welrezo.phone.CALL_ID") ?: return
    when (intent.action) {
      "com.welrezo.phone.action.DECLINE" -> {
        val call = CallRegistry.get(callId)
        // Without a registered connection, the decline still reaches JS as a "reject" event.
        if (call != null) call.onReject() else CallRegistry.emit("reject", callId)
        // The incoming notification is cancelled whether or not a connection exists.
        CallNotifications.cancelIncoming(ctx, callId)
      }
      "com.welrezo.phone.action.HANGUP" -> {
        // Emitted before finishing, and sent even when no connection is registered.
        CallRegistry.emit("end", callId)
        CallRegistry.get(callId)?.finish(android.telecom.DisconnectCause.LOCAL)
      }
    }
  }
}
