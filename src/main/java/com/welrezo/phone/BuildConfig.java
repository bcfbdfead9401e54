package com.welrezo.phone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welrezo.phone";
  public static final String BUILD_TYPE = "release";
  public static final String PUSH_PROJECT = "push-project-placeholder";
  public static final boolean E2E = false;
  public static final int VERSION_CODE = 439;
  public static final String VERSION_NAME = "0.3.11";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = true;
}
