/*
 * Turns a chat-message push into a notification that opens the app on that chat. handle validates
 * the ids, drops stale pushes, builds the title and text from cleaned fields, makes sure the
 * channel exists, and then posts one notification per chat channel. The URI and id helpers are
 * public, so other code can build the same links and ids.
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

/**
 * Chat message notifications and their deep links.
 */
object ChatPushHandler {
    const val EXTRA_CHANNEL_ID = "channel_id"
    const val EXTRA_MESSAGE_ID = "message_id"
    const val EXTRA_THREAD_ROOT_ID = "thread_root_id"

    const val CH_CHAT = "welrezo_chat_v1"

    private const val TAG = "WelrezoChatPush"
    private const val DEFAULT_TTL_MS = 60 * 60 * 1000L
    private val idRe = Regex("^[0-9A-Za-z_-]{1,64}$")

    fun handle(ctx: Context, data: Map<String, String>, sentAt: Long): Boolean {
        if (data["type"] != "chat_message") return false
        // The channel id must be 1–64 letters, digits, underscores or hyphens, or the push is
        // rejected. The id goes into both the URI path and the notification id.
        val channelId = data["channel_id"]?.takeIf(idRe::matches) ?: return false
        // A missing or unparsable ttl_ms means one hour. The value is clamped to between one
        // minute and four hours, so "10" becomes 60,000.
        val ttlMs = (data["ttl_ms"]?.toLongOrNull() ?: DEFAULT_TTL_MS).coerceIn(60_000, 4 * 60 * 60 * 1000)
        // A positive sentAt wins, then the payload's sent_at, and 0 skips the staleness check.
        val sent = if (sentAt > 0) sentAt else data["sent_at"]?.toLongOrNull() ?: 0L
        // With the default TTL, a push is dropped once more than 3,605,000 ms have passed since it
        // was sent.
        if (sent > 0 && System.currentTimeMillis() - sent > ttlMs + 5_000) {
            Log.i(TAG, "stale chat push dropped")
            return false
        }

        val mention = data["kind"] == "mention"
        val messageId = data["message_id"]?.takeIf(idRe::matches)
        // A thread root is kept only alongside a valid message id.
        val threadRootId = data["thread_root_id"]?.takeIf { messageId != null && idRe.matches(it) }
        val redacted = data["redacted"] == "1"
        val title = clean(data["sender_name"], 64).takeIf { !redacted && it.isNotEmpty() }
            ?: ctx.getString(R.string.new_message)
        val preview = clean(data["preview"], 160)
        val text = when {
            redacted || preview.isEmpty() -> ctx.getString(
                if (mention) R.string.mentioned_you else R.string.new_message_waiting,
            )
            else -> preview
        }

        ensureChannel(ctx)
        val tap = Intent(ctx, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            action = Intent.ACTION_VIEW
            // Only mentions link to the message itself. Other messages open the channel's message
            // list.
            this.data = if (mention) chatUri(channelId, messageId, threadRootId) else messagesUri(channelId)
            putExtra(EXTRA_CHANNEL_ID, channelId)
            messageId?.let { putExtra(EXTRA_MESSAGE_ID, it) }
            threadRootId?.let { putExtra(EXTRA_THREAD_ROOT_ID, it) }
        }
        // The request code is the channel's hash, and FLAG_UPDATE_CURRENT replaces the extras, so
        // a newer push for the same channel refreshes the existing PendingIntent.
        val pending = PendingIntent.getActivity(
            ctx, channelId.hashCode(), tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(ctx, CH_CHAT)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // A refused post is logged, and the push still counts as handled.
        try {
            NotificationManagerCompat.from(ctx).notify(notificationId(channelId), n)
        } catch (e: SecurityException) {
            Log.w(TAG, "notification refused: ${e.message}")
        }
        return true
    }

    fun messagesUri(channelId: String) = Uri.parse("welrezo://messages/$channelId")

    fun chatUri(channelId: String, messageId: String?, threadRootId: String? = null) = Uri.parse(
        when {
            messageId == null -> "welrezo://chat/$channelId"
            threadRootId != null -> "welrezo://chat/$channelId?message=$messageId&thread=$threadRootId"
            else -> "welrezo://chat/$channelId?message=$messageId"
        },
    )

    /**
     * Keeps the low 16 bits of the hash under a chat base. For example, "abc" hashes to 0x17862,
     * which gives 0x7E1F7862.
     */
    fun notificationId(channelId: String): Int =
        0x7E1F0000 + (channelId.hashCode() and 0xFFFF)

    /**
     * Truncates to max first, then drops control characters and trims. So " Hi\n there " becomes
     * "Hi there", and the result can be shorter than max.
     */
    private fun clean(value: String?, max: Int): String = buildString {
        for (c in (value ?: "").take(max)) {
            if (c.code >= 0x20) append(c)
        }
    }.trim()

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creates the channel only once. After that the early return leaves the existing channel
        // untouched.
        if (nm.getNotificationChannel(CH_CHAT) != null) return
        NotificationChannel(CH_CHAT, ctx.getString(R.string.channel_chat), NotificationManager.IMPORTANCE_DEFAULT).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }.also(nm::createNotificationChannel)
    }
}
