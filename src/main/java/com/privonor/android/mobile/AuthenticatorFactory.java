package com.privonor.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Obtains a new token for each form of {@link Config.Integration.Privonor.Authentication}.
 */
final class AuthenticatorFactory {
    /**
     * The app's preferences file and key that keep the random device id of
     * {@link Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod#RANDOM_UUID}.
     */
    private static final String PREFERENCES_NAME = "com.privonor.android.mobile.auth";
    private static final String PREFERENCES_KEY_DEVICE_ID = "random_device_id";

    private AuthenticatorFactory() {}

    /**
     * Logs in the way the authentication form says: ForAutoJWT requests a JWT for this device, ForJWT
     * uses the given JWT, ForSocial and ForSocialWithOAuth2 exchange the social token, ForOAuth2 and
     * ForWidget go through the login widget. A token obtained here is always a new one; a failure is
     * a BillingResult with the error's message.
     */
    @NonNull static CompletableFuture<Either<BillingResult, AuthPayload>> authenticate(
            @NonNull Config.Integration.Privonor.Authentication authentication,
            @NonNull Context context,
            @NonNull ThreadPool threadPool) {
        final ExecutorService executor = threadPool.getExecutorService();
        final Optional<LoginPrivonorWidget.Args> widgetArgs = makeWidgetArgs(authentication);
        final CompletableFuture<Either<Error, LoginInfo>> loginFuture = authentication.fold(
                oAuth2 -> LoginPrivonorWidget.startInternal(context, widgetArgs.get()),
                jwt -> CompletableFuture.completedFuture(loginInfoForJWT(jwt.getJwt())),
                autoJWT -> FutureUtils.map(
                        Server.requestJWTAsync(
                                makeDeviceIdentity(context, autoJWT.getDeviceIdGenerationMethod()),
                                autoJWT.getLoginUuid(),
                                autoJWT.isForceLogoutExistingJWTs(),
                                null,
                                executor),
                        result -> result.flatMapRight(AuthenticatorFactory::loginInfoForJWT),
                        executor),
                widget -> LoginPrivonorWidget.startInternal(context, widgetArgs.get()),
                socialWithOAuth2 -> Server.socialAccessTokenToLoginInfoAsync(
                        socialWithOAuth2.getSocialProvider().getName(),
                        socialWithOAuth2.getSocialAccessToken(),
                        socialWithOAuth2.getOAuth2ClientId(),
                        executor),
                social -> Server.socialAccessTokenToLoginInfoAsync(
                        social.getSocialProvider().getName(),
                        social.getSocialAccessToken(),
                        social.getLoginUuid(),
                        executor));
        return FutureUtils.map(loginFuture, result -> result.mapBoth(
                Error::toBillingResult,
                loginInfo -> new AuthPayload.WithNewToken(
                        new AuthenticatorWithToken(authentication, widgetArgs.orElse(null), loginInfo))),
                executor);
    }

    /**
     * The login widget's arguments for the forms that log in through OAuth2, with the open mode their
     * names imply: ForOAuth2 reuses a valid login and opens the widget only without one, ForWidget
     * always opens the widget. ForSocialWithOAuth2 needs them only to refresh its token.
     */
    @NonNull private static Optional<LoginPrivonorWidget.Args> makeWidgetArgs(
            @NonNull Config.Integration.Privonor.Authentication authentication) {
        return authentication.<Optional<LoginPrivonorWidget.Args>>fold(
                oAuth2 -> Optional.of(new LoginPrivonorWidget.Args(oAuth2.getLoginUuid(), oAuth2.getOAuth2ClientId(),
                        null, LoginPrivonorWidget.OpenMode.SilentWithInteractiveFallback)),
                jwt -> Optional.empty(),
                autoJWT -> Optional.empty(),
                widget -> Optional.of(new LoginPrivonorWidget.Args(widget.getLoginUuid(), widget.getOAuth2ClientId(),
                        widget.getLocale().orElse(null), LoginPrivonorWidget.OpenMode.Interactive)),
                socialWithOAuth2 -> Optional.of(new LoginPrivonorWidget.Args(socialWithOAuth2.getLoginUuid(),
                        socialWithOAuth2.getOAuth2ClientId())),
                social -> Optional.empty());
    }

    /**
     * A JWT is its own login: no refresh token, and the expiry is the JWT's own. A JWT that has
     * already expired cannot log in.
     */
    @NonNull private static Either<Error, LoginInfo> loginInfoForJWT(@NonNull JWT jwt) {
        return AuthToken.of(jwt.getToken()).flatMapRight(authToken -> authToken.isExpired()
                ? Either.left(Error.of("The JWT has expired"))
                : Either.right(LoginInfo.create(authToken, null, null)));
    }

    /**
     * This device for a JWT request: its model as the name, and the id the generation method gives.
     */
    @NonNull private static RequestJWTIdentity makeDeviceIdentity(@NonNull Context context,
            @NonNull Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod method) {
        final String deviceId = method == Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.NATIVE_DEVICE_ID
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                : getRandomDeviceId(context);
        return new RequestJWTIdentity(
                new RequestJWTIdentity.DeviceName(Build.MODEL), new RequestJWTIdentity.DeviceId(deviceId));
    }

    /**
     * A random UUID made once and then kept in the app's preferences, so the device keeps its id.
     */
    @NonNull private static synchronized String getRandomDeviceId(@NonNull Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String stored = preferences.getString(PREFERENCES_KEY_DEVICE_ID, null);
        if (stored != null) {
            return stored;
        }
        final String created = UUID.randomUUID().toString();
        preferences.edit().putString(PREFERENCES_KEY_DEVICE_ID, created).apply();
        return created;
    }
}
