package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Reads, consumes and reports the user's purchases. The client holds one per authenticated state:
 * the inventory one without an Events config, the events one with it. Failures become a Left.
 */
abstract class PrivonorPurchaseManager {
    /**
     * The purchases a query found.
     */
    static final class QueryResult {
        private final List<Purchase> purchases;

        QueryResult(@NonNull List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchases() {
            return purchases;
        }
    }

    /**
     * Lists the purchases the user owns. The stopwatch callback, if any, runs once they are read.
     */
    abstract CompletableFuture<Either<BillingResult, QueryResult>> query(@NonNull AuthToken authToken,
            @Nullable QueryPurchasesParams params,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> sw);

    /**
     * Consumes the purchase the decoded token names.
     */
    abstract CompletableFuture<Either<BillingResult, Void>> consume(@NonNull AuthToken authToken,
            @NonNull ConsumeParams params,
            @NonNull DecodedPurchaseTokenPrivonor decodedPurchaseToken,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> sw);

    /**
     * Called on a COMPLETED pay station result. createResult builds the purchases from the order
     * and an invoice id. An empty result means the purchase is reported some other way, so the
     * billing flow reports nothing.
     */
    abstract Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(@NonNull XPayments.Result result,
            @NonNull OrderInfo orderInfo,
            @NonNull BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createResult);
}
