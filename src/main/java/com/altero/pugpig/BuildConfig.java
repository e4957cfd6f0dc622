package com.altero.pugpig;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.altero.pugpig";
    public static final String BUILD_TYPE = "release";
    public static final String KG_GIT_HASH = "bc7ffc4";
    public static final String KG_VERSION_NAME = "3.0.0";
}
