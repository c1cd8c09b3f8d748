/*
 * Chains futures so that pages are requested one at a time: each page's continuation runs on the
 * given executor, adds its items to one list shared by every step, and then either recurses at
 * offset plus pageSize or completes. If a page future fails, the chain fails with it and no later
 * page is requested.
 */
package com.privonor.android.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;

/**
 * Fetches pages one after another, each at the offset after the last, until a page says it is the
 * last. The result is empty when no page gave anything.
 */
final class PagedFetcher {
    private PagedFetcher() {
    }

    /**
     * A page with hasMore false ends the chain; forFinished() with no items lets a caller stop
     * without adding anything.
     */
    static final class FetchResult<T> {
        private final List<T> items;
        private final boolean hasMore;

        private FetchResult(List<T> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }

        static <T> FetchResult<T> forFinished() {
            return new FetchResult<>(Collections.emptyList(), false);
        }

        static <T> FetchResult<T> forFinished(List<T> items) {
            return new FetchResult<>(items, false);
        }

        static <T> FetchResult<T> forContinue(List<T> items) {
            return new FetchResult<>(items, true);
        }
    }

    /**
     * fetchPage is called with (offset, count).
     */
    static <T> CompletableFuture<Optional<List<T>>> fetch(int pageSize, ExecutorService executor,
                                                         BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage) {
        // Starts at offset 0 with a fresh list; with pageSize 50 the pages are asked for at
        // (0,50), (50,50), (100,50) and so on, until one reports no more.
        return fetchFrom(0, pageSize, new ArrayList<>(), executor, fetchPage);
    }

    private static <T> CompletableFuture<Optional<List<T>>> fetchFrom(int offset, int pageSize, List<T> fetched, ExecutorService executor,
                                                                     BiFunction<Integer, Integer, CompletableFuture<FetchResult<T>>> fetchPage) {
        return fetchPage.apply(offset, pageSize).thenComposeAsync(page -> {
            // Only one continuation touches the list at a time, because each page is requested
            // only after the previous one has finished.
            fetched.addAll(page.items);
            // An empty total gives Optional.empty() rather than an empty list.
            return page.hasMore
                    ? fetchFrom(offset + pageSize, pageSize, fetched, executor, fetchPage)
                    : CompletableFuture.completedFuture(OptionalUtils.of(!fetched.isEmpty(), () -> fetched));
        }, executor);
    }
}
