package com.welrezo.phone.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.welrezo.phone.WelrezoCallModule

/** Receives the app's pushes and hands each to the handler of its type. */
class WelrezoMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val sentAt = message.sentTime
        // Each handler returns false for a type that isn't its own.
        PushHandler.handle(this, data, sentAt) ||
            ChatPushHandler.handle(this, data, sentAt) ||
            InboxPushHandler.handle(this, data, sentAt)
    }

    override fun onNewToken(token: String) {
        WelrezoCallModule.live?.pushToken(token)
    }
}
