package com.welrezo.phone.push

import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.welrezo.phone.WelrezoCallModule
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
                .putExtras(Arguments.toBundle(WelrezoCallModule.pushMap(call))!!)
            ctx.startService(intent)
            HeadlessJsTaskService.acquireWakeLockNow(ctx)
        }
    }
}
