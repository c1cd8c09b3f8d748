package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import com.privonor.android.login.LoginConfig;
import com.privonor.android.login.XLogin;

/**
 * Glue between the login widget and XLogin.
 */
final class AuthUtilsPrivonor {
    private AuthUtilsPrivonor() {}

    /**
     * The XLogin configuration of a login project and its OAuth2 client.
     */
    @NonNull static LoginConfig makeLoginConfig(@NonNull LoginUuid loginUuid, @NonNull OAuth2ClientId oAuth2ClientId) {
        return new LoginConfig(loginUuid.toString(), oAuth2ClientId.toInteger());
    }

    /**
     * XLogin's current token while it is valid: a Left when there is none or it has expired.
     */
    @NonNull static Either<Error, AuthToken> getCurrentAuthToken() {
        final String token = XLogin.getToken();
        if (token == null) {
            return Either.left(Error.of("No login token is present"));
        }
        final Long expireTime = XLogin.getTokenExpireTime();
        return AuthToken.of(token).flatMapRight(authToken ->
                (expireTime != null ? expireTime * 1000L <= System.currentTimeMillis() : authToken.isExpired())
                        ? Either.left(Error.of("The login token has expired"))
                        : Either.right(authToken));
    }
}
