/*
 * Picks and reports the audio route of the call that current() chooses from CallRegistry, and
 * holds a proximity wake lock while an active call plays through the earpiece. On API 34 and up it
 * uses the connection's CallEndpoint list and asynchronous endpoint requests, recording the
 * confirmed route in lastRoute. Older versions use the deprecated CallAudioState route bits. Route
 * names are plain strings shared by both paths.
 */
package com.welrezo.phone.call

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.OutcomeReceiver
import android.os.PowerManager
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.util.Log
import java.util.concurrent.Executors

object AudioRouter {
  private const val TAG = "WelrezoAudio"

  // API-34 endpoint requests are async; one worker is plenty for route changes.
  private val executor = Executors.newSingleThreadExecutor()

  // Mapping between platform route constants and route names.
  fun routeName(route: Int): String =
      when (route) {
        // Any other constant, including combined bits, falls back to earpiece.
        CallAudioState.ROUTE_EARPIECE -> "earpiece"
        CallAudioState.ROUTE_SPEAKER -> "speaker"
        CallAudioState.ROUTE_BLUETOOTH -> "bluetooth"
        CallAudioState.ROUTE_WIRED_HEADSET -> "wired"
        else -> "earpiece"
      }

  private fun routeConst(name: String): Int =
      when (name) {
        "speaker" -> CallAudioState.ROUTE_SPEAKER
        "bluetooth" -> CallAudioState.ROUTE_BLUETOOTH
        "wired" -> CallAudioState.ROUTE_WIRED_HEADSET
        else -> CallAudioState.ROUTE_EARPIECE
      }

  fun endpointName(type: Int): String =
      when (type) {
        CallEndpoint.TYPE_SPEAKER -> "speaker"
        CallEndpoint.TYPE_BLUETOOTH -> "bluetooth"
        CallEndpoint.TYPE_WIRED_HEADSET -> "wired"
        // Streaming has no case in endpointType, so requesting it would look for the earpiece
        // endpoint.
        CallEndpoint.TYPE_STREAMING -> "streaming"
        else -> "earpiece"
      }

  private fun endpointType(name: String): Int =
      when (name) {
        "speaker" -> CallEndpoint.TYPE_SPEAKER
        "bluetooth" -> CallEndpoint.TYPE_BLUETOOTH
        "wired" -> CallEndpoint.TYPE_WIRED_HEADSET
        else -> CallEndpoint.TYPE_EARPIECE
      }

  /** The call that owns the audio system: the active one, else any. */
  fun current(): WelrezoConnection? =
      CallRegistry.active().firstOrNull { it.state == Connection.STATE_ACTIVE }
          ?: CallRegistry.active().firstOrNull()

  fun setRoute(ctx: Context, name: String) {
    // With no registered call, the request is dropped and no event is emitted.
    val c = current() ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // If the connection offers no endpoint of the requested type, the request stops here without
      // an event.
      val target =
          c.endpoints.firstOrNull { it.endpointType == endpointType(name) } ?: return
      c.requestCallEndpointChange(
          target,
          executor,
          object : OutcomeReceiver<Void, CallEndpointException> {
            override fun onResult(result: Void?) {
              // lastRoute changes only after the platform confirms; for example, asking for
              // speaker from earpiece sets speaker and emits an audio event with it.
              c.lastRoute = name
              onRouteChanged(ctx, c)
              CallRegistry.emit("audio", c.callId, c.lastRoute)
            }

            override fun onError(error: CallEndpointException) {
              // lastRoute still holds the previous route, so that route is what gets emitted.
              Log.w(TAG, "endpoint change to $name failed: ${error.code}")
              // Re-emit the actual route so the UI can revert.
              CallRegistry.emit("audio", c.callId, c.lastRoute)
            }
          },
      )
    } else {
      // Below API 34 the route is set directly; lastRoute is not updated and nothing is emitted
      // here.
      @Suppress("DEPRECATION")
      c.setAudioRoute(routeConst(name))
    }
  }

  /** Current audio snapshot: (route, available routes, bluetooth label). */
  fun state(): Triple<String, List<String>, String> {
    val c = current()
    if (c == null) return Triple("earpiece", listOf("earpiece", "speaker"), "")

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // Several endpoints of one type, such as two Bluetooth devices, collapse into one name.
      val routes = c.endpoints.map { endpointName(it.endpointType) }.distinct()
      val bt =
          c.endpoints
              .firstOrNull { it.endpointType == CallEndpoint.TYPE_BLUETOOTH }
              ?.endpointName?.toString() ?: ""
      return Triple(c.lastRoute, routes.ifEmpty { listOf("earpiece", "speaker") }, bt)
    }

    // Pre-U fallback: the connection's own CallAudioState.
    @Suppress("DEPRECATION")
    val audioState = c.callAudioState ?: return Triple(c.lastRoute, listOf("earpiece", "speaker"), "")
    // Each route bit set in supportedRouteMask becomes a name in fixed order; earpiece and speaker
    // bits give earpiece, then speaker.
    val routes =
        listOf(
                CallAudioState.ROUTE_EARPIECE,
                CallAudioState.ROUTE_SPEAKER,
                CallAudioState.ROUTE_BLUETOOTH,
                CallAudioState.ROUTE_WIRED_HEADSET,
            )
            .filter { (audioState.supportedRouteMask and it) != 0 }
            .map { routeName(it) }
    @Suppress("DEPRECATION")
    val bt =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          // The active Bluetooth device is read only on API 28 and up; older versions report an
          // empty name.
          audioState.activeBluetoothDevice?.let { safeName(it) } ?: ""
        } else {
          ""
        }
    return Triple(routeName(audioState.route), routes, bt)
  }

  // Reading the device name may be denied without the Bluetooth permission.
  private fun safeName(d: BluetoothDevice): String =
      try {
        d.name ?: ""
      } catch (e: SecurityException) {
        ""
      }

  /** Route-change side effects: proximity lock for earpiece, nothing else. */
  fun onRouteChanged(ctx: Context, c: WelrezoConnection) {
    // The sensor lock is needed only for an active call on earpiece; any other route or call state
    // releases it.
    if (c.lastRoute == "earpiece" && c.state == Connection.STATE_ACTIVE) {
      acquireProximity(ctx)
    } else {
      releaseProximity()
    }
  }

  private var proximity: PowerManager.WakeLock? = null

  @Synchronized
  private fun acquireProximity(ctx: Context) {
    if (proximity?.isHeld == true) return
    val pm = ctx.getSystemService(PowerManager::class.java) ?: return
    // Devices without proximity wake lock support get no lock.
    if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
    proximity =
        pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "welrezo:proximity")
            .apply {
              // Not reference counted, so one release frees it.
              setReferenceCounted(false)
              // 4 × 60 × 60 × 1000 ms is four hours, after which the lock lapses on its own.
              acquire(4 * 60 * 60 * 1000L) // safety cap
            }
  }

  @Synchronized
  fun releaseProximity() {
    // Waits for the proximity sensor to clear before turning the screen back on.
    proximity?.takeIf { it.isHeld }?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
    // Cleared even if the lock had already lapsed, so the next acquire creates a fresh one.
    proximity = null
  }
}
