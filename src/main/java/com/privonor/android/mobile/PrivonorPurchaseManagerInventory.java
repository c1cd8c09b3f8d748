/*
 * A query runs PagedFetcher over XInventory.getInventory and turns each page's callback into a
 * future. A failed conversion or fetch is recorded in a shared reference and overrides any
 * purchases already collected. Consuming calls XInventory.consumeItem for one unit of the decoded
 * token's sku and completes a future from its callback. completeBillingFlow needs only the pay
 * result's invoice id, which it passes with the order to the caller's builder. The page size and
 * the stop test are fixed at construction.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.inventory.callbacks.ConsumeItemCallback;
import com.privonor.android.inventory.callbacks.GetInventoryCallback;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Reads purchases from the user's inventory at the store, page by page, and consumes them there.
 * Each owned item becomes one purchase whose token carries the item's sku, invoice id and store
 * order id.
 */
final class PrivonorPurchaseManagerInventory extends PrivonorPurchaseManager {
    /**
     * Asked before each page; returning true ends paging.
     */
    @FunctionalInterface
    interface IShouldStopFetching {
        /**
         * offset and count describe the page about to be requested; methodName is the caller's
         * label, "QueryPurchases" in query.
         */
        boolean test(int offset, int count, @NonNull String methodName);
    }

    /**
     * Items per request; it is also the step by which the offset advances between pages.
     */
    private final int pageSize;
    private final IShouldStopFetching shouldStopFetching;

    PrivonorPurchaseManagerInventory(int pageSize, @NonNull IShouldStopFetching shouldStopFetching) {
        this.pageSize = pageSize;
        this.shouldStopFetching = shouldStopFetching;
    }

    /**
     * A failed page ends paging, and its failure becomes the result.
     */
    @Override
    CompletableFuture<Either<BillingResult, QueryResult>> query(@NonNull AuthToken authToken,
            @Nullable QueryPurchasesParams params,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> sw) {
        final StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;
        // Set by the page that fails; because that page ends paging, at most one failure is
        // recorded, and it replaces every purchase collected so far.
        final AtomicReference<BillingResult> failure = new AtomicReference<>();

        return FutureUtils.map(
            PagedFetcher.fetch(pageSize, threadPool.getExecutorService(), (offset, count) -> {
                // A stop returns an empty finished page, so paging ends with what earlier pages
                // collected and isn't treated as a failure.
                if (shouldStopFetching.test(offset, count, "QueryPurchases")) {
                    return CompletableFuture.completedFuture(PagedFetcher.FetchResult.<Purchase>forFinished());
                }

                // Completed by a callback or by the catch below; the fetcher waits on it before
                // requesting the next page.
                final CompletableFuture<PagedFetcher.FetchResult<Purchase>> page = new CompletableFuture<>();
                try {
                    XInventory.getInventory(new GetInventoryCallback() {
                        @Override public void onSuccess(InventoryResponse response) {
                            final List<Purchase> purchases = new ArrayList<>(response.getItems().size());
                            for (final InventoryResponse.Item item : response.getItems()) {
                                // Only items with a positive quantity become purchases; zero or
                                // negative ones are skipped.
                                if (item.getQuantity() <= 0) continue;

                                // The first item that can't be converted aborts the page:
                                // purchases already built from it are dropped and paging ends.
                                final Either<BillingResult, Purchase> purchase_ = toPurchase(item);
                                if (purchase_.isLeft()) {
                                    failure.set(purchase_.getLeft());
                                    page.complete(PagedFetcher.FetchResult.forFinished());
                                    return;
                                }
                                purchases.add(purchase_.getRight());
                            }
                            // The response's hasMore decides whether the fetcher next requests
                            // offset + pageSize.
                            page.complete(response.getHasMore()
                                ? PagedFetcher.FetchResult.forContinue(purchases)
                                : PagedFetcher.FetchResult.forFinished(purchases));
                        }

                        // Records the failure and finishes the page, so the fetch chain still
                        // completes.
                        @Override public void onError(Throwable throwable, String errorMessage) {
                            failure.set(Error.of(throwable, "Failed to fetch an inventory page (offset=%d count=%d): %s",
                                offset, count, errorMessage).toBillingResult());
                            page.complete(PagedFetcher.FetchResult.forFinished());
                        }
                    }, count, offset);
                } catch (Exception e) {
                    // Covers a synchronous throw from getInventory; without it the page future
                    // would never complete.
                    failure.set(Error.of(e, "Failed to fetch an inventory page (offset=%d count=%d)", offset, count)
                        .toBillingResult());
                    page.complete(PagedFetcher.FetchResult.forFinished());
                }
                return page;
            }),
            purchases_ -> {
                if (sw != null) sw.accept(sw_);
                // Read after every page has finished. For example, if pages one and two give 40
                // purchases and page three errors, the result is a Left with page three's error
                // and the 40 are discarded.
                final BillingResult failure_ = failure.get();
                // When nothing was collected, the fetcher's empty Optional becomes an empty
                // purchase list, not an error.
                return failure_ != null
                    ? Either.<BillingResult, QueryResult>left(failure_)
                    : Either.<BillingResult, QueryResult>right(new QueryResult(purchases_.orElseGet(Collections::emptyList)));
            },
            threadPool.getExecutorService());
    }

