/*
 * Exercises WelrezoCallModule's JavaScript-facing methods against Robolectric shadows. It covers
 * outgoing calls, call state changes, the handover and live stream of call events, audio routes
 * with the proximity wake lock, voicemail playback, permissions and settings screens, DTMF tones,
 * and the pending alert link. Each test starts from resetCalls and a fresh Js. Most promise calls
 * go through settled, which idles the main looper after the call so that results posted there
 * arrive before the assertion. HeaderRecordingMediaPlayer is a MediaPlayer shadow that remembers
 * the headers passed to setDataSource.
 */
package com.welrezo.phone

import android.Manifest
import android.app.Notification.EXTRA_TEXT
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.os.ParcelUuid
import android.os.PowerManager
import android.provider.Settings
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.welrezo.phone.call.CallForegroundService
import com.welrezo.phone.call.CallNotifications
import com.welrezo.phone.call.CallRegistry
import com.welrezo.stubs.AppRunner
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

@RunWith(AppRunner::class)
class ModuleTest {
  private lateinit var js: Js
  /**
   * A getter, so tests that replace js with one bound to an activity also switch the module.
   */
  private val call get() = js.module

  @Before
  fun setUp() {
    resetCalls()
    js = Js()
  }

  /**
   * Creates the promise, makes the call, then idles, so main-thread settlements land before the
   * value is read.
   */
  private fun settled(block: (Settled) -> Unit) = Settled().also(block).also { idle() }

  /**
   * A random UUID gives each endpoint its own identifier.
   */
  private fun endpoint(name: String, type: Int) = CallEndpoint(name, type, ParcelUuid(UUID.randomUUID()))

  @Test
  fun `an outgoing call is placed through Telecom, and a refused one fails`() {
    // Draining first makes later call events reach the listener as they happen.
    call.takePendingCallEvents(Settled())
    assertEquals(true, settled { call.startOutgoingCall("o-1", "+12125550100", "Ann", it) }.value)
    assertEquals(Connection.STATE_DIALING, CallRegistry.get("o-1")!!.state)
    telecom.setIsOutgoingCallPermitted(false)
    // When Telecom does not permit the call, the promise resolves false and does not reject, and a
    // failed event is emitted.
    assertEquals(false, settled { call.startOutgoingCall("o-2", "+12125550101", "Bo", it) }.value)
    assertEquals(listOf("started", "failed"), js.callTypes())
  }

