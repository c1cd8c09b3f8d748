/*
 * Chains futures whose value is an Either, so callers compose steps without handling exceptions.
 * Small helpers fill a pending future or make an already finished one. The mapping and folding
 * helpers run their step on the given executor, while flatMapLeft and the executor-less
 * ifCompleted run on whichever thread completes the future, or on the caller's thread if it is
 * already done. runWithRetry combines mapLeft with AsyncRetryScheduler to repeat a body until the
 * scheduler stops.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Helpers over futures of Either. These futures don't complete exceptionally: failures are a
 * Left. The forms with an Executor run their function on it.
 */
final class FutureUtils {
    private FutureUtils() {
    }

    /**
     * Returns false and changes nothing if the future was already completed, so the first
     * completion wins.
     */
    static <A, B> boolean completeAsLeft(CompletableFuture<Either<A, B>> future, A value) {
        return future.complete(Either.left(value));
    }

    static <A, B> boolean completeAsRight(CompletableFuture<Either<A, B>> future, B value) {
        return future.complete(Either.right(value));
    }

    static <B> boolean completeAsError(CompletableFuture<Either<Error, B>> future, String message) {
        return completeAsLeft(future, Error.of(message));
    }

    static <B> boolean completeAsError(CompletableFuture<Either<Error, B>> future, String message, Throwable cause) {
        return completeAsLeft(future, Error.of(cause, message));
    }

    static <A, B> CompletableFuture<Either<A, B>> completedAsLeft(A value) {
        return CompletableFuture.completedFuture(Either.left(value));
    }

    static <A, B> CompletableFuture<Either<A, B>> completedAsRight(B value) {
        return CompletableFuture.completedFuture(Either.right(value));
    }

    static <T, U> CompletableFuture<U> map(CompletableFuture<T> future, Function<? super T, ? extends U> function, Executor executor) {
        return future.thenApplyAsync(function, executor);
    }

    static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(CompletableFuture<Either<A, B>> future,
                                                             Function<? super A, ? extends A1> function, Executor executor) {
        return map(future, e -> e.<A1>mapLeft(function::apply), executor);
    }

    static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(CompletableFuture<Either<A, B>> future,
                                                              Function<? super B, ? extends B1> function, Executor executor) {
        return map(future, e -> e.<B1>mapRight(function::apply), executor);
    }

    /**
     * A left is passed on unchanged and the function is not called.
     */
    static <A, B, C> CompletableFuture<Either<A, C>> flatMapRight(CompletableFuture<Either<A, B>> future,
                                                                Function<? super B, ? extends CompletableFuture<Either<A, C>>> function,
                                                                Executor executor) {
        // A left becomes an already completed future, so thenComposeAsync can flatten both
        // branches the same way; for a right, the function's future becomes the result.
        return future.thenComposeAsync(e -> e.fold(FutureUtils::<A, C>completedAsLeft, function::apply), executor);
    }

    static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(CompletableFuture<Either<A, B>> future,
                                                                 Function<? super A, ? extends CompletableFuture<Either<A1, B>>> function) {
        // No executor: the function runs on the completing thread, or at once on the caller's
        // thread if the future is already done.
        return future.thenCompose(e -> e.fold(function::apply, FutureUtils::<A1, B>completedAsRight));
    }

    static <A, B, U> CompletableFuture<U> fold(CompletableFuture<Either<A, B>> future, Function<? super A, ? extends U> left,
                                               Function<? super B, ? extends U> right, Executor executor) {
        return map(future, e -> e.<U>fold(left::apply, right::apply), executor);
    }

    static <A, B> void voidFold(CompletableFuture<Either<A, B>> future, Consumer<? super A> left, Consumer<? super B> right,
                                Executor executor) {
        future.thenAcceptAsync(e -> e.voidFold(left, right), executor);
    }

    static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> action) {
        future.thenAccept(action);
    }

    static <T> void ifCompleted(CompletableFuture<T> future, Consumer<? super T> action, Executor executor) {
        future.thenAcceptAsync(action, executor);
    }

    static <A, B> CompletableFuture<Either<A, Void>> dropRight(CompletableFuture<Either<A, B>> future, Executor executor) {
        // Keeps a left as it is and replaces any right value with null: Right(5) becomes
        // Right(null).
        return map(future, e -> e.<Void>mapRight(b -> null), executor);
    }

    /**
     * Runs the body under AsyncRetryScheduler's default policy, trying again after every failure.
     * When the attempts run out, the last failure is the result.
     */
    static <T> CompletableFuture<Either<BillingResult, T>> runWithRetry(Supplier<CompletableFuture<Either<BillingResult, T>>> body,
                                                                       Executor executor) {
        // Written by each failed attempt and read by the final mapping, which can run on another
        // executor thread; the AtomicReference makes the latest write visible there.
        final AtomicReference<BillingResult> lastFailure = new AtomicReference<>();
        return mapLeft(
                AsyncRetryScheduler.run(() -> mapLeft(body.get(), failure -> {
                    lastFailure.set(failure);
                    return AsyncRetryScheduler.Action.forTryAgain();
                }, executor)),
                failure -> lastFailure.get() != null ? lastFailure.get() : failure.toBillingResult(),
                executor);
    }
}
