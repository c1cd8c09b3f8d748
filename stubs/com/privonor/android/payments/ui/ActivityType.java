package com.privonor.android.payments.ui;

/**
 * Stand-in for the payments SDK's ActivityType: how the pay station is shown.
 */
public enum ActivityType {
    WEB_VIEW,
    CUSTOM_TABS,
    TRUSTED_WEB_ACTIVITY
}
