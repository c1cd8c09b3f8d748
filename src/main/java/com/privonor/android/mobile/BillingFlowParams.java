/*
 * Holds the arguments of one purchase launch. Callers get a Builder from newBuilder, set the
 * product list and any optional order values, and build copies each builder field into a final
 * field at that moment, so later builder changes don't reach params already built. No getters
 * exist: other classes in the package read the package-private fields directly.
 * ProductDetailsParams wraps a single ProductDetails and follows the same builder pattern.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * What BillingClient.launchBillingFlow buys: exactly one product, and the optional values sent
 * with its order. Built through newBuilder().
 */
public final class BillingFlowParams {
    /**
     * Not null when built through the builder, since the builder starts from an empty list, unless
     * the setter was passed null. The list reference is stored as given, so later changes the
     * caller makes to that list show through here.
     */
    final @NonNull List<ProductDetailsParams> productDetailsParamsList;
    final @Nullable String developerPayload;
    final @Nullable String externalTransactionId;
    final @Nullable String externalTransactionToken;
    final @Nullable String obfuscatedAccountId;
    final @Nullable String obfuscatedProfileId;
    final @Nullable String trackingId;
    /**
     * Boxed so that null can mean no method was set; an int's default of 0 couldn't be told apart
     * from a real id.
     */
    final @Nullable Integer paymentMethodId;

    private BillingFlowParams(Builder builder) {
        this.productDetailsParamsList = builder.productDetailsParamsList;
        this.developerPayload = builder.developerPayload;
        this.externalTransactionId = builder.externalTransactionId;
        this.externalTransactionToken = builder.externalTransactionToken;
        this.obfuscatedAccountId = builder.obfuscatedAccountId;
        this.obfuscatedProfileId = builder.obfuscatedProfileId;
        this.trackingId = builder.trackingId;
        this.paymentMethodId = builder.paymentMethodId;
    }

    /**
     * Each call returns a new builder, so two launches never share builder state.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Starts as the shared immutable empty list, so build with no setter call yields an empty
         * list rather than null.
         */
        private List<ProductDetailsParams> productDetailsParamsList = Collections.emptyList();
        private String developerPayload;
        private String externalTransactionId;
        private String externalTransactionToken;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private String trackingId;
        private Integer paymentMethodId;

        /**
         * Private, so builders come only from newBuilder.
         */
        private Builder() {
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }

        /**
         * The list must hold exactly one product; launchBillingFlow rejects an empty or longer
         * list.
         */
        public Builder setProductDetailsParamsList(@NonNull List<ProductDetailsParams> productDetailsParamsList) {
            // The one-product rule above isn't checked here, so build succeeds with a list of any
            // size.
            this.productDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public Builder setDeveloperPayload(@Nullable String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setExternalTransactionId(@Nullable String externalTransactionId) {
            this.externalTransactionId = externalTransactionId;
            return this;
        }

        public Builder setExternalTransactionToken(@Nullable String externalTransactionToken) {
            this.externalTransactionToken = externalTransactionToken;
            return this;
        }

        public Builder setObfuscatedAccountId(@Nullable String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(@Nullable String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setTrackingId(@Nullable String trackingId) {
            this.trackingId = trackingId;
            return this;
        }

        public Builder setPaymentMethodId(@Nullable Integer paymentMethodId) {
            this.paymentMethodId = paymentMethodId;
            return this;
        }
    }

    /**
     * One product to buy, as queryProductDetailsAsync returned it.
     */
    public static final class ProductDetailsParams {
        private final @NonNull ProductDetails productDetails;

        private ProductDetailsParams(@NonNull ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public ProductDetails getProductDetails() {
            return productDetails;
        }

        public static final class Builder {
            private ProductDetails productDetails;

            private Builder() {
            }

            public ProductDetailsParams build() {
                // Passes the builder's value as it is; before setProductDetails is called that
                // value is null.
                return new ProductDetailsParams(productDetails);
            }

            public Builder setProductDetails(@NonNull ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }
        }
    }
}
