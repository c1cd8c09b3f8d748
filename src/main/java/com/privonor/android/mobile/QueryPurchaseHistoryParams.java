package com.privonor.android.mobile;

/**
 * The parameters of BillingClient.queryPurchaseHistoryAsync; it has none to set.
 * Built through newBuilder().
 */
public final class QueryPurchaseHistoryParams {
    private QueryPurchaseHistoryParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams();
        }
    }
}
