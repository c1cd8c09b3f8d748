/*
 * Carries the token of a purchase to consume. Callers set it on a Builder from newBuilder, and
 * build copies it into the immutable params.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Names the purchase to consume by its purchase token. Built through newBuilder().
 */
public final class ConsumeParams {
    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public ConsumeParams build() {
            // The token isn't checked, so it is null when setPurchaseToken was never called.
            return new ConsumeParams(purchaseToken);
        }

        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
