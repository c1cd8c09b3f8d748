package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Optional;

/**
 * A string with at least one character. It isn't trimmed.
 */
public final class NonEmptyString {
    @NonNull private final String value;

    private NonEmptyString(@NonNull String value) {
        this.value = value;
    }

    /**
     * Null and "" give an empty Optional.
     */
    public static Optional<NonEmptyString> of(String value) {
        return value == null || value.isEmpty() ? Optional.empty() : Optional.of(new NonEmptyString(value));
    }

    public static NonEmptyString of(char first, String rest) {
        return new NonEmptyString(first + rest);
    }

    @NonNull
    public String getString() {
        return value;
    }

    /**
     * Exactly the wrapped text.
     */
    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
