package com.welrezo.stubs;

import com.facebook.react.bridge.CxxCallbackImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the JavaScript side of a TurboModule's event emitter: keeps each call's arguments
 * as the JavaScript listener would receive them.
 */
@Implements(CxxCallbackImpl.class)
public class ShadowCxxCallbackImpl {
  public final List<List<Object>> received = Collections.synchronizedList(new ArrayList<>());

  @Implementation
  protected void invoke(Object... args) {
    received.add(Arrays.asList(args));
  }
}
