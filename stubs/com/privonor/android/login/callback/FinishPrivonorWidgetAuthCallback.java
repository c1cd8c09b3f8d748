package com.privonor.android.login.callback;

/**
 * Stand-in for the login SDK's FinishPrivonorWidgetAuthCallback: the outcome of the login widget,
 * exactly one call per finish. On success the new token is already stored.
 */
public interface FinishPrivonorWidgetAuthCallback {
    void onAuthCancelled();

    void onAuthError(Throwable throwable, String errorMessage);

    void onAuthSuccess();
}
