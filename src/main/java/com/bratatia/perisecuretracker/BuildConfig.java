package com.bratatia.perisecuretracker;

public final class BuildConfig
{
    public static final String APPLICATION_ID = "com.bratatia.perisecuretracker";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 42;
    public static final String VERSION_NAME = "1.42";
}