  @Test
  fun `JavaScript makes the call active, muted, held and ends it`() {
    ring("c-1")
    val c = CallRegistry.get("c-1")!!
    call.setCallActive("c-1")
    assertEquals(Connection.STATE_ACTIVE, c.state)
    // Making the call active starts the foreground service. The test builds that service from the
    // started intent to read its notification.
    val started = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get()
    assertEquals("Ongoing call", shadowOf(service).lastForegroundNotification.text(EXTRA_TEXT))
    call.setCallMuted("c-1", true)
    assertEquals("Ongoing call · muted", posted(CallNotifications.CH_ONGOING).text(EXTRA_TEXT))
    call.setCallHeld("c-1", true)
    assertEquals(Connection.STATE_HOLDING, c.state)
    call.setCallHeld("c-1", false)
    assertEquals(Connection.STATE_ACTIVE, c.state)
    // Ending the call removes it from the registry, clears every notification and stops the
    // foreground service.
    call.endCall("c-1", "remote")
    assertEquals(DisconnectCause.REMOTE, c.disconnectCause.code)
    assertNull(CallRegistry.get("c-1"))
    assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun `the end reason picks the disconnect cause`() {
    // Each call id equals its reason, so every round rings a new call and checks which disconnect
    // cause that reason picks.
    for ((reason, cause) in listOf("rejected" to DisconnectCause.REJECTED, "busy" to DisconnectCause.BUSY,
        "missed" to DisconnectCause.MISSED, "hangup" to DisconnectCause.LOCAL)) {
      ring(reason)
      val c = CallRegistry.get(reason)!!
      call.endCall(reason, reason)
      assertEquals(cause, c.disconnectCause.code)
    }
  }

  @Test
  fun `call events wait for JavaScript, are handed over once, then arrive as they happen`() {
    // Nothing has been taken in this test yet, so the ring's show event waits in the queue.
    ring("e-1")
    val events = settled { call.takePendingCallEvents(it) }.value as ReadableArray
    assertEquals("show", events.getMap(0)!!.getString("type"))
    // The pending push call carries a callId that starts with "push-".
    assertEquals("push-", (settled { call.takePendingPushCalls(it) }.value as ReadableArray).getMap(0)!!.getString("callId")!!.take(5))
    // The first take emptied the queue, so a second one returns nothing.
    assertEquals(0, (settled { call.takePendingCallEvents(it) }.value as ReadableArray).size())
    val c = CallRegistry.get("e-1")!!
    // Connection callbacks are called directly. Each one yields one event, and abort shows up as
    // end.
    c.onHold(); c.onUnhold(); c.onPlayDtmfTone('7'); c.onMuteStateChanged(true)
    c.onCallEndpointChanged(endpoint("Speaker", CallEndpoint.TYPE_SPEAKER)); c.onAnswer(); c.onAbort()
    ring("e-2")
    CallRegistry.get("e-2")!!.onReject()
    assertEquals(listOf("hold", "unhold", "dtmf", "mute", "audio", "answer", "end", "show", "reject"), js.callTypes())
    // Once attached, a push call also arrives live as onPushCall, carrying the call id.
    assertTrue(js.events.any { it[0] == "onPushCall" && (it[1] as ReadableMap).getString("id") == "e-2" })
    // invalidate detaches the module, so the next ring's push waits in the registry instead.
    call.invalidate()
    ring("e-3")
    assertTrue(CallRegistry.handoverState().startsWith("attached=false pendingPush=1"))
  }

  @Test
  fun `the audio route follows JavaScript, with its state and the proximity lock`() {
    // The proximity wake-lock level is marked supported before the call starts.
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    ring("a-1")
    val c = CallRegistry.get("a-1")!!
    // Three endpoints are offered: earpiece, speaker and Bluetooth, in that order.
    c.onAvailableCallEndpointsChanged(listOf(endpoint("Earpiece", CallEndpoint.TYPE_EARPIECE),
        endpoint("Speaker", CallEndpoint.TYPE_SPEAKER), endpoint("Car", CallEndpoint.TYPE_BLUETOOTH)))
    call.setCallActive("a-1")
    // Active on the earpiece, the call holds the proximity wake lock.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    call.takePendingCallEvents(Settled())
    call.setAudioRoute("speaker")
    // Telecom confirms the change on the router's own thread.
    repeat(100) { if (js.callEvents("audio").size < 2) Thread.sleep(20) }
    // Both audio events report speaker.
    assertEquals(listOf("speaker", "speaker"), js.callEvents("audio").map { (it[1] as ReadableMap).getString("value") })
    // Leaving the earpiece releases the proximity lock.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    val state = settled { call.getAudioState(it) }.value as ReadableMap
    assertEquals("speaker", state.getString("route"))
    // Routes are named by endpoint type, in the order Telecom offered them, and bluetooth carries
    // the Bluetooth endpoint's name.
    assertEquals(listOf("earpiece", "speaker", "bluetooth"), state.getArray("routes")!!.toArrayList())
    assertEquals("Car", state.getString("bluetooth"))
  }

  @Implements(MediaPlayer::class)
  class HeaderRecordingMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
      lastHeaders = headers
      super.setDataSource(context, uri, headers)
    }

