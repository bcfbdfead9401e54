package com.welrezo.phone.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import java.util.concurrent.ConcurrentHashMap

/**
 * In-process call bookkeeping + event bus.
 *
 * - connections: callId → live WelrezoConnection.
 * - events/push: delivered to the current [Listener] if one is attached, else
 *   queued (up to MAX_PENDING each) until a listener takes them.
 * - A push queued without a listener must be claimed within PUSH_BIND_WINDOW_MS;
 *   otherwise it is expired and its call is finished.
 */
object CallRegistry {

    interface Listener {
        fun onCallEvent(e: CallEventData)
        fun onPushCall(p: PushCallData)
    }

    /**
     * Only ever mutated by add/remove, so its emptiness is what "idle" means for the foreground
     * service and the onIdle callback.
     */
    private val connections = ConcurrentHashMap<String, WelrezoConnection>()

    /** callId → call-info snapshot; cleared together with the connection. */
    val info = ConcurrentHashMap<String, CallInfo>()

    /**
     * Read and written only under lock, so emit, pushCall, detach and the take calls all see one
     * consistent listener.
     */
    private var listener: Listener? = null

    /** Drops the listener on detach, but only if it is still the registered one. */
    fun detach(l: Listener) {
        synchronized(lock) {
            if (listener === l) listener = null
        }
    }

    /** Fired (main thread) after the last connection is removed. */
    @Volatile var onIdle: (() -> Unit)? = null

    private val pendingEvents = mutableListOf<CallEventData>()
    private val pendingPush = mutableListOf<PushCallData>()
    private val lock = Any() // listener + queue read-modify-write atomicity
    private val main = Handler(Looper.getMainLooper())
    private const val MAX_PENDING = 64

    /** How long an unclaimed push keeps a call alive before it is expired. */
    const val PUSH_BIND_WINDOW_MS = 45_000L

    // region connections

    fun add(c: WelrezoConnection) { connections[c.callId] = c }
    fun get(id: String): WelrezoConnection? = connections[id]

    fun remove(ctx: Context, id: String) {
        connections.remove(id)
        info.remove(id)
        // Stopping the service and releasing proximity happen only when the last call goes, never
        // while another is still live.
        if (connections.isEmpty()) {
            CallForegroundService.stop(ctx)
            AudioRouter.releaseProximity()
            main.post { if (connections.isEmpty()) onIdle?.invoke() } // re-check: a call may have arrived meanwhile
        }
    }

    fun active(): Collection<WelrezoConnection> = connections.values
    fun hasCalls(): Boolean = connections.isNotEmpty()

    // endregion

    // region event bus

    fun emit(type: String, id: String, value: String = "") {
        val e = CallEventData(type, id, value)
        val l: Listener?
        synchronized(lock) {
            l = listener
            // With no listener and MAX_PENDING events already queued, the event is dropped and
            // never delivered.
            if (l == null && pendingEvents.size < MAX_PENDING) pendingEvents.add(e)
        }
        // Called outside the lock so that a listener calling back into the registry cannot
        // deadlock.
        l?.onCallEvent(e)
    }

    fun pushCall(ctx: Context, p: PushCallData) {
        val l: Listener?
        synchronized(lock) {
            l = listener
            if (l == null) {
                // A newer push for the same id replaces the queued one and is never added twice.
                pendingPush.removeAll { it.id == p.id } // keep only the latest push per call id
                if (pendingPush.size < MAX_PENDING) pendingPush.add(p)
            }
        }
        if (l != null) {
            l.onPushCall(p)
            return
        }
        // No listener: expire the push unless something claims it in time.
        val appCtx = ctx.applicationContext
        // Every queued push posts its own timer, and the first timer to fire for an id removes
        // whatever push for that id is queued. Only the application context is held for the 45 s
        // delay.
        main.postDelayed({ expireUnclaimed(appCtx, p.id) }, PUSH_BIND_WINDOW_MS)
    }

    /** A push nobody claimed within the bind window: drop it and end the call. */
    private fun expireUnclaimed(ctx: Context, id: String) {
        val removed = synchronized(lock) {
            val before = pendingPush.size
            pendingPush.removeAll { it.id == id }
            (pendingPush.size != before).also { if (it) pendingEvents.removeAll { e -> e.id == id } }
        }
        if (!removed) return // already taken by a listener
        val c = get(id)
        // A live connection is ended through its own finish path. Without one, the incoming
        // notification and any info entry are cleared directly.
        if (c != null) c.finish(DisconnectCause.MISSED)
        else {
            CallNotifications.cancelIncoming(ctx, id)
            remove(ctx, id)
        }
    }

    /** "attached=<bool> pendingPush=<n> pendingEvents=<n>" */
    fun handoverState(): String = synchronized(lock) {
        "attached=${listener != null} pendingPush=${pendingPush.size} pendingEvents=${pendingEvents.size}"
    }

    /** Registers [l] as the listener and atomically takes the queued events. */
    fun takePendingEvents(l: Listener): List<CallEventData> = synchronized(lock) {
        // Taking the queue and registering happen under one lock, so no event can slip into the
        // queue after the snapshot while the listener is still unset.
        listener = l
        val snapshot = pendingEvents.toList()
        pendingEvents.clear()
        snapshot
    }

    fun takePendingPush(l: Listener): List<PushCallData> = synchronized(lock) {
        listener = l
        val snapshot = pendingPush.toList()
        pendingPush.clear()
        snapshot
    }

    // endregion
}
