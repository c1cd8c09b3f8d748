package com.privonor.android.mobile;

/**
 * Gets every event that the event manager fetches.
 */
public interface IPrivonorEventListener {
    /**
     * @return true to consume the event
     */
    boolean onEvent(PrivonorEvent event);
}
