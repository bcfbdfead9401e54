/*
 * Feeds pushes of each type to WelrezoMessagingService through push() and checks what they
 * produce. Incoming calls are registered with Telecom, get their notification and start the wake
 * task service. An unclaimed call expires after 45 s, and stale or malformed pushes are refused.
 * Chat, SMS and voicemail pushes get their notification text and deep links, and the push token is
 * handled. Each push is handled, then the main looper is idled, so registry state and posted
 * notifications can be asserted at once. setUp clears the process-wide call registry before each
 * test.
 */
package com.welrezo.phone

import android.app.Notification.EXTRA_SUB_TEXT
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.content.Intent
import android.os.Looper
import android.telecom.Connection
import com.welrezo.phone.call.CallNotifications
import com.welrezo.phone.call.CallRegistry
import com.welrezo.phone.push.ChatPushHandler
import com.welrezo.phone.push.InboxPushHandler
import com.welrezo.phone.push.WelrezoMessagingService
import com.welrezo.phone.push.WelrezoWakeTaskService
import com.welrezo.stubs.ShadowHeadlessJsTaskService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.welrezo.stubs.AppRunner
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class PushTest {
  @Before fun setUp() = resetCalls()

  @Test
  fun `an incoming-call push rings through Telecom, notifies and wakes JavaScript`() {
    push("type" to "incoming_call", "call_id" to "c-1", "caller" to "+12125550100", "caller_name" to "Scam? Joe",
        "line" to "+12125550199", "line_name" to "Sales", "route" to "fwd/200/Ann/")
    assertEquals(Connection.STATE_RINGING, CallRegistry.get("c-1")!!.state)
    val n = posted(CallNotifications.CH_INCOMING)
    // A caller name starting "Scam?" is shown as "Scam likely" ahead of the rest of the name.
    assertEquals("Scam likely · Joe", n.text(EXTRA_TITLE))
    // The sub text joins line_name with the forwarding details carried in route.
    assertEquals("to Sales · Forwarded from Ann · 200", n.text(EXTRA_SUB_TEXT))
    assertEquals(listOf("Decline", "Answer"), n.actions.map { it.title.toString() })
    val fullScreen = shadowOf(n.fullScreenIntent).savedIntent
    // The full-screen intent's nonce verifies against its own call id.
    assertTrue(CallNotifications.verifyNonce("c-1", fullScreen.getStringExtra(CallNotifications.EXTRA_NONCE)))

    val js = Js()
    // A Js that attaches after the push drains what waited: the show event and the push call.
    js.module.takePendingCallEvents(Settled())
    js.module.takePendingPushCalls(Settled())
    // The push started WelrezoWakeTaskService, and running its start command starts the headless
    // task.
    val wake = shadowOf(app).nextStartedService
    Robolectric.buildService(WelrezoWakeTaskService::class.java, wake).create().startCommand(0, 1)
    // The headless task shadow records each started task, and the last one carries the call id.
    val task = ShadowHeadlessJsTaskService.started.last()
    assertEquals(WelrezoWakeTaskService.TASK, task.taskKey)
    assertEquals("c-1", task.data!!.getString("id"))
  }

  @Test
  fun `a caller without a name shows the formatted number, and with nothing the unknown caller`() {
    // Lowercase "spam?" with no other name shows "Spam likely" with the ten-digit number
    // formatted.
    push("type" to "incoming_call", "call_id" to "c-2", "caller" to "2125550100", "caller_name" to "spam?")
    assertEquals("Spam likely · (212) 555-0100", posted(CallNotifications.CH_INCOMING).text(EXTRA_TITLE))
    // c-2 is finished first, so posted() finds only c-3's incoming notification.
    CallRegistry.get("c-2")!!.finish(2)
    // A push with neither caller nor caller_name shows "Unknown caller".
    push("type" to "incoming_call", "call_id" to "c-3")
    assertEquals("Unknown caller", posted(CallNotifications.CH_INCOMING).text(EXTRA_TITLE))
  }

  @Test
  fun `a call push nobody claims expires after 45 seconds`() {
    ring("c-4")
    // 45 s of idling fires the expiry, which removes the call and its incoming notification.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
    assertNull(CallRegistry.get("c-4"))
    assertTrue(shadowOf(notifications).allNotifications.none { it.channelId == CallNotifications.CH_INCOMING })
  }

  @Test
  fun `stale, malformed and out-of-window call pushes do nothing`() {
    val now = System.currentTimeMillis()
    // An id containing a space is refused.
    push("type" to "incoming_call", "call_id" to "bad id")
    // A TTL under 5 s counts as 5 s, one over 60 s as 60 s, each with 5 s of grace.
    push("type" to "incoming_call", "call_id" to "s-1", "ttl_ms" to "1000", sentAt = now - 9_000)
    // For s-1, 1000 ms becomes 5 s plus 5 s of grace, so 9 s old is accepted. For s-2, 600 000 ms
    // is capped at 60 s plus grace, which is 65 s, so 66 s old is refused. s-3 has no ttl_ms and
    // is already out of its window at 36 s.
    push("type" to "incoming_call", "call_id" to "s-2", "ttl_ms" to "600000", sentAt = now - 66_000)
    push("type" to "incoming_call", "call_id" to "s-3", sentAt = now - 36_000)
    assertNull(CallRegistry.get("bad id"))
    assertNotNull(CallRegistry.get("s-1"))
    assertNull(CallRegistry.get("s-2"))
    assertNull(CallRegistry.get("s-3"))
    // Only s-1 got through: one waiting push, one waiting event and no listener attached.
    assertEquals("attached=false pendingPush=1 pendingEvents=1", CallRegistry.handoverState())
  }

  @Test
  fun `a chat push notifies on the chat channel and opens the channel's messages`() {
    // The sender name is trimmed of its spaces and newline, and the preview loses its control
    // character.
    push("type" to "chat_message", "channel_id" to "general", "message_id" to "m1", "sender_name" to " Ann\n", "preview" to "Hi\u0007 there")
    val n = posted(ChatPushHandler.CH_CHAT)
    assertEquals("Ann", n.text(EXTRA_TITLE))
    assertEquals("Hi there", n.text(EXTRA_TEXT))
    // A plain chat message opens the channel's messages, not a single message.
    assertEquals("welrezo://messages/general", n.opens().dataString)
  }

  @Test
  fun `chat rules - a mention links to its message, redaction hides sender and preview, stale is dropped`() {
    push("type" to "chat_message", "channel_id" to "ops", "message_id" to "m2", "thread_root_id" to "t1", "kind" to "mention",
        "redacted" to "1", "sender_name" to "Ann", "preview" to "secret")
    val n = posted(ChatPushHandler.CH_CHAT)
    assertEquals("New message", n.text(EXTRA_TITLE))
    assertEquals("Mentioned you", n.text(EXTRA_TEXT))
    // A mention links to its message, plus the thread when thread_root_id is given.
    assertEquals("welrezo://chat/ops?message=m2&thread=t1", n.opens().dataString)
    push("type" to "chat_message", "channel_id" to "old", "ttl_ms" to "10", sentAt = System.currentTimeMillis() - 70_000)
    push("type" to "chat_message", "channel_id" to "bad/id")
    // The stale push and the one whose channel id holds a slash post nothing, so only the mention
    // remains.
    assertEquals(1, shadowOf(notifications).allNotifications.size)
  }

  @Test
  fun `an SMS push notifies on the SMS channel and opens the conversation`() {
    push("type" to "sms_message", "conversation_id" to "conv1", "sender_name" to "Bob", "preview" to "See you")
    val n = posted(InboxPushHandler.CH_SMS)
    assertEquals("Bob", n.text(EXTRA_TITLE))
    assertEquals("See you", n.text(EXTRA_TEXT))
    assertEquals("welrezo://messages/conv1", n.opens().dataString)
    // A redacted SMS shows a generic title and text in place of the sender and preview.
    push("type" to "sms_message", "conversation_id" to "conv2", "redacted" to "1", "preview" to "hidden")
    val generic = shadowOf(notifications).allNotifications.first { it.text(EXTRA_TITLE) == "Text message" }
    assertEquals("New message", generic.text(EXTRA_TEXT))
  }

  @Test
  fun `a voicemail push shows its duration and opens the voicemail, else the plain text`() {
    push("type" to "voicemail", "voicemail_id" to "v1", "caller_name" to "Cy", "duration_s" to "125")
    val n = posted(InboxPushHandler.CH_VOICEMAIL)
    // 125 s is shown as 2:05.
    assertEquals("New voicemail · 2:05", n.text(EXTRA_TEXT))
    assertEquals("welrezo://voicemail", n.opens().dataString)
    assertEquals("v1", n.opens().getStringExtra(InboxPushHandler.EXTRA_VOICEMAIL_ID))
    // A duration of 86 401 s leaves the text without a duration.
    push("type" to "voicemail", "voicemail_id" to "v2", "duration_s" to "86401")
    assertTrue(shadowOf(notifications).allNotifications.any { it.text(EXTRA_TEXT) == "New voicemail" })
  }

  @Test
  fun `the push token resolves once per install and a new one reaches JavaScript`() {
    val js = Js()
    // The token settles off the main thread, so both requests wait through await.
    val first = await(Settled().also { js.module.getPushToken(it) })
    val second = await(Settled().also { js.module.getPushToken(it) })
    // first.error is the assertion message, so a rejection shows its code.
    assertTrue(first.error, (first.value as String).isNotEmpty())
    assertEquals(first.value, second.value)
    // A NEW_TOKEN intent hands the new token to the service, which emits it to JavaScript as
    // onPushToken.
    Robolectric.buildService(WelrezoMessagingService::class.java).create().get()
        .handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-2"))
    assertEquals(listOf("onPushToken", "t-2"), js.events.last())
  }
}
