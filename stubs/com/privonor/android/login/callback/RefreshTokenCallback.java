package com.privonor.android.login.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the login SDK's RefreshTokenCallback: the outcome of a token refresh, exactly one
 * call per refresh. On success the new token is already stored.
 */
public interface RefreshTokenCallback {
    void onError(@Nullable Throwable throwable, @NonNull String errorMessage);

    void onSuccess();
}
