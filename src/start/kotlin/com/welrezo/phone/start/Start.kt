package com.welrezo.phone.start

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import androidx.activity.ComponentActivity
import com.welrezo.phone.call.CallEventData
import com.welrezo.phone.call.CallRegistry
import com.welrezo.phone.call.PhoneAccounts
import com.welrezo.phone.call.PushCallData
import com.welrezo.phone.push.WelrezoMessagingService
import com.welrezo.stubs.ContactsStandIn
import com.welrezo.stubs.KeystoreStandIn
import com.welrezo.stubs.ShadowHeadlessJsTaskService
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.welrezo.stubs.AppRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/**
 * The app's start on this machine: Robolectric plays Android and boots the app from its manifest
 * (the Application, then the launcher activity through its launcher intent), and prints what came
 * of it. Given a push as key=value arguments, it hands it to the messaging service as the push
 * service does and prints the notifications, call events and JavaScript tasks that follow.
 */
@RunWith(AppRunner::class)
class Start {

  @Test
  fun boot() {
    val app = RuntimeEnvironment.getApplication()
    KeystoreStandIn.install()
    ContactsStandIn.install()
    println("application: ${app.javaClass.name}")
    val nm = app.getSystemService(NotificationManager::class.java)!!
    nm.notificationChannels.forEach { println("channel: ${it.id} \"${it.name}\" importance ${it.importance}") }
    val telecom = app.getSystemService(TelecomManager::class.java)!!
    println("phone account: ${telecom.getPhoneAccount(PhoneAccounts.handle(app))?.label}")

    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(launch.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(type, launch).setup().get()
    println("activity: ${activity.javaClass.name} ${(activity as ComponentActivity).lifecycle.currentState}")

    val push = System.getProperty(PUSH).orEmpty().lines().filter { '=' in it }
    if (push.isEmpty()) return
    // The device lets Telecom take the app's calls.
    shadowOf(telecom).setCallRequestMode(CallRequestMode.ALLOW_ALL)
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
      .putExtra("google.sent_time", System.currentTimeMillis())
    push.forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
    Robolectric.buildService(WelrezoMessagingService::class.java).create().get().handleIntent(intent)
    shadowOf(Looper.getMainLooper()).idle()

    shadowOf(nm).allNotifications.forEach { n ->
      val extras = n.extras
      println(
        "notification: [${n.channelId}] \"${extras.getCharSequence(Notification.EXTRA_TITLE)}\" " +
          "\"${extras.getCharSequence(Notification.EXTRA_TEXT)}\"" +
          (extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.let { " sub \"$it\"" } ?: "") +
          (n.actions?.joinToString("") { " [${it.title}]" } ?: "") +
          (if (n.fullScreenIntent != null) " full-screen" else "") +
          (shadowOf(n.contentIntent).savedIntent.dataString?.let { " opens $it" } ?: ""),
      )
    }
    while (true) {
      val started = shadowOf(app).nextStartedService ?: break
      Robolectric.buildService(Class.forName(started.component!!.className).asSubclass(android.app.Service::class.java), started)
        .create().startCommand(0, 1)
    }
    ShadowHeadlessJsTaskService.started.forEach { println("js task: ${it.taskKey} ${it.data}") }
    val printer = object : CallRegistry.Listener {
      override fun onCallEvent(e: CallEventData) = println("call event: $e")
      override fun onPushCall(p: PushCallData) = println("push call: $p")
    }
    CallRegistry.takePendingEvents(printer).forEach(printer::onCallEvent)
    CallRegistry.takePendingPush(printer).forEach(printer::onPushCall)
  }

  companion object {
    private const val PUSH = "welrezo.push"

    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty(PUSH, args.joinToString("\n"))
      val result = JUnitCore().run(Start::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
