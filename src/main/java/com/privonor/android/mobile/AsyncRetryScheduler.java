package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

final class AsyncRetryScheduler {

    /**
     * Shared by every retry loop in the process. It only times the re-runs.
     */
    private static final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    public static <T> CompletableFuture<Either<Failure, T>> run(
            RetryPolicy retryPolicy,
            @NonNull Supplier<CompletableFuture<Either<Action, T>>> retryBody
    ) {
        return runImpl(retryPolicy, retryBody);
    }

    /**
     * Uses the default exponential policy held in DefaultRetryPolicyHolder.
     */
    public static <T> CompletableFuture<Either<Failure, T>> run(@NonNull Supplier<CompletableFuture<Either<Action, T>>> retryBody) {
        return run(DefaultRetryPolicyHolder.instance, retryBody);
    }

    static <T> CompletableFuture<Either<Failure, T>> runImpl(
            @NonNull IRetryAttempt attempt,
            @NonNull Supplier<CompletableFuture<Either<Action, T>>> retryBody
    ) {
        // Completed exactly once by whichever attempt ends the loop. Later attempts forward their
        // own result into it through thenAcceptAsync.
        final CompletableFuture<Either<Failure, T>> resultFuture = new CompletableFuture<>();

        // A body that throws, or whose future fails, ends the loop as Aborted, so resultFuture
        // never stays pending.
        final Function<Throwable, Void> onThrown = throwable -> {
            resultFuture.complete(Either.left(new Failure.Aborted(Error.of(throwable))));
            return null;
        };

        // Execute the function.

        CompletableFuture.runAsync(() ->
                retryBody.get().thenAcceptAsync(result -> result.voidFold(action -> {
                    if (action instanceof Action.TryAgain) {
                        // The attempt object is immutable. tryAgain yields the successor state,
                        // and when it is empty this attempt's onExhausted supplier, if any,
                        // supplies the billing override.
                        OptionalUtils.voidFold(attempt.tryAgain(), nextAttempt -> {

                            // Re-schedule the function to be re-executed.

                            Logger.debug(String.format(Locale.getDefault(), "[AsyncRetryScheduler] Re-scheduling [%s]", nextAttempt.toString()));

                            // A retry only schedules a fresh runImpl, which hands the body
                            // straight to the common pool, so this single scheduler thread is
                            // never held by a body. The delay is the one the next attempt carries:
                            // 1.359 s becomes 1359 ms, with the fraction truncated by the cast.
                            scheduledExecutorService.schedule(
                                    () -> runImpl(nextAttempt, retryBody).thenAcceptAsync(resultFuture::complete),
                                    (long) (nextAttempt.getTimeoutInSecs() * 1000),
                                    TimeUnit.MILLISECONDS
                            );

                        }, () -> FutureUtils.completeAsLeft(resultFuture,
                                Failure.Exhausted.getInstance().withBillingResultOverride(
                                        attempt.getOnExhausted() != null ? attempt.getOnExhausted().get() : null
                                )
                        ));
                    } else if (action instanceof Action.Terminate) {
                        resultFuture.complete(Either.left(Failure.Terminated.of((Action.Terminate) action)));
                    } else {
                        // Any Action subtype other than TryAgain or Terminate ends the loop as
                        // Aborted instead of being retried.
                        resultFuture.complete(Either.left(new Failure.Aborted(Error.forMessage(String.format(
                                Locale.getDefault(),
                                "Unsupported async retry scheduler action: '%s'",
                                action.getClass().getSimpleName()
                        )))));
                    }
                }, value -> resultFuture.complete(Either.right(value)))).exceptionally(onThrown)
        ).exceptionally(onThrown);

        return resultFuture;
    }

    /**
     * The "return value" of the function body defining what the scheduler should do after the current iteration.
     */
    public static abstract class Action {
        public static TryAgain forTryAgain() {
            return TryAgain.getInstance();
        }
        
        public static Terminate forTerminate() {
            return Terminate.getInstance();
        }
        
        public static Terminate forTerminate(@NonNull Error error) {
            return forTerminate(error.message);
        }
        
