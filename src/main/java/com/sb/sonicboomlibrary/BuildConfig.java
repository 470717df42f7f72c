package com.sb.sonicboomlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.sb.sonicboomlibrary";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 21631;
    public final static String VERSION_NAME = "2.1.63.1-LegacySupport";
}
