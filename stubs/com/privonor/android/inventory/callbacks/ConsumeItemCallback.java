package com.privonor.android.inventory.callbacks;

/**
 * Stand-in for the inventory SDK's ConsumeItemCallback: receives the outcome of consuming an
 * owned item, exactly one call per request.
 */
public interface ConsumeItemCallback {
    void onSuccess();

    void onError(Throwable throwable, String errorMessage);
}
