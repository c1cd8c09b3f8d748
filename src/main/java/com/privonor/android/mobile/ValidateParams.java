/*
 * Carries one purchase token from its builder to the validation call; setPurchaseToken returns the
 * builder so calls chain, and build takes whatever token is set at that moment.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * Names the purchase to validate by its purchase token. Built through newBuilder().
 */
public final class ValidateParams {
    private final String purchaseToken;

    private ValidateParams(String purchaseToken) {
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

        /**
         * Without a prior setPurchaseToken call the token is null; build makes no check.
         */
        public ValidateParams build() {
            return new ValidateParams(purchaseToken);
        }

        public Builder setPurchaseToken(@NonNull String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
