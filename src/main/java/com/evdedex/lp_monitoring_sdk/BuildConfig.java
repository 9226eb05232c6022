package com.evdedex.lp_monitoring_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evdedex.lp_monitoring_sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 390;
  public static final String VERSION_NAME = "3.9.0";
}
