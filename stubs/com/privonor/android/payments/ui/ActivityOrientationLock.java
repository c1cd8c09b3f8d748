package com.privonor.android.payments.ui;

/**
 * Stand-in for the payments SDK's ActivityOrientationLock: the pay station's locked orientation.
 */
public enum ActivityOrientationLock {
    PORTRAIT,
    LANDSCAPE
}
