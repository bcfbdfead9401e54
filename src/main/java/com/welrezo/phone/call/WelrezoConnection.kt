/*
 * Represents one live call to Telecom. It sets itself up as a self-managed VoIP connection and
 * turns each Telecom callback into a CallRegistry.emit event tagged with callId. Those callbacks
 * cover answer, reject, disconnect, hold, DTMF, audio route and mute. The route is kept in
 * lastRoute, read from CallAudioState below API 34 and from CallEndpoint from 34 on. Reject,
 * disconnect and abort all end in finish.
 */
package com.welrezo.phone.call

import android.content.Context
import android.os.Build
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telecom.VideoProfile

/**
 * A Telecom Connection: the system's view of one live call.
 */
class WelrezoConnection(
    private val ctx: Context,
    val callId: String,
    val incoming: Boolean,
    val number: String,
    val name: String,
    val line: String = "",
) : Connection() {
    @Volatile var muted = false; private set
    /**
     * Last mute value reported by Telecom, kept apart from muted so that a repeated system report
     * is ignored even after setAppMuted changed muted.
     */
    private var systemMuted = false
    /** Last audio route name. */
    @Volatile var lastRoute: String = "earpiece"
    /** Available call endpoints. */
    @Volatile var endpoints: List<CallEndpoint> = emptyList()

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        setAudioModeIsVoip(true)
        // With hold and mute offered, the system UI can send onHold, onUnhold and mute changes
        // back to this connection.
        connectionCapabilities = CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE
        setAddress(PhoneAccounts.addressFor(number), TelecomManager.PRESENTATION_ALLOWED)
        if (name.isNotEmpty()) setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED)
    }

    override fun onShowIncomingCallUi() {
        CallNotifications.showIncoming(ctx, callId, number, name, line)
        CallRegistry.emit("show", callId)
    }

    /**
     * The no-argument answer delegates so that both answer paths behave alike; the video state is
     * ignored.
     */
    override fun onAnswer() = onAnswer(VideoProfile.STATE_AUDIO_ONLY)

    override fun onAnswer(videoState: Int) {
        // Answering only clears the incoming notification and emits "answer"; nothing here marks
        // the connection active.
        CallNotifications.cancelIncoming(ctx, callId)
        CallRegistry.emit("answer", callId)
    }

    override fun onReject() {
        CallRegistry.emit("reject", callId)
        finish(DisconnectCause.REJECTED)
    }

    override fun onDisconnect() {
        CallRegistry.emit("end", callId)
        // Disconnect and abort emit the same "end" event and differ only in the cause passed to
        // finish: LOCAL here, CANCELED for abort.
        finish(DisconnectCause.LOCAL)
    }

    override fun onAbort() {
        CallRegistry.emit("end", callId)
        finish(DisconnectCause.CANCELED)
    }

    override fun onHold() { CallRegistry.emit("hold", callId) }
    override fun onUnhold() { CallRegistry.emit("unhold", callId) }

    /** Keypad digit during the call. */
    override fun onPlayDtmfTone(c: Char) { CallRegistry.emit("dtmf", callId, c.toString()) }

    /** Telecom's request to silence the ringer. */
    override fun onSilence() { CallNotifications.silence(ctx, callId) }

    // Pre-API-34 devices notify via CallAudioState (replaced in 34 by onCallEndpointChanged).
    @Suppress("DEPRECATION")
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        // On API 34+ the route comes from onCallEndpointChanged and mute from onMuteStateChanged,
        // so this older callback is skipped there to avoid duplicate events.
        if (state != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            lastRoute = AudioRouter.routeName(state.route)
            AudioRouter.onRouteChanged(ctx, this)
            CallRegistry.emit("audio", callId, lastRoute)
            noteMuted(state.isMuted)
        }
    }

    // API 34+ route changes.
    override fun onCallEndpointChanged(endpoint: CallEndpoint) {
        lastRoute = AudioRouter.endpointName(endpoint.endpointType)
        AudioRouter.onRouteChanged(ctx, this)
        CallRegistry.emit("audio", callId, lastRoute)
    }

    override fun onAvailableCallEndpointsChanged(available: List<CallEndpoint>) {
        // The route name is unchanged here; the "audio" event is sent again so that listeners see
        // the new endpoint list.
        endpoints = available
        // Emit the current route with the fresh endpoint list.
        CallRegistry.emit("audio", callId, lastRoute)
    }

    override fun onMuteStateChanged(isMuted: Boolean) = noteMuted(isMuted)

    private fun noteMuted(now: Boolean) {
        if (systemMuted == now) return
        systemMuted = now
        // For example, if the app has muted the call and Telecom then reports true, systemMuted
        // becomes true but nothing is emitted.
        if (muted != now) { // only emit on actual user-visible change
            muted = now
            CallNotifications.updateOngoing(ctx)
            CallRegistry.emit("mute", callId, if (now) "1" else "0")
        }
    }

    /** Mute state set by the app itself. */
    fun setAppMuted(now: Boolean) {
        // Unlike noteMuted, an app-set mute refreshes the notification but emits no "mute" event
        // and leaves systemMuted alone.
        if (muted == now) return
        muted = now
        CallNotifications.updateOngoing(ctx)
    }

    fun finish(code: Int) {
        CallNotifications.cancelIncoming(ctx, callId)
        // The state check keeps a repeated finish from disconnecting twice; destroy and the
        // registry removal still run on every call.
        if (state != STATE_DISCONNECTED) setDisconnected(DisconnectCause(code))
        destroy()
        CallRegistry.remove(ctx, callId)
        CallNotifications.updateOngoing(ctx)
    }
}
