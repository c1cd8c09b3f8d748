package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The products BillingClient.queryProductDetailsAsync asks for, by product id, in the order the
 * answer keeps. Built through newBuilder().
 */
public final class QueryProductDetailsParams {
    private final @NonNull List<Product> productList;
    private final @NonNull Signature signature;

    private QueryProductDetailsParams(@NonNull List<Product> productList) {
        this.productList = productList;
        this.signature = new Signature(productList.stream().map(Product::getProductId).collect(Collectors.toList()));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<Product> getProductList() {
        return productList;
    }

    /**
     * Two params with the same product ids in the same order have equal signatures, and so share
     * one pending request.
     */
    Signature getSignature() {
        return signature;
    }

    public static final class Builder {
        private List<Product> productList = Collections.emptyList();

        private Builder() {
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(productList);
        }

        public Builder setProductList(@NonNull List<Product> productList) {
            this.productList = productList;
            return this;
        }
    }

    /**
     * One requested product, by the store's SKU.
     */
    public static final class Product {
        private final String productId;

        private Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getProductId() {
            return productId;
        }

        public static final class Builder {
            private String productId;

            private Builder() {
            }

            public Product build() {
                return new Product(productId);
            }

            public Builder setProductId(@NonNull String productId) {
                this.productId = productId;
                return this;
            }
        }
    }

    /**
     * The requested product ids in order; equal by content, so it can key the pending requests.
     */
    static final class Signature {
        private final @NonNull List<String> productIds;

        private Signature(@NonNull List<String> productIds) {
            this.productIds = productIds;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Signature && productIds.equals(((Signature) other).productIds);
        }

        @Override
        public int hashCode() {
            return productIds.hashCode();
        }

        @Override
        public String toString() {
            return productIds.toString();
        }
    }
}
