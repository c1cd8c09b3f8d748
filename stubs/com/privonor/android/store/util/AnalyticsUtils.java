package com.privonor.android.store.util;

/**
 * Stand-in for the store SDK's AnalyticsUtils: holds the SDK and engine names and versions the
 * library reports about itself. Setting them again replaces them.
 */
public final class AnalyticsUtils {
    private static volatile String sdk = "";
    private static volatile String sdkVersion = "";
    private static volatile String gameEngine = "";
    private static volatile String gameEngineVersion = "";

    private AnalyticsUtils() {
    }

    public static void setSdk(String value) {
        sdk = value;
    }

    public static void setSdkVersion(String value) {
        sdkVersion = value;
    }

    public static void setGameEngine(String value) {
        gameEngine = value;
    }

    public static void setGameEngineVersion(String value) {
        gameEngineVersion = value;
    }
}
