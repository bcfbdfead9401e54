package com.welrezo.stubs;

import android.os.Bundle;
import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services and Google's push service, which firebase-messaging asks for a
 * registration token: issues a fresh token for the installation id in the request. Firebase keeps
 * it, so an install has one token until it is deleted.
 */
@Implements(Rpc.class)
public class ShadowRpc {

  @Implementation
  protected Task<Bundle> send(Bundle request) {
    Bundle reply = new Bundle();
    reply.putString("registration_id", request.getString("appid") + ":" + UUID.randomUUID());
    return Tasks.forResult(reply);
  }
}
