/*
 * Telecom calls this service after PhoneAccounts asks it to add an incoming call or place an
 * outgoing one. Each create callback reads the call id back from the request extras and looks up
 * the CallInfo stored before the request. It then builds a WelrezoConnection and adds it to
 * CallRegistry. Failure callbacks drop that stored info and emit "failed" with "telecom".
 */
package com.welrezo.phone.call

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle

/** ConnectionService behind the self-managed PhoneAccount registered in [PhoneAccounts]. */
class WelrezoConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?, request: ConnectionRequest?,
    ): Connection {
        // Without an id the request cannot be matched to a call, so an ERROR connection is
        // returned.
        val id = PhoneAccounts.idFrom(request?.extras)
            ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        val info = CallRegistry.info[id]
            ?: CallInfo(request?.address?.schemeSpecificPart ?: "", "")
        return WelrezoConnection(applicationContext, id, true, info.number, info.name, info.line).apply {
            setRinging()
            CallRegistry.add(this)
        }
    }

    override fun onCreateIncomingConnectionFailed(
        account: PhoneAccountHandle?, request: ConnectionRequest?,
    ) {
        // With no id there is no stored info to drop.
        val id = PhoneAccounts.idFrom(request?.extras) ?: return
        CallRegistry.info.remove(id)
        CallRegistry.emit("failed", id, "telecom")
    }

    override fun onCreateOutgoingConnection(
        account: PhoneAccountHandle?, request: ConnectionRequest?,
    ): Connection {
        val id = PhoneAccounts.idFrom(request?.extras)
            ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        val info = CallRegistry.info[id]
            ?: CallInfo(request?.address?.schemeSpecificPart ?: "", "")
        // Outgoing calls pass no line, so the connection's default is used.
        return WelrezoConnection(applicationContext, id, false, info.number, info.name).apply {
            setDialing()
            CallRegistry.add(this)
            // "started" is emitted only for outgoing calls, after the connection is in the
            // registry.
            CallRegistry.emit("started", id)
        }
    }

    override fun onCreateOutgoingConnectionFailed(
        account: PhoneAccountHandle?, request: ConnectionRequest?,
    ) {
        val id = PhoneAccounts.idFrom(request?.extras) ?: return
        CallRegistry.info.remove(id)
        CallRegistry.emit("failed", id, "telecom")
    }
}
