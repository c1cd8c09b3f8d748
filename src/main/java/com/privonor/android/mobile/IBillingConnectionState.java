package com.privonor.android.mobile;

/**
 * The connection state of a billing client, as BillingClient.getBillingConnectionState reports
 * it. Its toString() gives the state's name.
 */
public interface IBillingConnectionState {
    boolean isDisconnected();

    boolean isConnecting();

    boolean isConnected();

    /**
     * True for every state reached by authenticating.
     */
    boolean isAuthenticated();

    /**
     * Closed is terminal: a closed client can't be connected again.
     */
    boolean isClosed();

    /**
     * Runs the runnable at once unless this state is Closed.
     */
    void ifNotClosed(Runnable runnable);
}
