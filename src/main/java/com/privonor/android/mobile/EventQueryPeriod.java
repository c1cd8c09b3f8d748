/*
 * Wraps a period in milliseconds as a value object that is compared and hashed by that number.
 * create accepts only periods above zero and returns an Error on the left otherwise, while one()
 * hands out a shared 1 ms instance.
 */
package com.privonor.android.mobile;

public final class EventQueryPeriod {
    /**
     * Holder class: the JVM builds the shared instance when one() first touches this class.
     */
    private static final class OnePeriodHolder {
        public static final EventQueryPeriod instance = new EventQueryPeriod(1);
    }

    private final long periodMillis;

    /**
     * Package-private and without the check in create, so it accepts any value.
     */
    EventQueryPeriod(long periodMillis) {
        this.periodMillis = periodMillis;
    }

    public static Either<Error, EventQueryPeriod> create(long periodMillis) {
        return Either.ofBoolean(
                periodMillis > 0L,
                () -> Error.of("Period must be greater than 0"),
                () -> new EventQueryPeriod(periodMillis)
        );
    }

    public static EventQueryPeriod one() {
        return OnePeriodHolder.instance;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EventQueryPeriod))
            return false;
        else {
            EventQueryPeriod otherPeriod = (EventQueryPeriod) other;
            return periodMillis == otherPeriod.periodMillis;
        }
    }

    public long getPeriodMillis() {
        return periodMillis;
    }

    /**
     * Strict comparison: equal periods give false.
     */
    public boolean greater(EventQueryPeriod other) {
        return periodMillis > other.periodMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(periodMillis);
    }
}
