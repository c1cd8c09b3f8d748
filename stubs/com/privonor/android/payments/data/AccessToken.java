package com.privonor.android.payments.data;

/**
 * Stand-in for the payments SDK's AccessToken: the pay station's access token of one order.
 */
public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override public String toString() {
        return "AccessToken(token=" + token + ")";
    }
}
