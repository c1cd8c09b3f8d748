/*
 * Five log severities whose ordinals run from VERBOSE (0) to ERROR (4).
 */
package com.privonor.android.mobile;

public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
