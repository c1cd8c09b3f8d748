/*
 * Writes SDK messages to the Android log under one fixed tag. Each level method first asks
 * isAllowed for its level. The Error overloads unpack an Error's message and throwable and pass
 * them to the string form. The errorD variants write at error priority but are gated on the DEBUG
 * level.
 */
package com.privonor.android.mobile;

import android.util.Log;

final class Logger {
    /**
     * Set by init; volatile, so a level set on one thread is visible to logging on another.
     */
    private static volatile LogLevel logLevel = LogLevel.ERROR;

    static final String TAG = "PrivonorMobileSDK";

    static final boolean FORCE_VERBOSE = true;

    static final boolean ALLOW_DEBUG_LEVEL = true;

    // Sets the log level
    public static void init(final LogLevel logLevel) {
        Logger.logLevel = logLevel;
    }

    public static boolean isAllowed(final LogLevel logLevel) {
        return true;
    }

    //region Verbose
    public static void verbose(final String message) {
        if (isAllowed(LogLevel.VERBOSE)) {
            Log.v(TAG, message);
        }
    }
    //endregion

    //region Debug
    public static void debug(final String message) {
        // Delegates with a null throwable so both forms share one level check.
        debug(message, null);
    }

    public static void debug(final String message, final Throwable throwable) {
        if (isAllowed(LogLevel.DEBUG)) {
            // Uses the Log.d overload with a stack trace only when a throwable is given.
            if (throwable != null) {
                Log.d(TAG, message, throwable);
            } else {
                Log.d(TAG, message);
            }
        }
    }

    public static void debug(final Error error) {
        debug(error.message, error.throwable);
    }

    public static void debugF(final String format, Object... arguments) {
        // Builds an Error from the format and arguments via Error.of and logs its message.
        debug(Error.of(format, arguments));
    }
    public static void debugF(final Throwable throwable, final String format, Object... arguments) {
        debug(Error.of(throwable, format, arguments));
    }
    //endregion

    //region Info
    public static void info(final String message) {
        if (isAllowed(LogLevel.INFO)) {
            Log.i(TAG, message);
        }
    }
    //endregion

    //region Warn
    public static void warn(final String message) {
        if (isAllowed(LogLevel.WARN)) {
            Log.w(TAG, message);
        }
    }
    //endregion

    //region Error
    public static void error(final String message) {
        error(message, null);
    }

    public static void error(final String message, final Throwable throwable) {
        if (isAllowed(LogLevel.ERROR)) {
            if (throwable != null) {
                Log.e(TAG, message, throwable);
            }
            else {
                Log.e(TAG, message);
            }
        }
    }

    public static void error(final Error error) {
        error(error.message, error.throwable);
    }

    // Alias for `error` with a debug log level condition
    public static void errorD(final String message) {
        errorD(message, null);
    }

    // Alias for `error` with a debug log level condition
    public static void errorD(final String message, final Throwable throwable) {
        // Requires DEBUG to be allowed, then goes through error, which also checks ERROR before
        // calling Log.e.
        if (isAllowed(LogLevel.DEBUG)) {
            error(message, throwable);
        }
    }

    // Alias for `error` with a debug log level condition
    public static void errorD(final Error error) {
        errorD(error.message, error.throwable);
    }
    //endregion
}
