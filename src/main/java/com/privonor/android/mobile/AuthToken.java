package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.Optional;

/**
 * A bearer token for the Privonor services.
 */
public final class AuthToken {
    @NonNull private final String token;

    private AuthToken(@NonNull String token) {
        this.token = token;
    }

    /**
     * A null or blank token gives a left Error.
     */
    public static Either<Error, AuthToken> of(String token) {
        return Either.ofBoolean(token != null && !token.trim().isEmpty(),
                () -> Error.of("Auth token must not be blank"),
                () -> new AuthToken(token));
    }

    @NonNull
    public String getToken() {
        return token;
    }

    /**
     * Known only when the token is a JWT with an exp claim.
     */
    public Optional<Date> getExpiry() {
        return JWT.parse(token).fold(error -> Optional.empty(), JWT::getExpiry);
    }

    public boolean isExpired() {
        return getExpiry().filter(expiry -> !expiry.after(new Date())).isPresent();
    }

    @NonNull
    @Override
    public String toString() {
        return token;
    }
}
