package com.torritix.android.fota;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.torritix.android.fota";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 47;
    public static final String VERSION_NAME = "1.2.2";
}
