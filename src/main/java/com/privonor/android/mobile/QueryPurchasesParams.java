package com.privonor.android.mobile;

/**
 * The parameters of BillingClient.queryPurchasesAsync; it has none to set.
 * Built through newBuilder().
 */
public final class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
