/*
 * Checks AsyncRetryScheduler in two parts: its retry policies, by following their tryAgain chains
 * and reading each attempt's delay, and its run loop, by giving it bodies that succeed after some
 * retries, terminate, keep asking to retry, or fail. Each run result is waited on for at most five
 * seconds, so a loop that never finishes fails the test instead of hanging it.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AsyncRetrySchedulerTest {
    /**
     * Follows tryAgain to the end and returns the number of runs the policy allows.
     */
    private static int countRuns(AsyncRetryScheduler.IRetryAttempt attempt) {
        // The policy itself is the first run and each present tryAgain adds one; forConstant(3,
        // ...) thus yields two further attempts before tryAgain comes back empty.
        int runs = 1;
        for (Optional<AsyncRetryScheduler.IRetryAttempt> next = attempt.tryAgain(); next.isPresent(); next = next.get().tryAgain()) {
            runs++;
        }
        return runs;
    }

    private static PositiveInteger positive(int value) {
        return PositiveInteger.create(value).getRightOrThrow();
    }

    @Test
    public void policiesCountTheirAttemptsAndDelays() {
        // Constant counts every run; Exponential counts only the retries.
        assertEquals(3, countRuns(AsyncRetryScheduler.RetryPolicy.forConstant(3, 0.2f)));
        // The trailing 3 becomes four runs, one first run plus three retries.
        assertEquals(4, countRuns(AsyncRetryScheduler.RetryPolicy.forExponential(0.5f, 3f, 0f, 3)));

        // Delays grow by a factor of e from 0.5 s: the first retry waits 0.5, the second 0.5·e ≈
        // 1.36, and the third's 0.5·e² ≈ 3.69 is above the 3 s maximum, so 3 is expected.
        final AsyncRetryScheduler.IRetryAttempt first = AsyncRetryScheduler.RetryPolicy.forExponential(0.5f, 3f, 0f, 3).tryAgain().get();
        final AsyncRetryScheduler.IRetryAttempt second = first.tryAgain().get();
        final AsyncRetryScheduler.IRetryAttempt third = second.tryAgain().get();
        assertEquals(0.5f, first.getTimeoutInSecs(), 1e-4f);
        assertEquals(0.5f * (float) Math.E, second.getTimeoutInSecs(), 1e-4f);
        assertEquals(3f, third.getTimeoutInSecs(), 1e-4f);

        // Without a maximum interval the delays keep growing instead of dropping to the -1 cap.
        final AsyncRetryScheduler.IRetryAttempt uncapped = AsyncRetryScheduler.RetryPolicy.fromProfile(
                new ConfigWithoutIntegration.Payments.RetryProfile.ExponentialBackout(positive(5), positive(200)))
                .tryAgain().get().tryAgain().get();
        // The profile's 200 gives a first delay of 0.2 s, so the second retry expects 0.2·e ≈ 0.54
        // s.
        assertEquals(0.2f * (float) Math.E, uncapped.getTimeoutInSecs(), 1e-4f);

        final AsyncRetryScheduler.RetryPolicy uniform = AsyncRetryScheduler.RetryPolicy.fromProfile(
                new ConfigWithoutIntegration.Payments.RetryProfile.Uniform(positive(2), positive(1500)));
        // Uniform(2, 1500) allows two runs, and its 1500 is read back in seconds as 1.5 on the
        // policy itself.
        assertEquals(2, countRuns(uniform));
        assertEquals(1.5f, uniform.getTimeoutInSecs(), 1e-4f);
    }

    @Test
    public void runEndsWithTheValueTerminateOrExhaustion() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        // The body asks to retry on calls one and two and returns "done" on the third, well inside
        // the five runs allowed.
        final Either<AsyncRetryScheduler.Failure, String> value = AsyncRetryScheduler.run(
                AsyncRetryScheduler.RetryPolicy.forConstant(5, 0.01f),
                () -> CompletableFuture.completedFuture(calls.incrementAndGet() < 3
                        ? Either.left(AsyncRetryScheduler.Action.forTryAgain())
                        : Either.right("done"))).get(5, TimeUnit.SECONDS);
        assertEquals("done", value.getRight());
        assertEquals(3, calls.get());

        final Either<AsyncRetryScheduler.Failure, String> terminated = AsyncRetryScheduler.<String>run(
                AsyncRetryScheduler.RetryPolicy.forConstant(5, 0.01f),
                () -> CompletableFuture.completedFuture(Either.left(AsyncRetryScheduler.Action.forTerminate("stop here"))))
                .get(5, TimeUnit.SECONDS);
        // forTerminate ends the run with response code 6 and its own text as the debug message.
        assertEquals(6, terminated.getLeft().toBillingResult().getResponseCode());
        assertEquals("stop here", terminated.getLeft().toBillingResult().getDebugMessage());

        // The counter is reused from the first run, so it is reset before counting again.
        calls.set(0);
        final Either<AsyncRetryScheduler.Failure, String> exhausted = AsyncRetryScheduler.<String>run(
                AsyncRetryScheduler.RetryPolicy.forConstant(2, 0.01f),
                () -> {
                    calls.incrementAndGet();
                    return CompletableFuture.completedFuture(Either.left(AsyncRetryScheduler.Action.forTryAgain()));
                }).get(5, TimeUnit.SECONDS);
        // Two calls are made before the run gives up, matching countRuns for forConstant(2).
        assertEquals(2, calls.get());
        assertEquals("Exhausted all retries", exhausted.getLeft().toBillingResult().getDebugMessage());

        final Either<AsyncRetryScheduler.Failure, String> overridden = AsyncRetryScheduler.<String>run(
                AsyncRetryScheduler.RetryPolicy.forConstant(2, 0.01f).withOnExhausted(() -> BillingResult.create(4, "gave up")),
                () -> CompletableFuture.completedFuture(Either.left(AsyncRetryScheduler.Action.forTryAgain())))
                .get(5, TimeUnit.SECONDS);
        // withOnExhausted supplies the result's code, here 4, while the failure stays an Exhausted
        // left.
        assertEquals(4, overridden.getLeft().toBillingResult().getResponseCode());
        assertFalse(overridden.isRight());
        assertTrue(overridden.getLeft() instanceof AsyncRetryScheduler.Failure.Exhausted);

        // A body that throws, or whose future fails, ends the run as Aborted.
        final Either<AsyncRetryScheduler.Failure, String> thrown = AsyncRetryScheduler.<String>run(
                AsyncRetryScheduler.RetryPolicy.forConstant(2, 0.01f),
                () -> { throw new IllegalStateException("broken body"); }).get(5, TimeUnit.SECONDS);
        // The exception's message is carried into the debug text.
        assertTrue(thrown.getLeft().toBillingResult().getDebugMessage().contains("broken body"));
        final Either<AsyncRetryScheduler.Failure, String> failed = AsyncRetryScheduler.<String>run(
                AsyncRetryScheduler.RetryPolicy.forConstant(2, 0.01f),
                () -> CompletableFuture.failedFuture(new IllegalStateException("failed future"))).get(5, TimeUnit.SECONDS);
        assertTrue(failed.getLeft() instanceof AsyncRetryScheduler.Failure.Aborted);
    }
}