        public static Terminate forTerminate(@NonNull String message) {
            return new Terminate(message);
        }

        public static final class TryAgain extends Action {
            /**
             * Stateless, so one shared instance serves every TryAgain.
             */
            private static final TryAgain INSTANCE = new TryAgain();

            public static TryAgain getInstance() {
                return INSTANCE;
            }
        }

        public static final class Terminate extends Action {
            /**
             * Shared message-less Terminate. Calls with a message create a new instance.
             */
            private static final Terminate INSTANCE = new Terminate();
            private final String message;

            @SuppressWarnings("UnusedReturnValue")
            public static Terminate getInstance() {
                return INSTANCE;
            }

            @NonNull
            public Optional<String> getMessage() {
                return Optional.ofNullable(message);
            }

            private Terminate() {
                this(null);
            }
            
            private Terminate(String message) {
                this.message = message;
            }
        }
    }

    /**
     * The wrapper we should use if the failure is a result of the retry loop.
     */
    public static abstract class Failure {
        public <T> T fold(
                Function<Aborted, T> onAborted,
                Function<Exhausted, T> onExhausted,
                Function<Terminated, T> onTerminated
        ) {
            // Anything that is neither Aborted nor Exhausted is cast to Terminated, so a new
            // Failure subtype must be added here too.
            if (this instanceof Aborted) {
                return onAborted.apply((Aborted) this);
            } else if (this instanceof Exhausted) {
                return onExhausted.apply((Exhausted) this);
            } else {
                return onTerminated.apply((Terminated) this);
            }
        }

        /**
         * Without an override, both Exhausted and Terminated map to code 6. Terminated uses its
         * message as the text.
         */
        public BillingResult toBillingResult() {
            return fold(
                    aborted -> aborted.error.toBillingResult(),
                    exhausted -> exhausted.getBillingResultOverride().orElse(BillingResult.create(
                            6,
                            "Exhausted all retries"
                    )),
                    terminated -> BillingResult.create(
                            6,
                            terminated.toString()
                    )
            );
        }

        public static final class Exhausted extends Failure {
            /**
             * The shared instance has no override. withBillingResultOverride returns a new
             * instance, and null is accepted and means no override.
             */
            private static final Exhausted INSTANCE = new Exhausted(null);
            private final BillingResult billingResultOverride;

            @NonNull
            public static Exhausted getInstance() {
                return INSTANCE;
            }

            @NonNull
            Optional<BillingResult> getBillingResultOverride() {
                return Optional.ofNullable(billingResultOverride);
            }

            @NonNull
            @Override
            public String toString() {
                return "Exhausted";
            }

            @NonNull
            public Exhausted withBillingResultOverride(@Nullable BillingResult billingResult) {
                return new Exhausted(billingResult);
            }

            private Exhausted(BillingResult billingResultOverride) {
                this.billingResultOverride = billingResultOverride;
            }
        }

        public static final class Aborted extends Failure {
            @NonNull public final Error error;

            Aborted(@NonNull Error error) {
                this.error = error;
            }

            @NonNull
            @Override
            public String toString() {
                return "Aborted: " + error;
            }
        }

        public static final class Terminated extends Failure {
            private static final Terminated INSTANCE = new Terminated();
            private final String message;

            @NonNull
            public static Terminated of(@NonNull Action.Terminate action) {
                // A Terminate without a message maps to the shared INSTANCE, so no message-less
                // Terminated is allocated per failure.
                return OptionalUtils.fold(action.getMessage(), Terminated::new, () -> INSTANCE);
            }

            @NonNull
            public Optional<String> getMessage() {
                return NonEmptyString.of(message).map(NonEmptyString::getString);
            }

            @Override
            public String toString() {
                // Falls back to "Terminated" whenever getMessage is empty.
                return getMessage().orElse("Terminated");
            }

            private Terminated() {
                this(null);
            }

            private Terminated(String message) {
                this.message = message;
            }
        }
    }

    /**
     * The current retry state.
     */
    abstract static class IRetryAttempt {
        @Nullable
        abstract Supplier<BillingResult> getOnExhausted();

