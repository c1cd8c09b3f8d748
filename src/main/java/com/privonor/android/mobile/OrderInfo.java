package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.data.AccessToken;

/**
 * An order created for one product: its id, the pay station's access token for it, the SKU, and
 * the values the app passed with the billing flow.
 */
final class OrderInfo {
    public final long orderId;
    public final @NonNull AccessToken accessToken;
    public final @NonNull NonEmptyString skuNe;
    public final @Nullable String developerPayload;
    public final @Nullable String externalTransactionId;
    public final @Nullable String obfuscatedAccountId;
    public final @Nullable String obfuscatedProfileId;

    OrderInfo(long orderId, @NonNull AccessToken accessToken, @NonNull NonEmptyString skuNe, @Nullable String developerPayload,
              @Nullable String externalTransactionId, @Nullable String obfuscatedAccountId, @Nullable String obfuscatedProfileId) {
        this.orderId = orderId;
        this.accessToken = accessToken;
        this.skuNe = skuNe;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }
}
