package com.welrezo.phone.call

/**
 * The routing slice of an incoming-call data push.
 */
data class PushCallData(
    val id: String,
    val callId: String,
    val caller: String,
    val callerName: String,
    val extension: String,
    val domain: String,
    val pushId: String,
    val sentAt: Long,
)
