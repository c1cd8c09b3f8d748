package com.privonor.android.login;

/**
 * Stand-in for the login SDK's LoginConfig: the login project (its UUID) and the OAuth2 client
 * the login widget and token refreshes use.
 */
public final class LoginConfig {
    private final String loginId;
    private final int oauthClientId;

    public LoginConfig(String loginId, int oauthClientId) {
        this.loginId = loginId;
        this.oauthClientId = oauthClientId;
    }

    public String getLoginId() {
        return loginId;
    }

    public int getOauthClientId() {
        return oauthClientId;
    }
}
