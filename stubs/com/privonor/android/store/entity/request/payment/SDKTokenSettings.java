package com.privonor.android.store.entity.request.payment;

/**
 * Stand-in for the store SDK's SDKTokenSettings: the external transaction token in an order's
 * settings.
 */
public final class SDKTokenSettings {
    private final String token;

    public SDKTokenSettings(String token) {
        this.token = token;
    }

    String getToken() {
        return token;
    }
}
