package com.privonor.android.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.privonor.android.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String LIBRARY_NAME = "mobile";
    public static final String LIBRARY_VERSION = "3.0.13";
}
