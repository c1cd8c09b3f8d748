package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Receives on the main thread the answer to BillingClient.acknowledgePurchase, which is always
 * NOT_SUPPORTED.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
