package com.welrezo.stubs;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the JavaScript engine that runs a headless task: records each task it is given. */
@Implements(HeadlessJsTaskService.class)
public class ShadowHeadlessJsTaskService {
  public static final List<HeadlessJsTaskConfig> started = new CopyOnWriteArrayList<>();

  @Implementation
  protected void startTask(HeadlessJsTaskConfig config) {
    started.add(config);
  }
}
