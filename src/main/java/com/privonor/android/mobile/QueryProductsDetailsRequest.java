package com.privonor.android.mobile;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * A pending product details request and the number of queries waiting on it. Immutable: each
 * change returns a new instance.
 */
final class QueryProductsDetailsRequest {
    public final @NonNull CompletableFuture<Either<BillingResult, List<ProductDetails>>> future;
    public final int refCount;

    /**
     * Starts with one reference, that of the query creating it.
     */
    QueryProductsDetailsRequest(@NonNull CompletableFuture<Either<BillingResult, List<ProductDetails>>> future) {
        this(future, 1);
    }

    private QueryProductsDetailsRequest(@NonNull CompletableFuture<Either<BillingResult, List<ProductDetails>>> future, int refCount) {
        this.future = future;
        this.refCount = refCount;
    }

    QueryProductsDetailsRequest withIncRefCount() {
        return new QueryProductsDetailsRequest(future, refCount + 1);
    }

    /**
     * Empty once the last reference is dropped.
     */
    Optional<QueryProductsDetailsRequest> withDecRefCount() {
        return refCount > 1 ? Optional.of(new QueryProductsDetailsRequest(future, refCount - 1)) : Optional.empty();
    }
}
