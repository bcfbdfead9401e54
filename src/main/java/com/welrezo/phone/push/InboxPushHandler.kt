/*
 * Turns SMS and voicemail pushes into notifications that open the matching screen in the app.
 * handle picks a path by payload type, and each path checks its id and then staleness. The title
 * is the sender's cleaned name or a formatted number, and the body is a preview or a duration
 * line. Both paths share the channel setup and the notify helper, and each item gets a
 * notification id in its own range so that SMS, voicemail and chat ids never overlap.
 */
package com.welrezo.phone.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welrezo.phone.MainActivity
import com.welrezo.phone.R
import com.welrezo.phone.call.CallerId
import java.util.Locale

/**
 * SMS and voicemail notifications and their deep links.
 */
object InboxPushHandler {
    const val CH_SMS = "welrezo_sms_v1"
    const val CH_VOICEMAIL = "welrezo_voicemail_v1"

    const val EXTRA_CONVERSATION_ID = "conversation_id"
    const val EXTRA_VOICEMAIL_ID = "voicemail_id"

    private const val TAG = "WelrezoInboxPush"
    private const val DEFAULT_TTL_MS = 60 * 60 * 1000L
    private val idRe = Regex("^[0-9A-Za-z_-]{1,64}$")
    /**
     * Accepts an optional leading plus followed by 2 to 15 digits.
     */
    private val numberRe = Regex("^\\+?[0-9]{2,15}$")

    /**
     * Returns false for any other type, so the caller can try another handler.
     */
    fun handle(ctx: Context, data: Map<String, String>, sentAt: Long): Boolean = when (data["type"]) {
        "sms_message" -> handleSms(ctx, data, sentAt)
        "voicemail" -> handleVoicemail(ctx, data, sentAt)
        else -> false
    }

    private fun handleSms(ctx: Context, data: Map<String, String>, sentAt: Long): Boolean {
        val conversationId = data["conversation_id"]?.takeIf(idRe::matches) ?: return false
        // The id check runs before the staleness check, so a malformed id is rejected without
        // logging.
        if (stale(data, sentAt)) return false

        val who = who(data, "sender_name")
        val title = who.ifEmpty { ctx.getString(R.string.text_message) }
        val redacted = data["redacted"] == "1"
        // Redacted pushes hide the preview. An empty cleaned preview gets the same generic text.
        val text = when {
            redacted -> ctx.getString(R.string.new_message)
            else -> clean(data["preview"], 160).ifEmpty { ctx.getString(R.string.new_message) }
        }

        ensureChannel(ctx, CH_SMS, R.string.channel_sms)
        val intent = viewIntent(ctx, messagesUri(conversationId))
            .putExtra(EXTRA_CONVERSATION_ID, conversationId)
        // Notifications are keyed by conversation, so a new SMS replaces the earlier one for that
        // thread.
        notify(ctx, CH_SMS, R.drawable.ic_stat_chat, title, text, intent,
            smsNotificationId(conversationId))
        return true
    }

    private fun handleVoicemail(ctx: Context, data: Map<String, String>, sentAt: Long): Boolean {
        val voicemailId = data["voicemail_id"]?.takeIf(idRe::matches) ?: return false
        if (stale(data, sentAt)) return false

        val who = who(data, "caller_name")
        val title = who.ifEmpty { ctx.getString(R.string.voicemail) }
        // Durations outside 1 to 86,400 seconds, or that fail to parse, fall back to the plain
        // "new voicemail" text.
        val durationS = data["duration_s"]?.toLongOrNull()?.takeIf { it in 1..86400 }
        val text = if (durationS == null) {
            ctx.getString(R.string.new_voicemail)
        } else {
            ctx.getString(R.string.new_voicemail_duration, duration(durationS))
        }

        ensureChannel(ctx, CH_VOICEMAIL, R.string.channel_voicemail)
        // Every voicemail links to the same URI, so only the extra tells the activity which
        // voicemail was tapped.
        val intent = viewIntent(ctx, voicemailUri())
            .putExtra(EXTRA_VOICEMAIL_ID, voicemailId)
        notify(ctx, CH_VOICEMAIL, R.drawable.ic_stat_call, title, text, intent,
            voicemailNotificationId(voicemailId))
        return true
    }

    fun messagesUri(conversationId: String) = Uri.parse("welrezo://messages/$conversationId")

    fun voicemailUri() = Uri.parse("welrezo://voicemail")

    /**
     * Shows whole minutes without rolling into hours. 125 becomes "2:05" and 3725 becomes "62:05".
     */
    fun duration(seconds: Long): String =
        String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)

    /**
     * Each base differs in the 0x00F00000 digit, and the hash is masked to 16 bits. So SMS ids
     * fall in 0x7E2F0000–0x7E2FFFFF, which keeps them apart from voicemail and chat.
     */
    fun smsNotificationId(conversationId: String): Int =
        0x7E2F0000 + (conversationId.hashCode() and 0xFFFF)

    fun voicemailNotificationId(voicemailId: String): Int =
        0x7E3F0000 + (voicemailId.hashCode() and 0xFFFF)

    /**
     * Uses the same TTL rule as chat: the default is one hour, clamped to between one minute and
     * four hours, with a 5 s grace. A send time of 0 is never stale.
     */
    private fun stale(data: Map<String, String>, sentAt: Long): Boolean {
        val ttlMs = (data["ttl_ms"]?.toLongOrNull() ?: DEFAULT_TTL_MS).coerceIn(60_000, 4 * 60 * 60 * 1000)
        val sent = if (sentAt > 0) sentAt else data["sent_at"]?.toLongOrNull() ?: 0L
        if (sent > 0 && System.currentTimeMillis() - sent > ttlMs + 5_000) {
            Log.i(TAG, "stale ${data["type"]} push dropped")
            return true
        }
        return false
    }

    /** Prefer the pushed name; fall back to the raw number, formatted. */
    private fun who(data: Map<String, String>, nameKey: String): String {
        val name = clean(data[nameKey], 64)
        if (name.isNotEmpty()) return name
        // The number is used only when it matches numberRe after trimming. Otherwise the result is
        // empty and the caller falls back to a generic title.
        return data["from"]?.trim()?.takeIf(numberRe::matches)?.let(CallerId::formatNumber).orEmpty()
    }

    private fun viewIntent(ctx: Context, uri: Uri) = Intent(ctx, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        action = Intent.ACTION_VIEW
        data = uri
    }

    private fun notify(
        ctx: Context,
        channelId: String,
        icon: Int,
        title: String,
        text: String,
        intent: Intent,
        notificationId: Int,
    ) {
        // The request code is the notification id, so separate conversations or voicemails keep
        // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras for the same item.
        val pending = PendingIntent.getActivity(
            ctx, notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // A refused post is only logged, and handleSms and handleVoicemail still return true.
        try {
            NotificationManagerCompat.from(ctx).notify(notificationId, n)
        } catch (e: SecurityException) {
            Log.w(TAG, "notification refused: ${e.message}")
        }
    }

    /**
     * Truncates to max, then removes characters below space and trims.
     */
    private fun clean(value: String?, max: Int): String = buildString {
        for (c in (value ?: "").take(max)) {
            if (c.code >= 0x20) append(c)
        }
    }.trim()

    private fun ensureChannel(ctx: Context, id: String, name: Int) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel with this id is left unchanged.
        if (nm.getNotificationChannel(id) != null) return
        NotificationChannel(id, ctx.getString(name), NotificationManager.IMPORTANCE_DEFAULT).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }.also(nm::createNotificationChannel)
    }
}
