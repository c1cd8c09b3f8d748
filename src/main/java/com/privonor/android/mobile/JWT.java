package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;

/**
 * A JSON Web Token: three dot-separated base64url parts whose first two are JSON objects.
 */
public final class JWT {
    @NonNull private final String token;
    @NonNull private final JSONObject payload;

    private JWT(@NonNull String token, @NonNull JSONObject payload) {
        this.token = token;
        this.payload = payload;
    }

    /**
     * Text that isn't a JWT gives a left Error.
     */
    public static Either<Error, JWT> parse(String token) {
        try {
            final String[] parts = token.split("\\.", -1);
            if (parts.length != 3) {
                return Either.left(Error.of("Invalid JWT: expected 3 parts but got %d", parts.length));
            }
            decodePart(parts[0]);
            return Either.right(new JWT(token, decodePart(parts[1])));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Invalid JWT"));
        }
    }

    private static JSONObject decodePart(String part) throws Exception {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(part),
                StandardCharsets.UTF_8));
    }

    @NonNull
    public String getToken() {
        return token;
    }

    /**
     * From the payload's exp claim (seconds since the epoch), if it has one.
     */
    public Optional<Date> getExpiry() {
        return payload.has("exp") ? Optional.of(new Date(payload.optLong("exp") * 1000L)) : Optional.empty();
    }

    @NonNull
    @Override
    public String toString() {
        return token;
    }
}
