/*
 * Handles incoming-call pushes. It validates the call id, caller number and name, and drops pushes
 * older than their short TTL. It then registers the call in CallRegistry before reporting it to
 * the phone account, and optionally starts the wake task.
 */
package com.welrezo.phone.push

import android.content.Context
import android.util.Log
import com.welrezo.phone.call.CallRegistry
import com.welrezo.phone.call.CallRoute
import com.welrezo.phone.call.PhoneAccounts
import com.welrezo.phone.call.PushCallData

/**
 * Incoming-call pushes: validates the payload, registers the call and
 * reports it to the phone account.
 */
object PushHandler {
    private const val TAG = "WelrezoPush"
    /**
     * Allows 1 to 256 printable ASCII characters, with no spaces.
     */
    private val callIdRe = Regex("^[\\x21-\\x7e]{1,256}$")
    private val numberRe = Regex("^[A-Za-z0-9.+_-]{0,32}$")

    /**
     * [wake] starts the foreground-service wake task for the call.
     */
    fun handle(
        ctx: Context,
        data: Map<String, String>,
        sentAt: Long,
        wake: Boolean = true,
    ): Boolean {
        if (data["type"] != "incoming_call") return false
        val callId = data["call_id"] ?: return false
        if (!callIdRe.matches(callId)) return false
        // A caller that does not match numberRe becomes empty rather than rejecting the push.
        val caller = data["caller"].orEmpty().let { if (numberRe.matches(it)) it else "" }
        val name = data["caller_name"].orEmpty().take(64).filter { it.code >= 0x20 }
        // Call pushes default to 30 s and are clamped to between 5 and 60 s, so a ring is never
        // shown long after it was sent.
        val ttlMs = (data["ttl_ms"]?.toLongOrNull() ?: 30_000L).coerceIn(5_000, 60_000)
        val sent = if (sentAt > 0) sentAt else data["sent_at"]?.toLongOrNull() ?: 0L
        if (sent > 0 && System.currentTimeMillis() - sent > ttlMs + 5_000) {
            Log.i(TAG, "stale call push dropped")
            return false
        }

        val call = PushCallData(
            callId = connectionId(callId),
            id = callId,
            caller = caller,
            callerName = name,
            extension = data["extension"].orEmpty(),
            domain = data["domain"].orEmpty(),
            pushId = data["push_id"].orEmpty(),
            sentAt = sent,
        )
        val context = CallRoute.contextText(
            data["line"].orEmpty(),
            data["line_name"].orEmpty(),
            data["route"].orEmpty(),
        )
        CallRegistry.pushCall(ctx, call)
        PhoneAccounts.reportIncoming(ctx, call.id, caller, name, context)
        if (wake) WelrezoWakeTaskService.start(ctx, call)
        return true
    }

    /**
     * The id is the unsigned hex of the hash. "abc" gives "push-17862", and a hash of -1 gives
     * "push-ffffffff".
     */
    fun connectionId(callId: String): String =
        "push-${Integer.toHexString(callId.hashCode())}"
}
