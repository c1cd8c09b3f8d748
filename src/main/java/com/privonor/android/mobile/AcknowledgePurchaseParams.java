package com.privonor.android.mobile;

/**
 * The parameters of BillingClient.acknowledgePurchase; it has none to set.
 * Built through newBuilder().
 */
public final class AcknowledgePurchaseParams {
    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
