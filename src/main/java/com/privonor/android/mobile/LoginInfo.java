package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.Optional;

/**
 * What a login gives: the token, and where known a refresh token and the token's expiry time.
 */
public final class LoginInfo {
    @NonNull private final AuthToken token;
    @Nullable private final String refreshToken;
    @Nullable private final Date tokenExpiryTime;

    public LoginInfo(@NonNull AuthToken token, @Nullable String refreshToken, @Nullable Date tokenExpiryTime) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.tokenExpiryTime = tokenExpiryTime;
    }

    /**
     * The expiry time is counted from now.
     */
    static LoginInfo create(@NonNull AuthToken token, @Nullable String refreshToken, @Nullable Integer expiresInSeconds) {
        return new LoginInfo(token, refreshToken,
                expiresInSeconds != null ? new Date(System.currentTimeMillis() + expiresInSeconds * 1000L) : null);
    }

    @NonNull
    public AuthToken getToken() {
        return token;
    }

    public Optional<String> getRefreshToken() {
        return Optional.ofNullable(refreshToken);
    }

    public Optional<Date> getTokenExpiryTime() {
        return Optional.ofNullable(tokenExpiryTime);
    }
}
