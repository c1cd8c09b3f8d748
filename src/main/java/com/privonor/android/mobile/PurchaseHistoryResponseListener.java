package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives on the main thread the answer to BillingClient.queryPurchaseHistoryAsync, which is
 * always NOT_SUPPORTED with no records.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable Void records);
}
