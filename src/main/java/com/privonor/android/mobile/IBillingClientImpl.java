/*
 * Stores one args object and exposes its config, context and purchase listener through
 * package-private getters that read it on every call. Concrete clients supply every abstract
 * operation: the connection lifecycle, tokens, feature checks, billing flows and the purchase,
 * product and config calls. They post listener callbacks through scheduleOnMainThread.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The base of a billing client implementation: it holds the client's arguments and declares the
 * calls BillingClient hands over.
 */
abstract class IBillingClientImpl {
    /**
     * Assigned once in the constructor and never replaced, so config, context and listener always
     * come from this one object.
     */
    private final @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> mArgs;

    IBillingClientImpl(@NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        mArgs = args;
    }

    ConfigWithoutIntegration getConfig() {
        return mArgs.getConfig();
    }

    Context getContext() {
        return mArgs.getContext();
    }

    PurchasesUpdatedListener getListener() {
        return mArgs.getListener();
    }

    /**
     * Posts the runnable to the main thread.
     */
    void scheduleOnMainThread(@NonNull Runnable runnable) {
        // The boolean returned by schedule is dropped, so a caller can't tell whether the post was
        // accepted.
        MainThreadScheduler.schedule(runnable);
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void getAuthenticationToken(IAuthenticationTokenCallback callback);

    public abstract IBillingConnectionState getBillingConnectionState();

    public abstract BillingResult isFeatureSupported(@BillingClient.FeatureType String feature);

    /**
     * This overload takes the payment token and developer payload directly instead of a
     * BillingFlowParams.
     */
    public abstract BillingResult launchBillingFlow(Activity activity, String paymentToken, String developerPayload);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void validateAsync(ValidateParams params, ValidateResponseListener listener);
}
