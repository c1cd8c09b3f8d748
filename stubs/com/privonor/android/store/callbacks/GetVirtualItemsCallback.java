package com.privonor.android.store.callbacks;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

/**
 * Stand-in for the store SDK's GetVirtualItemsCallback: receives the outcome of a page of virtual items, exactly
 * one call per request.
 */
public interface GetVirtualItemsCallback {
    void onSuccess(VirtualItemsResponse result);

    void onError(Throwable throwable, String errorMessage);
}