    /**
     * Takes one unit of the token's sku from the user's inventory. It fails when the user owns
     * none.
     */
    @Override
    CompletableFuture<Either<BillingResult, Void>> consume(@NonNull AuthToken authToken,
            @NonNull ConsumeParams params,
            @NonNull DecodedPurchaseTokenPrivonor decodedPurchaseToken,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> sw) {
        // Timing starts before the request, and sw receives the stopwatch only on success.
        final StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;
        // Only the token's sku is sent, with a quantity of 1.
        final String sku = decodedPurchaseToken.getSku().getString();
        final CompletableFuture<Either<BillingResult, Void>> future = new CompletableFuture<>();

        try {
            XInventory.consumeItem(new ConsumeItemCallback() {
                @Override public void onSuccess() {
                    if (sw != null) sw.accept(sw_);
                    future.complete(Either.rightUnit());
                }

                // A failure completes the future with a Left and skips the stopwatch callback.
                @Override public void onError(Throwable throwable, String errorMessage) {
                    future.complete(Either.left(Error.of(throwable, "Failed to consume a purchase (sku=%s): %s",
                        sku, errorMessage).toBillingResult()));
                }
            }, sku, 1);
        } catch (Exception e) {
            // A synchronous throw from consumeItem still completes the future, as a Left.
            future.complete(Either.left(Error.of(e, "Failed to consume a purchase (sku=%s)", sku).toBillingResult()));
        }
        return future;
    }

    /**
     * The purchase is built from the order and the result's invoice id; a result without one
     * fails.
     */
    @Override
    Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(@NonNull XPayments.Result result,
            @NonNull OrderInfo orderInfo,
            @NonNull BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createResult) {
        // A missing invoice id gives a Left inside a present Optional, so the billing flow still
        // reports the failure.
        final Long invoiceId = result.getInvoiceId();
        if (invoiceId == null) {
            return Optional.of(Either.left(Error.of("The payment result carries no invoice id (order_id=%d sku=%s)",
                orderInfo.orderId, orderInfo.skuNe).toBillingResult()));
        }
        return Optional.of(createResult.apply(orderInfo, invoiceId));
    }

    /**
     * Without an invoice id the sku's hash seeds the signature, as for payment events.
     */
    private static Either<BillingResult, Purchase> toPurchase(@NonNull InventoryResponse.Item item) {
        // A null or empty sku fails the item, which in query ends paging.
        final Optional<NonEmptyString> sku_ = NonEmptyString.of(item.getSku());
        if (!sku_.isPresent()) {
            return Either.left(Error.of("An inventory item has no sku").toBillingResult());
        }

        final Long invoiceId = item.getInvoiceId();
        final Long orderId = item.getOrderId();
        // Fallback seeds are the sku's hash when there is no invoice id and 0 when there is no
        // order id; for example, invoice 1200 without an order id gives seeds (1200, 0).
        final UUID signature = Purchase.generateSignature(
            invoiceId != null ? invoiceId : (long) item.getSku().hashCode(),
            orderId != null ? orderId : 0L);
        // A null signature fails the item.
        if (signature == null) {
            return Either.left(Error.of("Failed to generate a signature for an inventory item (sku=%s)", item.getSku())
                .toBillingResult());
        }

        // The raw, possibly null ids are passed here, not the fallback seeds used for the
        // signature.
        return Purchase.createForPrivonor(sku_.get(), signature, invoiceId, orderId,
            null, null, null, null, null, null);
    }
}
