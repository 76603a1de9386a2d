package com.evvirio.nimrecord;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evvirio.nimrecord";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0-dev";
  public static final String CI_BUILD_NUMBER = "Local";
  public static final boolean UPSTREAM_UPDATES = false;
  public static final String SCRCPY_SERVER_SHA256 = "84924bd564a1eb6089c872c7521f968058977f91f5ff02514a8c74aff3210f3a";
  public static final String SCRCPY_VERSION = "4.0";
  public static final String SCRCPY_SERVER_ASSET_NAME = "scrcpy-server";
}
