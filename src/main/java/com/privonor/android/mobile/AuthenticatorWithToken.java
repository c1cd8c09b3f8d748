package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

/**
 * A token together with the way it was obtained, so that it can be renewed the same way once it
 * has expired.
 */
final class AuthenticatorWithToken {
    @NonNull public final AuthToken authToken;
    @NonNull private final Config.Integration.Privonor.Authentication authentication;
    @Nullable private final LoginPrivonorWidget.Args widgetArgs;
    @NonNull private final LoginInfo loginInfo;

    AuthenticatorWithToken(@NonNull Config.Integration.Privonor.Authentication authentication,
            @Nullable LoginPrivonorWidget.Args widgetArgs, @NonNull LoginInfo loginInfo) {
        this.authToken = loginInfo.getToken();
        this.authentication = authentication;
        this.widgetArgs = widgetArgs;
        this.loginInfo = loginInfo;
    }

    /**
     * Keeps this token while it has not expired. An expired token is refreshed through the login
     * widget when a refresh token exists (the widget forms may then fall back to opening the widget);
     * otherwise a new token is obtained the way this one was.
     */
    @NonNull CompletableFuture<Either<BillingResult, AuthPayload>> reauthenticate(@NonNull Context context,
            @NonNull ThreadPool threadPool) {
        if (!isExpired()) {
            Logger.debug("[Reauthenticate] The token has not expired; keeping it");
            return CompletableFuture.completedFuture(Either.right(new AuthPayload(this)));
        }
        if (widgetArgs != null && loginInfo.getRefreshToken().isPresent()) {
            Logger.debug("[Reauthenticate] The token has expired; refreshing it");
            final boolean canFallbackToInteractive = authentication.asForOAuth2().isPresent()
                    || authentication.asForWidget().isPresent();
            final CompletableFuture<Either<Error, LoginInfo>> future = new CompletableFuture<>();
            LoginPrivonorWidget.refreshToken(loginInfo, context, widgetArgs, canFallbackToInteractive, future::complete);
            return FutureUtils.map(future, result -> result.mapBoth(
                    Error::toBillingResult,
                    refreshed -> new AuthPayload.WithNewToken(
                            new AuthenticatorWithToken(authentication, widgetArgs, refreshed))),
                    threadPool.getExecutorService());
        }
        Logger.debug("[Reauthenticate] The token has expired; authenticating again");
        return AuthenticatorFactory.authenticate(authentication, context, threadPool);
    }

    /**
     * True once the login's expiry time, or else the token's own expiry, has passed.
     */
    private boolean isExpired() {
        return loginInfo.getTokenExpiryTime()
                .map(expiryTime -> !expiryTime.after(new Date()))
                .orElseGet(authToken::isExpired);
    }
}
