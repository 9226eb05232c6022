package com.evdedex.infra.monitoring;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_PACKAGE_NAME = "com.evdedex.infra.monitoring";
    public static final String VERSION_NAME = "5.24.0";
}