        @Nullable
        abstract Optional<IRetryAttempt> tryAgain();

        abstract float getTimeoutInSecs();

        @NonNull
        public abstract RetryPolicy withOnExhausted(@NonNull Supplier<BillingResult> onExhausted);
    }

    public static abstract class RetryPolicy extends IRetryAttempt {
        private final Supplier<BillingResult> onExhausted;

        protected RetryPolicy(Supplier<BillingResult> onExhausted) {
            this.onExhausted = onExhausted;
        }

        @NonNull public static Constant forConstant(int maxNumAttempts, float delayBetweenAttemptsInSecs) {
            // Starts at attemptIndex 0, which is the first run of the body, and has no onExhausted
            // supplier.
            return new Constant(0, maxNumAttempts, delayBetweenAttemptsInSecs, null);
        }

        @NonNull public static Exponential forExponential(
                float baseDelayInSecs,
                float maxDelayInSecs,
                float maxRandomExtraDelayInSecs,
                Integer maxNumAttempts
        ) {
            // Starts at attemptIndex 0 with nextDelayInSecs 0. The delay for each retry is
            // computed when tryAgain builds its successor.
            return new Exponential(baseDelayInSecs, maxDelayInSecs, maxRandomExtraDelayInSecs, maxNumAttempts, 0, 0, null);
        }

        @NonNull public static RetryPolicy fromProfile(@NonNull ConfigWithoutIntegration.Payments.RetryProfile profile) {
            // Millisecond values are turned into float seconds, for example 1500 becomes 1.5f. An
            // absent cap or extra delay is passed as -1.
            return Objects.requireNonNull(profile.fold(
                    uniform -> forConstant(uniform.getMaxNumAttempts(), uniform.getIntervalMillis() / 1000f),
                    backout -> forExponential(
                            backout.getBaseIntervalMillis() / 1000f,
                            backout.getMaxIntervalMillis() != null ? backout.getMaxIntervalMillis() / 1000f : -1,
                            backout.getMaxRandomExtraDelayMillis() != null ? backout.getMaxRandomExtraDelayMillis() / 1000f : -1,
                            backout.getMaxNumAttempts()
                    )
            ));
        }

        @Nullable
        @Override
        Supplier<BillingResult> getOnExhausted() {
            return onExhausted;
        }

        public static final class Constant extends RetryPolicy {
            private final int attemptIndex;
            private final int maxNumAttempts;
            private final float delayBetweenAttemptsInSecs;

            @NonNull
            @Override
            public String toString() {
                return String.format(
                        Locale.getDefault(),
                        "%s (attemptIndex=%d maxNumAttempts=%d delayBetweenAttemptsInSecs=%f)",
                        getClass().getSimpleName(),
                        attemptIndex,
                        maxNumAttempts,
                        delayBetweenAttemptsInSecs
                );
            }

            @Nullable
            @Override
            Optional<IRetryAttempt> tryAgain() {
                // attemptIndex starts at 0 for the first run, so maxNumAttempts counts all runs.
                // For example, 3 gives the first run plus 2 retries, and a value of 1 or less
                // gives no retries.
                final int nextAttemptIndex = attemptIndex + 1;
                return OptionalUtils.of(nextAttemptIndex < maxNumAttempts, () -> new Constant(
                        nextAttemptIndex,
                        maxNumAttempts,
                        delayBetweenAttemptsInSecs,
                        getOnExhausted()
                ));
            }

            @Override
            float getTimeoutInSecs() {
                return delayBetweenAttemptsInSecs;
            }

            @NonNull
            @Override
            public RetryPolicy withOnExhausted(@NonNull Supplier<BillingResult> onExhausted) {
                return new Constant(
                        attemptIndex,
                        maxNumAttempts,
                        delayBetweenAttemptsInSecs,
                        onExhausted
                );
            }

            private Constant(
                    int attemptIndex,
                    int maxNumAttempts,
                    float delayBetweenAttemptsInSecs,
                    Supplier<BillingResult> onExhausted
            ) {
                super(onExhausted);

                this.attemptIndex = attemptIndex;
                this.maxNumAttempts = maxNumAttempts;
                this.delayBetweenAttemptsInSecs = delayBetweenAttemptsInSecs;
            }
        }

