package com.privonor.android.mobile;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.payments.XPayments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Reads purchases from the event manager's order_paid and payment events, and consumes them by
 * marking their events processed. With external free purchase handling enabled, free purchases
 * are left to the app's own event listener and never become purchases here.
 */
final class PrivonorPurchaseManagerEvents extends PrivonorPurchaseManager {
    private final Config.Integration.Privonor.Events events;
    private final PrivonorEventManager eventManager;

    /**
     * Empty when the config has no profile for expecting purchases.
     */
    private final Optional<PrivonorEventManager.QueryProfileArgs> expectingPurchasesProfile;

    /**
     * Registers a listener on the event manager: each newly received purchase event goes to
     * onPurchase once, and the profile for expecting purchases is purged when one arrives. The
     * listener gives an empty result, so the event still reaches the app's listener.
     */
    PrivonorPurchaseManagerEvents(@NonNull Config.Integration.Privonor.Events events,
            @NonNull PrivonorEventManager eventManager,
            @NonNull Consumer<Either<Error, Purchase>> onPurchase) {
        this.events = events;
        this.eventManager = eventManager;
        this.expectingPurchasesProfile = Optional.ofNullable(events.getQueryProfileIfExpectingPurchases())
            .map(profile -> new PrivonorEventManager.QueryProfileArgs("__internal_expecting_purchases_query_profile__", profile));

        eventManager.addListener(event -> {
            toPurchase(event).ifPresent(purchase_ -> {
                purchase_.ifRight(p -> expectingPurchasesProfile.ifPresent(eventManager::purgeQueryProfile));
                onPurchase.accept(purchase_);
            });
            return Optional.empty();
        });
    }

    /**
     * Lists the purchases of the current events; events that fail to convert are logged and
     * skipped.
     */
    @Override
    CompletableFuture<Either<BillingResult, QueryResult>> query(@NonNull AuthToken authToken,
            @Nullable QueryPurchasesParams params,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> sw) {
        final StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;
        return FutureUtils.map(eventManager.getEvents(), r -> {
            if (sw != null) sw.accept(sw_);
            return r.mapBoth(Error::toBillingResult, events_ -> new QueryResult(toPurchases(events_)));
        }, threadPool.getExecutorService());
    }

    /**
     * Marks processed the event of the current purchase whose token is the one given. It fails
     * when no current purchase has that token.
     */
    @Override
    CompletableFuture<Either<BillingResult, Void>> consume(@NonNull AuthToken authToken,
            @NonNull ConsumeParams params,
            @NonNull DecodedPurchaseTokenPrivonor decodedPurchaseToken,
            @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> sw) {
        final StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;
        final CompletableFuture<Either<BillingResult, Void>> future = FutureUtils.flatMapRight(
            FutureUtils.mapLeft(eventManager.getEvents(), Error::toBillingResult, threadPool.getExecutorService()),
            events_ -> toPurchases(events_).stream()
                .filter(p -> TextUtils.equals(p.getPurchaseToken(), params.getPurchaseToken()))
                .findFirst()
                .flatMap(Purchase::getPurchaseEventId)
                .map(id -> FutureUtils.mapLeft(eventManager.consumeEvent(id), Error::toBillingResult, threadPool.getExecutorService()))
                .orElseGet(() -> FutureUtils.completedAsLeft(Error.of("No purchase event found for the purchase (%s)",
                    decodedPurchaseToken).toBillingResult())),
            threadPool.getExecutorService());

        if (sw == null) return future;
        return FutureUtils.map(future, r -> {
            sw.accept(sw_);
            return r;
        }, threadPool.getExecutorService());
    }

    /**
     * The purchase is reported by its event, not by the billing flow. While the profile for
     * expecting purchases is active, events are polled by it.
     */
    @Override
    Optional<Either<BillingResult, List<Purchase>>> completeBillingFlow(@NonNull XPayments.Result result,
            @NonNull OrderInfo orderInfo,
            @NonNull BiFunction<OrderInfo, Long, Either<BillingResult, List<Purchase>>> createResult) {
        expectingPurchasesProfile.ifPresent(eventManager::applyQueryProfile);
        return Optional.empty();
    }

    private List<Purchase> toPurchases(@NonNull List<PrivonorEvent> events_) {
        final List<Purchase> purchases = new ArrayList<>(events_.size());
        for (final PrivonorEvent event : events_) {
            toPurchase(event).ifPresent(purchase_ -> purchase_.voidFold(Logger::error, purchases::add));
        }
        return purchases;
    }

    /**
     * Empty for an event that is no purchase, and for a free purchase when free purchases are
     * handled externally.
     */
    private Optional<Either<Error, Purchase>> toPurchase(@NonNull PrivonorEvent event) {
        final Either<Error, Purchase> purchase_;
        if (event instanceof PrivonorEvent.OrderPaid) {
            purchase_ = ((PrivonorEvent.OrderPaid) event).toPurchase();
        } else if (event instanceof PrivonorEvent.Payment) {
            purchase_ = ((PrivonorEvent.Payment) event).toPurchase();
        } else {
            return Optional.empty();
        }
        return Optional.of(purchase_)
            .filter(r -> !(events.isExternalFreePurchaseHandlingEnabled() && r.asRight().map(Purchase::isFree).orElse(false)));
    }
}
