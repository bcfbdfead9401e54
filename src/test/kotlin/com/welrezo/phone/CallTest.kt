/*
 * Drives incoming calls from a push to the user's choice. ring() posts the incoming notification,
 * and its PendingIntents are unwrapped into the intents they carry. Those intents are then given
 * to MainActivity, or sent, as the system would. Checks follow on lock-screen flags, keyguard
 * dismissal, registry state and the call events the Js listener received, in order. setUp clears
 * the process-wide registry and drains pending events once, so that callTypes afterwards lists
 * only events from the test itself.
 */
package com.welrezo.phone

import android.app.KeyguardManager
import android.telecom.Connection
import android.telecom.DisconnectCause
import com.welrezo.phone.call.CallNotifications
import com.welrezo.phone.call.CallRegistry
import com.welrezo.phone.call.PhoneAccounts
import com.welrezo.stubs.AppRunner
import com.welrezo.stubs.ShadowKeyguardStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(AppRunner::class)
class CallTest {
  private lateinit var js: Js

  @Before
  fun setUp() {
    resetCalls()
    js = Js()
    // Draining here hands the queue to JavaScript, so later events reach the Js listener as they
    // happen.
    js.module.takePendingCallEvents(Settled())
  }

  /**
   * Tests may ring more than one call, so the notification is chosen by the call id that its
   * content intent carries.
   */
  private fun ringing(id: String) = ring(id).let {
    shadowOf(notifications).allNotifications.single { it.opens().getStringExtra(PhoneAccounts.EXTRA_ID) == id }
  }

  @Test
  fun `the ringing call's intents show over the lock screen, and answer answers the call`() {
    val n = ringing("a-1")
    // The full-screen intent is launched directly, as the system does when it shows the
    // notification full screen.
    val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup()
    assertTrue(shadowOf(screen.get()).showWhenLocked && shadowOf(screen.get()).turnScreenOn)
    // actions[1] is Answer, the second of Decline and Answer, and it is delivered to the running
    // activity as a new intent.
    screen.newIntent(shadowOf(n.actions[1].actionIntent).savedIntent)
    // The keyguard shadow counts dismiss requests, so answering must ask exactly once.
    assertEquals(1, Shadow.extract<ShadowKeyguardStandIn>(app.getSystemService(KeyguardManager::class.java)).dismissRequests)
    assertEquals(listOf("show", "answer"), js.callTypes())
    // Once the call is answered, no notification is left posted.
    assertTrue(shadowOf(notifications).allNotifications.isEmpty())
  }

  @Test
  fun `a wrong, another call's or missing nonce changes nothing`() {
    // other holds n-1's full-screen intent and its nonce. mine is n-2's Answer intent, which the
    // loop below reuses.
    val other = shadowOf(ringing("n-1").fullScreenIntent).savedIntent
    val mine = shadowOf(ringing("n-2").actions[1].actionIntent).savedIntent
    // A nonce is bound to its call id, so n-1's nonce fails for n-2.
    assertFalse(CallNotifications.verifyNonce("n-2", other.getStringExtra(CallNotifications.EXTRA_NONCE)))
    for (nonce in listOf("forged", other.getStringExtra(CallNotifications.EXTRA_NONCE), null)) {
      // putExtra changes mine in place, so each pass sends the same intent with only its nonce
      // replaced: forged, n-1's, then null.
      val screen = Robolectric.buildActivity(MainActivity::class.java, mine.putExtra(CallNotifications.EXTRA_NONCE, nonce)).setup()
      assertFalse(shadowOf(screen.get()).showWhenLocked)
    }
    // Only the two rings produced events: none of the three rejected intents added an answer.
    assertEquals(listOf("show", "show"), js.callTypes())
  }

  @Test
  fun `open shows over the lock screen only while a call exists, and the last call's end drops it`() {
    // The Answer intent with its action switched to ACTION_OPEN keeps the call id and a valid
    // nonce.
    val open = shadowOf(ringing("o-1").actions[1].actionIntent).savedIntent.setAction(CallNotifications.ACTION_OPEN)
    val screen = Robolectric.buildActivity(MainActivity::class.java, open).setup()
    assertTrue(shadowOf(screen.get()).showWhenLocked)
    // The keyguard is locked before the call ends, so the end can be checked against a locked
    // device.
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    CallRegistry.get("o-1")!!.finish(DisconnectCause.LOCAL)
    idle()
    // With the last call gone, the activity stops showing over the lock screen and its task is
    // moved to the back.
    assertFalse(shadowOf(screen.get()).showWhenLocked)
    assertTrue(shadowOf(screen.get()).isTaskMovedToBack)
    // The same open intent, delivered again with no call left, does not bring the lock-screen flag
    // back.
    screen.newIntent(open)
    assertFalse(shadowOf(screen.get()).showWhenLocked)
  }

  @Test
  fun `decline rejects the ringing call and hang up ends the ongoing one`() {
    // actions[0] is Decline. Sending it runs its receiver only once the looper is idled.
    ringing("d-1").actions[0].actionIntent.send()
    idle()
    assertNull(CallRegistry.get("d-1"))
    assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    ring("h-1")
    val call = CallRegistry.get("h-1")!!
    // An active call moves to the ongoing channel, whose notification carries a single action,
    // which ends the call.
    js.module.setCallActive("h-1")
    posted(CallNotifications.CH_ONGOING).actions.single().actionIntent.send()
    idle()
    assertEquals(Connection.STATE_DISCONNECTED, call.state)
    assertEquals(DisconnectCause.LOCAL, call.disconnectCause.code)
    // Each ring adds a show, then decline adds reject and hang-up adds end, in that order.
    assertEquals(listOf("show", "reject", "show", "end"), js.callTypes())
  }
}
