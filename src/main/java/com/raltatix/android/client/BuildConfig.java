package com.raltatix.android.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raltatix.android.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 300000;
  public static final String VERSION_NAME = "3.0.0";
  public static final String SOLO_LINK_IP = com.raltatix.solo.android.util.NetworkUtils.host("10.1.1.10");
  public static final boolean SITL_DEBUG = false;
  public static final boolean WRITE_LOG_FILE = false;
  public static final int LOG_FILE_LEVEL = 3;
}
