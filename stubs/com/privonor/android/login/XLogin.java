package com.privonor.android.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.privonor.android.login.callback.FinishPrivonorWidgetAuthCallback;
import com.privonor.android.login.callback.RefreshTokenCallback;
import com.privonor.android.login.callback.StartPrivonorWidgetAuthCallback;
import com.privonor.android.standin.StandInHttp;

import java.util.function.BiConsumer;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

/**
 * Stand-in for the login SDK's XLogin: holds the current OAuth2 token pair, refreshes it at the
 * stand-in server's token endpoint, and runs the login widget, an ACTION_VIEW of the stand-in
 * server's widget page ("/login/widget") started for a result. The widget's result intent carries
 * the authorization code the page gave (extra "code"), which is exchanged for a token pair.
 * Failures reach the callbacks; nothing here throws but {@link #init} with no config.
 */
public final class XLogin {
    /** The request code the login widget is started with. */
    public static final int RC_LOGIN_WIDGET = 0x5101;

    private static final String REDIRECT_URI = "https://login.privonor.com/api/blank";

    private static LoginConfig config;
    private static String token;
    private static String refreshToken;
    private static Long tokenExpireTime;

    private XLogin() {
    }

    /** Sets the login project and OAuth2 client; the stored token pair stays. */
    public static synchronized void init(Context context, LoginConfig loginConfig) {
        if (loginConfig == null) {
            throw new IllegalArgumentException("XLogin needs a LoginConfig");
        }
        config = loginConfig;
    }

    /** Stores a token pair and its expiry (epoch seconds). */
    public static synchronized void setTokenData(String accessToken, String refresh, long expiresAtEpochSeconds) {
        token = accessToken;
        refreshToken = refresh;
        tokenExpireTime = expiresAtEpochSeconds;
    }

    /** The current access token, or null. */
    public static synchronized String getToken() {
        return token;
    }

    public static synchronized boolean canRefreshToken() {
        return refreshToken != null && !refreshToken.isEmpty();
    }

    public static synchronized String getRefreshToken() {
        return refreshToken;
    }

    /** The current token's expiry in epoch seconds, or null when unknown. */
    public static synchronized Long getTokenExpireTime() {
        return tokenExpireTime;
    }

    /** Exchanges the stored refresh token for a new pair, stored before {@code onSuccess}. */
    public static void refreshToken(RefreshTokenCallback callback) {
        final LoginConfig loginConfig;
        final String refresh;
        synchronized (XLogin.class) {
            loginConfig = config;
            refresh = refreshToken;
        }
        if (loginConfig == null || refresh == null) {
            callback.onError(null, "XLogin has no config or no refresh token");
            return;
        }
        requestTokens(new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refresh)
                .add("client_id", String.valueOf(loginConfig.getOauthClientId()))
                .build(),
            callback::onSuccess, callback::onError);
    }

    /** Opens the login widget page from the activity, for a result with {@link #RC_LOGIN_WIDGET}. */
    public static void startAuthWithPrivonorWidget(Activity activity, StartPrivonorWidgetAuthCallback callback,
                                                   String locale) {
        try {
            final LoginConfig loginConfig;
            synchronized (XLogin.class) {
                loginConfig = config;
            }
            if (loginConfig == null) {
                throw new IllegalStateException("XLogin is not initialized");
            }
            final HttpUrl.Builder url = StandInHttp.url()
                .addPathSegments("login/widget")
                .addQueryParameter("login_id", loginConfig.getLoginId())
                .addQueryParameter("client_id", String.valueOf(loginConfig.getOauthClientId()))
                .addQueryParameter("redirect_uri", REDIRECT_URI);
            if (locale != null) {
                url.addQueryParameter("locale", locale);
            }
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url.build().toString())), RC_LOGIN_WIDGET);
        } catch (Exception e) {
            callback.onError(e, "Failed to open the login widget: " + e.getMessage());
            return;
        }
        callback.onAuthStarted();
    }

    /**
     * Reads the widget's result: RESULT_CANCELED cancels; RESULT_OK with a "code" extra is exchanged
     * for a token pair, stored before {@code onAuthSuccess}; anything else is an error.
     */
    public static void finishAuthWithPrivonorWidget(Activity activity, int requestCode, int resultCode, Intent data,
                                                    FinishPrivonorWidgetAuthCallback callback) {
        if (requestCode == RC_LOGIN_WIDGET && resultCode == Activity.RESULT_CANCELED) {
            callback.onAuthCancelled();
            return;
        }
        final String code = data != null ? data.getStringExtra("code") : null;
        final LoginConfig loginConfig;
        synchronized (XLogin.class) {
            loginConfig = config;
        }
        if (requestCode != RC_LOGIN_WIDGET || resultCode != Activity.RESULT_OK || code == null || loginConfig == null) {
            callback.onAuthError(null, String.format("No login widget answer (requestCode=%d resultCode=%d code=%s)",
                requestCode, resultCode, code != null ? "present" : "missing"));
            return;
        }
        requestTokens(new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("client_id", String.valueOf(loginConfig.getOauthClientId()))
                .add("redirect_uri", REDIRECT_URI)
                .build(),
            callback::onAuthSuccess, callback::onAuthError);
    }

    private static void requestTokens(FormBody form, Runnable onSuccess, BiConsumer<Throwable, String> onError) {
        StandInHttp.send(url -> url.addPathSegments("api/oauth2/token"), null, form,
            json -> {
                final String accessToken = json.getString("access_token");
                final String refresh = json.getString("refresh_token");
                final long expiresIn = json.getLong("expires_in");
                setTokenData(accessToken, refresh, System.currentTimeMillis() / 1000L + expiresIn);
                return accessToken;
            },
            accessToken -> onSuccess.run(), onError);
    }
}
