/*
 * Handles decline and hang-up broadcasts that carry a call id; intents without the id are ignored.
 */
package com.welrezo.phone.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telecom.DisconnectCause

class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    val callId = intent.getStringExtra(PhoneAccounts.EXTRA_ID) ?: return
    when (intent.action) {
      CallNotifications.ACTION_DECLINE -> {
        val call = CallRegistry.get(callId)
        // Declining without a live connection only emits a reject event; the incoming notification
        // is cancelled either way.
        if (call != null) call.onReject() else CallRegistry.emit("reject", callId)
        CallNotifications.cancelIncoming(ctx, callId)
      }
      CallNotifications.ACTION_HANGUP -> {
        // The end event is emitted even when no connection is found to finish.
        CallRegistry.emit("end", callId)
        CallRegistry.get(callId)?.finish(DisconnectCause.LOCAL)
      }
    }
  }
}
