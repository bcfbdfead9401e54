package com.welrezo.phone.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.welrezo.phone.R

/** Keeps the process in the foreground during a call, showing the ongoing-call notification. */
class CallForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = CallNotifications.ongoing(this)
        // Started as a foreground service, it must enter the foreground even when it stops at once.
        val shown = n ?: NotificationCompat.Builder(this, CallNotifications.CH_ONGOING).setSmallIcon(R.drawable.ic_stat_call).build()
        ServiceCompat.startForeground(this, CallNotifications.ONGOING_ID, shown, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        // The call ended before the service came up.
        if (n == null) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, CallForegroundService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, CallForegroundService::class.java))
        }
    }
}
