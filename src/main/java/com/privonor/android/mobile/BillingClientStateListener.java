package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Told on the main thread how BillingClient.startConnection ended.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}
