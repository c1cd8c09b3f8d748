package com.privonor.android.mobile;

/**
 * An int greater than 0. Use create() to validate input.
 */
public final class PositiveInteger {
    private final int value;

    private PositiveInteger(int value) {
        this.value = value;
    }

    /**
     * Zero and negative values give a left Error.
     */
    public static Either<Error, PositiveInteger> create(int value) {
        return Either.ofBoolean(value > 0, () -> Error.of("Value must be greater than 0"), () -> new PositiveInteger(value));
    }

    public int getValue() {
        return value;
    }
}
