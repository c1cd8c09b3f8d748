package com.privonor.android.mobile;

/**
 * The parameters of BillingClient.getBillingConfigAsync; it has none to set.
 * Built through newBuilder().
 */
public final class GetBillingConfigParams {
    private GetBillingConfigParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
