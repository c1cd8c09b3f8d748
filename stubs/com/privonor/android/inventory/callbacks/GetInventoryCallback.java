package com.privonor.android.inventory.callbacks;

import com.privonor.android.inventory.entity.response.InventoryResponse;

/**
 * Stand-in for the inventory SDK's GetInventoryCallback: receives one page of the user's owned
 * items, exactly one call per request.
 */
public interface GetInventoryCallback {
    void onSuccess(InventoryResponse result);

    void onError(Throwable throwable, String errorMessage);
}
