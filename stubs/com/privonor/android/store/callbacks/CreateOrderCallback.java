package com.privonor.android.store.callbacks;

import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

/**
 * Stand-in for the store SDK's CreateOrderCallback: receives the outcome of an order creation, exactly
 * one call per request.
 */
public interface CreateOrderCallback {
    void onSuccess(CreateOrderResponse result);

    void onError(Throwable throwable, String errorMessage);
}
