package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * The outcome of a billing call: a response code (0 is OK) and a debug message for developers.
 */
public final class BillingResult {
    private final int responseCode;
    @NonNull private final String debugMessage;
    @Nullable private final Throwable throwable;

    private BillingResult(int responseCode, @Nullable String debugMessage, @Nullable Throwable throwable) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage != null ? debugMessage : "";
        this.throwable = throwable;
    }

    public static BillingResult create(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage, null);
    }

    public static BillingResult create(int responseCode, String debugMessage, @Nullable Throwable cause) {
        return new BillingResult(responseCode, debugMessage, cause);
    }

    /**
     * An operation attempted in a connection state that doesn't allow it. It carries code -1, as a
     * disconnected service does.
     */
    public static BillingResult forWrongState(String operation, String expectedStateName, IBillingConnectionStatePrivonor actual) {
        return create(-1, MiscUtils.buildWrongConnectionStateErrorMessage("[" + operation + "] Wrong connection", expectedStateName, actual));
    }

    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public String getDebugMessage() {
        return debugMessage;
    }

    @NonNull
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "BillingResult(code=%d message=%s%s)", responseCode, debugMessage,
                throwable != null ? " cause=" + throwable : "");
    }
}
