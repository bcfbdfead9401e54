package com.welrezo.stubs;

import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Stand-in for the device's Telecom service beyond Robolectric's own: it answers whether a call
 * may ring or be placed as an idle device does (unless told otherwise), and asks a ringing
 * self-managed call to show its incoming-call UI, as Telecom does.
 */
@Implements(TelecomManager.class)
public class ShadowTelecomStandIn extends ShadowTelecomManager {
  private boolean incomingPermitted = true;
  private boolean outgoingPermitted = true;

  public void setIsIncomingCallPermitted(boolean permitted) {
    incomingPermitted = permitted;
  }

  @Override
  public void setIsOutgoingCallPermitted(boolean permitted) {
    outgoingPermitted = permitted;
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

  @Implementation
  @Override
  protected boolean isOutgoingCallPermitted(PhoneAccountHandle handle) {
    return handle != null && outgoingPermitted;
  }
}
