package com.privonor.android.login.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Stand-in for the login SDK's StartPrivonorWidgetAuthCallback: whether the login widget could be
 * opened, exactly one call per start.
 */
public interface StartPrivonorWidgetAuthCallback {
    void onAuthStarted();

    void onError(@Nullable Throwable throwable, @NonNull String errorMessage);
}
