package com.welrezo.stubs;

import android.os.OutcomeReceiver;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.Connection;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's Telecom audio routing: a connection's request for another call
 * endpoint is carried out at once, and the connection and the caller are told, as Telecom does.
 */
@Implements(Connection.class)
public class ShadowConnectionStandIn {
  @RealObject private Connection realConnection;

  @Implementation
  protected void requestCallEndpointChange(
      CallEndpoint endpoint, Executor executor, OutcomeReceiver<Void, CallEndpointException> callback) {
    realConnection.onCallEndpointChanged(endpoint);
    executor.execute(() -> callback.onResult(null));
  }
}
