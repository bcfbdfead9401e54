package com.welrezo.phone.call

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import com.welrezo.phone.R

/**
 * Registration of the self-managed PhoneAccount the app's calls ride on.
 * All ids/keys live here.
 */
object PhoneAccounts {
    /**
     * Together with the service component this id forms the account handle, so changing it
     * registers a separate account.
     */
    private const val ACCOUNT_ID = "welrezo"
    private const val TAG = "WelrezoCall"

    const val EXTRA_ID = "com.welrezo.phone.CALL_ID"
    const val EXTRA_NUMBER = "com.welrezo.phone.CALL_NUMBER"
    const val EXTRA_NAME = "com.welrezo.phone.CALL_NAME"

    fun handle(ctx: Context): PhoneAccountHandle =
        PhoneAccountHandle(ComponentName(ctx, WelrezoConnectionService::class.java), ACCOUNT_ID)

    private fun telecom(ctx: Context): TelecomManager? =
        ctx.getSystemService(TelecomManager::class.java)

    /** Register (idempotent) the self-managed PhoneAccount. False if registration failed. */
    fun register(ctx: Context): Boolean = try {
        val account = PhoneAccount.builder(handle(ctx), ctx.getString(R.string.app_name))
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
            .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
            .build()
        // No TelecomManager gives false. Registering again with the same handle replaces the
        // earlier account, so calling this before every call is fine.
        telecom(ctx)?.let { it.registerPhoneAccount(account); true } ?: false
    } catch (e: Exception) {
        Log.w(TAG, "registerPhoneAccount failed", e)
        false
    }

    /** A call address as Telecom expects it: tel: for numbers, sip: for "user@domain". */
    fun addressFor(number: String): Uri =
        if (number.contains('@')) Uri.fromParts(PhoneAccount.SCHEME_SIP, number, null)
        else Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null)

    /**
     * The ConnectionService reads back only EXTRA_ID (via idFrom). The number and name are carried
     * only alongside it.
     */
    private fun callExtras(id: String, number: String, name: String) = Bundle().apply {
        putString(EXTRA_ID, id)
        putString(EXTRA_NAME, name)
        putString(EXTRA_NUMBER, number)
    }

    /** Hand an incoming call to the system UI. False = the system refused it. */
    fun reportIncoming(ctx: Context, id: String, number: String, name: String, line: String = ""): Boolean {
        // Dedupe: a call that is already known is reported once.
        if (CallRegistry.get(id) != null || CallRegistry.info.containsKey(id)) return true
        // The result is ignored here. A failed registration shows up as the telecom check below
        // returning false or as an exception caught below.
        register(ctx)
        val tm = telecom(ctx)
        if (tm == null) { CallRegistry.emit("failed", id, "telecom"); return false }
        return try {
            // This check runs before info is stored, so a refused "busy" call leaves no
            // CallRegistry entry to clean up.
            if (!tm.isIncomingCallPermitted(handle(ctx))) { CallRegistry.emit("failed", id, "busy"); return false }
            // This must be stored before addNewIncomingCall, because onCreateIncomingConnection
            // looks up number, name and line by id.
            CallRegistry.info[id] = CallInfo(number, name, CallerId.cleanLine(line))
            tm.addNewIncomingCall(
                handle(ctx),
                Bundle().apply {
                    // Address as a tel: (numbers) / sip: (SIP users) URI.
                    putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, addressFor(number))
                    // These are nested under EXTRA_INCOMING_CALL_EXTRAS, which is one of the
                    // places idFrom searches.
                    putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callExtras(id, number, name))
                },
            )
            true
        } catch (e: Exception) {
            // Telecom refused the call: drop our state and report the failure.
            Log.w(TAG, "addNewIncomingCall refused", e)
            CallRegistry.info.remove(id)
            CallRegistry.emit("failed", id, "telecom")
            false
        }
    }

    /** Place an outgoing call through Telecom. False if the system refused it. */
    fun placeOutgoing(ctx: Context, id: String, number: String, name: String): Boolean {
        // Same dedupe as for incoming calls: an id already tracked returns true without placing a
        // second call.
        if (CallRegistry.get(id) != null || CallRegistry.info.containsKey(id)) return true
        register(ctx)
        val tm = telecom(ctx)
        if (tm == null) { CallRegistry.emit("failed", id, "telecom"); return false }
        return try {
            if (!tm.isOutgoingCallPermitted(handle(ctx))) { CallRegistry.emit("failed", id, "busy"); return false }
            CallRegistry.info[id] = CallInfo(number, name)
            tm.placeCall(
                addressFor(number),
                Bundle().apply {
                    // This routes the call to this app's account and so to
                    // WelrezoConnectionService.
                    putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx))
                    putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras(id, number, name))
                },
            )
            true
        } catch (e: Exception) {
            Log.w(TAG, "placeCall refused", e)
            CallRegistry.info.remove(id)
            CallRegistry.emit("failed", id, "telecom")
            false
        }
    }

    /** The call id carried through the request extras. */
    fun idFrom(extras: Bundle?): String? =
        extras?.getString(EXTRA_ID)
            ?: extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS)?.getString(EXTRA_ID)
            ?: extras?.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)?.getString(EXTRA_ID)
}
