package com.welrezo.phone.push

import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.welrezo.phone.call.PushCallData

/** Wakes the JavaScript side for a call push, with the call's fields, while the app is not up. */
class WelrezoWakeTaskService : HeadlessJsTaskService() {

    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        val extras = intent?.extras ?: return null
        return HeadlessJsTaskConfig(TASK, Arguments.fromBundle(extras), TIMEOUT_MS, true)
    }

    companion object {
        const val TASK = "WelrezoCallWake"
        private const val TIMEOUT_MS = 30_000L

        fun start(ctx: Context, call: PushCallData) {
            val intent = Intent(ctx, WelrezoWakeTaskService::class.java)
                .putExtra("id", call.id)
                .putExtra("callId", call.callId)
                .putExtra("caller", call.caller)
                .putExtra("callerName", call.callerName)
                .putExtra("extension", call.extension)
                .putExtra("domain", call.domain)
                .putExtra("pushId", call.pushId)
                .putExtra("sentAt", call.sentAt.toDouble())
            ctx.startService(intent)
            HeadlessJsTaskService.acquireWakeLockNow(ctx)
        }
    }
}
