package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives on the main thread the result of BillingClient.getAuthenticationToken; the token is
 * null on failure.
 */
public interface IAuthenticationTokenCallback {
    void onAuthenticationTokenReceived(@NonNull BillingResult billingResult, @Nullable AuthToken authToken);
}
