package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives on the main thread the result of a consumption; the token is the one consumed, null on
 * failure.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @Nullable String purchaseToken);
}
