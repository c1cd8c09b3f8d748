package com.privonor.android.mobile;

import androidx.annotation.NonNull;

/**
 * The outcome of an authentication: the authenticator holding the token. A plain AuthPayload keeps
 * a token obtained before; {@link WithNewToken} carries one that was newly obtained.
 */
class AuthPayload {
    @NonNull public final AuthenticatorWithToken authenticatorWithToken;

    AuthPayload(@NonNull AuthenticatorWithToken authenticatorWithToken) {
        this.authenticatorWithToken = authenticatorWithToken;
    }

    /**
     * A token newly obtained by a login, a refresh or a new request; the client initializes the
     * Privonor subsystems with it.
     */
    static final class WithNewToken extends AuthPayload {
        WithNewToken(@NonNull AuthenticatorWithToken authenticatorWithToken) {
            super(authenticatorWithToken);
        }
    }
}