        public static final class Exponential extends RetryPolicy {
            private final float baseDelayInSecs;
            private final float maxDelayInSecs;
            private final float maxRandomExtraDelayInSecs;
            private final Integer maxNumAttempts;

            private final int attemptIndex;
            private final float nextDelayInSecs;

            public String toString() {
                return String.format(
                        Locale.getDefault(),
                        "%s (attemptIndex=%d nextDelayInSecs=%f maxNumAttempts=%s maxDelayInSecs=%f maxRandomExtraDelayInSecs=%f)",
                        getClass().getSimpleName(),
                        attemptIndex,
                        nextDelayInSecs,
                        maxNumAttempts != null ? String.valueOf(maxNumAttempts) : "<unlimited>",
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs
                );
            }

            @Nullable
            @Override
            Optional<IRetryAttempt> tryAgain() {
                final int newAttemptIndex = attemptIndex + 1;

                // Unlike Constant, the first run is not counted. With maxNumAttempts 3, retries 1,
                // 2 and 3 are allowed and the 4th request is refused, for 4 runs in all. A null
                // maxNumAttempts means no limit.
                if (maxNumAttempts != null && newAttemptIndex > maxNumAttempts) {
                    return Optional.empty();
                }

                // actualMaxDelayInSecs only decides whether the capped branch below may be taken.
                // The returned delay is bounded by maxDelayInSecs through Math.min when a cap is
                // set; -1 means no cap.
                final float
                        randomDelayModifier = maxRandomExtraDelayInSecs > 0f ? MiscUtils.randomInclusive(maxRandomExtraDelayInSecs) : 0f,
                        actualMaxDelayInSecs = maxDelayInSecs + randomDelayModifier;

                // Once the maximum delay has been reached, stay there; otherwise grow exponentially.
                final double delay = actualMaxDelayInSecs > 0f && nextDelayInSecs >= maxDelayInSecs
                        ? maxDelayInSecs
                        : baseDelayInSecs * Math.exp(attemptIndex);

                return Optional.of(new Exponential(
                        baseDelayInSecs,
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs,
                        maxNumAttempts,
                        newAttemptIndex,
                        (float) (maxDelayInSecs > 0f ? Math.min(delay, maxDelayInSecs) : delay),
                        getOnExhausted()
                ));
            }

            @Override
            float getTimeoutInSecs() {
                return nextDelayInSecs;
            }

            @NonNull
            @Override
            public RetryPolicy withOnExhausted(@NonNull Supplier<BillingResult> onExhausted) {
                // Returns a copy that keeps the attempt index and pending delay and replaces only
                // the onExhausted supplier.
                return new Exponential(
                        baseDelayInSecs,
                        maxDelayInSecs,
                        maxRandomExtraDelayInSecs,
                        maxNumAttempts,
                        attemptIndex,
                        nextDelayInSecs,
                        onExhausted
                );
            }

            private Exponential(
                    float baseDelayInSecs,
                    float maxDelayInSecs,
                    float maxRandomExtraDelayInSecs,

                    Integer maxNumAttempts,

                    int attemptIndex,
                    float nextDelayInSecs,
                    Supplier<BillingResult> onExhausted
            ) {
                super(onExhausted);

                this.baseDelayInSecs = baseDelayInSecs;
                this.maxDelayInSecs = maxDelayInSecs;
                this.maxRandomExtraDelayInSecs = maxRandomExtraDelayInSecs;

                this.maxNumAttempts = maxNumAttempts;

                this.attemptIndex = attemptIndex;
                this.nextDelayInSecs = nextDelayInSecs;
            }
        }
    }

    /**
     * Holder class, so the default policy is built only when it is first used. That policy allows
     * 3 retries with delays of 0.5, about 1.36 and 3 seconds.
     */
    private static final class DefaultRetryPolicyHolder {
        @NonNull public static final RetryPolicy
                instance = RetryPolicy.forExponential(0.5f, 3f, 0.1f, 3);
    }
}
