package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives on the main thread the answer to BillingClient.getBillingConfigAsync, which is always
 * NOT_SUPPORTED with no config.
 */
public interface BillingConfigResponseListener {
    void onBillingConfigResponse(@NonNull BillingResult billingResult, @Nullable Void billingConfig);
}
