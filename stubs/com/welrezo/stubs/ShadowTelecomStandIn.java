package com.welrezo.stubs;

import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Stand-in for the device's Telecom service beyond Robolectric's own: it answers whether an
 * incoming call may ring as an idle device does (unless told that the device is busy), and asks
 * a ringing self-managed call to show its incoming-call UI, as Telecom does.
 */
@Implements(TelecomManager.class)
public class ShadowTelecomStandIn extends ShadowTelecomManager {
  private boolean incomingPermitted = true;

  public void setIsIncomingCallPermitted(boolean permitted) {
    incomingPermitted = permitted;
  }

  @Override
  public Connection allowIncomingCall(IncomingCallRecord call) {
    Connection connection = super.allowIncomingCall(call);
    if (connection != null && connection.getState() == Connection.STATE_RINGING) {
      connection.onShowIncomingCallUi();
    }
    return connection;
  }

  @Implementation
  protected boolean isIncomingCallPermitted(PhoneAccountHandle handle) {
    return handle != null && incomingPermitted;
  }
}
