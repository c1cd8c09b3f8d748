package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The data that a purchase token carries. deflate() encodes it as the token string.
 */
abstract class DecodedPurchaseToken {
    static DecodedPurchaseTokenPrivonor forPrivonor(@NonNull NonEmptyString sku, @Nullable Long orderId, @Nullable Long originalOrderId) {
        return new DecodedPurchaseTokenPrivonor(sku, orderId, originalOrderId);
    }

    abstract Either<Error, String> deflate();
}
