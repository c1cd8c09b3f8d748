package com.privonor.android.store.entity.response.payment;

/**
 * Stand-in for the store SDK's CreateOrderResponse: a created order's id and its pay station
 * access token.
 */
public final class CreateOrderResponse {
    private final long orderId;
    private final String token;

    public CreateOrderResponse(long orderId, String token) {
        this.orderId = orderId;
        this.token = token;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }
}
