package com.privonor.android.mobile;

/**
 * The id of an OAuth 2.0 client of a Privonor login project: a positive int.
 */
public final class OAuth2ClientId {
    private final int value;

    private OAuth2ClientId(int value) {
        this.value = value;
    }

    /**
     * Zero and negative ids give a left Error.
     */
    public static Either<Error, OAuth2ClientId> create(int value) {
        return Either.ofBoolean(value > 0, () -> Error.of("OAuth 2.0 client ID must be greater than 0"), () -> new OAuth2ClientId(value));
    }

    public int toInteger() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