    /**
     * Held in the companion, so the test can read the headers without reaching the shadow instance
     * that recorded them.
     */
    companion object { var lastHeaders: Map<String, String>? = null }
  }

  /**
   * Installs the header-recording shadow for this test only.
   */
  @Config(shadows = [HeaderRecordingMediaPlayer::class])
  @Test
  fun `a voicemail plays with the bearer token, pauses, seeks and ends`() {
    val url = "https://example.invalid/voicemail/v1.mp3"
    // Registers this URL's media as 10 000 ms long with no preparation delay, so the shadow can
    // prepare it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(10_000, 0))
    // Stopped before it was prepared: the promise still settles.
    val stopped = Settled().also { call.playAudio("tok", url, "audio/mpeg", it) }
    // Stopping before preparation resolves the pending play with false.
    call.stopAudio()
    assertEquals(false, stopped.value)
    // After the idle in settled, preparation completes and the play resolves true.
    assertEquals(true, settled { call.playAudio("tok", url, "audio/mpeg", it) }.value)
    // The token is sent as an Authorization Bearer header.
    assertEquals("Bearer tok", HeaderRecordingMediaPlayer.lastHeaders!!["Authorization"])
    call.pauseAudio()
    call.seekAudio(4_000.0)
    call.setAudioRate(1.5)
    idle()
    // The seek was made while paused, so the position stays exactly 4 000 ms.
    assertEquals(4_000.0, settled { call.getAudioPosition(it) }.value)
    call.resumeAudio()
    // From 4 s of a 10 s clip, at most 6 s of media remain, so idling 7 s reaches completion, and
    // onPlaybackDone "ended" is the last event.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
    assertEquals(listOf("onPlaybackDone", "ended"), js.events.last())
  }

  @Test
  fun `permissions are read and asked for through the activity, and system screens open`() {
    // The activity is built first so that Js can bind the module's context to it.
    val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    js = Js(screen.get())
    assertEquals(false, settled { call.getMicrophonePermission(it) }.value)
    val asked = Settled().also { call.requestMicrophonePermission(it) }
    // The request goes through the activity, and the shadow keeps its code and permissions.
    val request = shadowOf(screen.get()).lastRequestedPermission
    assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The grant is reported through the activity's result callback, followed by a pause and
    // resume, before the promise is checked.
    screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    screen.pause().resume()
    assertEquals(true, asked.value)
    assertEquals(true, settled { call.getMicrophonePermission(it) }.value)
    // The alert permission request asks for POST_NOTIFICATIONS.
    Settled().also { call.requestAlertPermission(it) }
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions.single())
    shadowOf(notifications).setNotificationsEnabled(false)
    assertEquals(false, settled { call.areNotificationsEnabled(it) }.value)
    // Only the type of the result is asserted.
    assertTrue(settled { call.canUseFullScreenIntent(it) }.value is Boolean)

    call.openNotificationSettings(); call.openFullScreenIntentSettings(); call.openBatterySettings()
    assertEquals(true, settled { call.openEmergencyDialer("911", it) }.value)
    // nextStartedActivity returns the newest intent first and null when none are left, so the
    // sequence is reversed into launch order. The permission request intents are then dropped.
    val opened = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        .filter { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
    assertEquals(listOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Intent.ACTION_DIAL), opened.map { it.action })
    assertEquals("tel:911", opened.last().dataString)
  }

  @Test
  fun `DTMF digits play their tone and anything else plays nothing`() {
    call.playDtmfTone("5")
    // "x" is not a DTMF digit, so it plays no tone.
    call.playDtmfTone("x")
    assertEquals(listOf(ToneGenerator.TONE_DTMF_5), ShadowToneGenerator.getPlayedTones().map { it.type() })
  }

  @Test
  fun `the alert link that opened the app is handed over once, with the alert token and app identity`() {
    // The deep link that launches the activity is what becomes the pending alert link.
    val link = Intent(Intent.ACTION_VIEW, Uri.parse("welrezo://chat/ops?message=m1"))
    js = Js(Robolectric.buildActivity(MainActivity::class.java, link).setup().get())
    assertEquals("welrezo://chat/ops?message=m1", settled { call.takePendingAlertLink(it) }.value)
    // The link is handed over once, and later takes return null.
    assertNull(settled { call.takePendingAlertLink(it) }.value)
    // The token settles off the main thread, so await polls for it.
    assertTrue((await(Settled().also { call.getAlertToken(it) }).value as String).isNotEmpty())
    assertEquals("com.welrezo.phone", call.getAppId())
    assertEquals("push-project-placeholder", call.getPushProject())
  }
}
