package com.privonor.android.store.callbacks;

import com.privonor.android.store.entity.response.order.OrderResponse;

/**
 * Stand-in for the store SDK's GetOrderCallback: receives the outcome of an order query, exactly
 * one call per request.
 */
public interface GetOrderCallback {
    void onSuccess(OrderResponse result);

    void onError(Throwable throwable, String errorMessage);
}
