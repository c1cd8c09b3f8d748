package com.privonor.android.store.entity.response.order;

/**
 * Stand-in for the store SDK's OrderResponse: an order's status as the store reports it.
 */
public final class OrderResponse {
    /** The store's order statuses. */
    public enum Status {
        NEW,
        PAID,
        DONE,
        CANCELED
    }

    private final Status status;

    public OrderResponse(Status status) {
        this.status = status;
    }

    /** The order's status, or null when the store sent one this SDK does not know. */
    public Status getStatus() {
        return status;
    }
}
