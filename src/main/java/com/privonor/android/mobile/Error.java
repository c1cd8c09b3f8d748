package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * An immutable failure: a message and an optional cause. It shadows java.lang.Error in this
 * package. The one-argument factory takes finished text; only the factories with arguments
 * format.
 */
public final class Error {
    @NonNull public final String message;
    @Nullable public final Throwable throwable;

    private Error(@NonNull String message, @Nullable Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    public static Error of(String message) {
        return new Error(message, null);
    }

    public static Error of(String format, Object... args) {
        return new Error(String.format(Locale.getDefault(), format, args), null);
    }

    public static Error of(Throwable cause, String message) {
        return new Error(message, cause);
    }

    public static Error of(Throwable cause, String format, Object... args) {
        return new Error(String.format(Locale.getDefault(), format, args), cause);
    }

    public static Error of(Throwable cause) {
        return new Error(String.valueOf(cause.getMessage()), cause);
    }

    public static Error forMessage(String message) {
        return new Error(message, null);
    }

    public static Error forThrowable(String message, @Nullable Throwable cause) {
        return new Error(message, cause);
    }

    /**
     * Code 6, the generic error; the message becomes the debug message.
     */
    public BillingResult toBillingResult() {
        return toBillingResult(6);
    }

    public BillingResult toBillingResult(int responseCode) {
        return BillingResult.create(responseCode, message, throwable);
    }

    /**
     * A prefix that doesn't end in white space is separated from the message by one space.
     */
    public Error withPrefix(String prefix) {
        final boolean separated = prefix.isEmpty() || Character.isWhitespace(prefix.charAt(prefix.length() - 1));
        return new Error(prefix + (separated ? "" : " ") + message, throwable);
    }

    @NonNull
    @Override
    public String toString() {
        return throwable != null ? message + " (" + throwable + ")" : message;
    }
}
