package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * How often events are queried, and for how long: a profile expires after its maximum tick count
 * or its timeout, whichever comes first. A limit of zero or less disables that limit.
 */
public final class EventQueryProfile {
    @NonNull private final EventQueryPeriod period;
    private final long maxTickCount;
    private final long timeoutMillis;

    private EventQueryProfile(@NonNull EventQueryPeriod period, long maxTickCount, long timeoutMillis) {
        this.period = period;
        this.maxTickCount = maxTickCount;
        this.timeoutMillis = timeoutMillis;
    }

    public static EventQueryProfile create(@NonNull EventQueryPeriod period, long maxTickCount, long timeoutMillis) {
        return new EventQueryProfile(period, maxTickCount, timeoutMillis);
    }

    /**
     * One query at once.
     */
    static EventQueryProfile once() {
        return new EventQueryProfile(EventQueryPeriod.one(), 1, 0);
    }

    /**
     * Never expires.
     */
    static EventQueryProfile createInfinite(@NonNull EventQueryPeriod period) {
        return new EventQueryProfile(period, 0, 0);
    }

    @NonNull
    public EventQueryPeriod getPeriod() {
        return period;
    }

    public long getMaxTickCount() {
        return maxTickCount;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
