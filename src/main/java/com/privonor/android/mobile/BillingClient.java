/*
 * Public entry point: the Builder collects a Context, a Config and a PurchasesUpdatedListener,
 * reduces the config's integration to a Config.Integration.Privonor and wraps it with a new
 * ThreadPool in a BillingClientImplPrivonor. After that every public method forwards its arguments
 * and result unchanged to mImpl, so behaviour, threading and error codes come from that
 * implementation. FeatureType gives the accepted names for isFeatureSupported.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Optional;

/**
 * The billing client an app uses. It is built from the app's Context, a Config and a
 * purchases-updated listener, and hands every call to the implementation picked from the config's
 * integration.
 */
public final class BillingClient {
    /**
     * The feature names isFeatureSupported answers for. Only PRODUCT_DETAILS is supported.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            // SOURCE retention: the StringDef only lets lint check the arguments; at run time any
            // string reaches isFeatureSupported.
            FeatureType.PRODUCT_DETAILS,
            FeatureType.SUBSCRIPTIONS,
            FeatureType.SUBSCRIPTIONS_UPDATE,
            FeatureType.PRICE_CHANGE_CONFIRMATION,
            FeatureType.IN_APP_MESSAGING,
            FeatureType.BILLING_CONFIG,
            FeatureType.ALTERNATIVE_BILLING_ONLY})
    public @interface FeatureType {
        // Only these string values are passed on; the constant names never reach the
        // implementation.
        String PRODUCT_DETAILS = "fff";
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
        String PRICE_CHANGE_CONFIRMATION = "priceChangeConfirmation";
        String IN_APP_MESSAGING = "bbb";
        String BILLING_CONFIG = "ggg";
        String ALTERNATIVE_BILLING_ONLY = "jjj";
    }

    /**
     * Package-private, so other classes in this package can reach the implementation directly.
     */
    final @NonNull IBillingClientImpl mImpl;

    /**
     * Private, so instances come only from Builder.build.
     */
    private BillingClient(@NonNull IBillingClientImpl impl) {
        mImpl = impl;
    }

    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final @NonNull Context context;
        /**
         * setConfig must be called before build, which reads config.getIntegration() with no null
         * check.
         */
        private Config config;
        private PurchasesUpdatedListener listener;

        private Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder setConfig(@NonNull Config config) {
            this.config = config;
            return this;
        }

        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Creates the client with its own thread pool. The integration must resolve to a Privonor
         * one: a GooglePlay integration resolves to its alternative integration, and Auto to the
         * first of its allowed integrations that resolves. Otherwise this throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            // Example: an Auto integration allowing [GooglePlay with a Privonor alternative A,
            // Privonor B] resolves to A, because GooglePlay resolves to its alternative and the
            // first present result wins. An empty allowed list gives empty, and then this throws.
            final Config.Integration.Privonor integration = resolvePrivonor(config.getIntegration())
                    .orElseThrow(() -> new IllegalArgumentException(
                            "The config's integration doesn't resolve to a Privonor integration: " + config.getIntegration().getClass().getSimpleName()));
            // Each build makes its own ThreadPool, so two clients never share one.
            return new BillingClient(new BillingClientImplPrivonor(integration,
                    new BillingClientImplArgsBase<ConfigWithoutIntegration>(context, config, listener, new ThreadPool())));
        }

        /**
         * Recursive: Auto tries each allowed integration in order, Privonor is taken as it is, and
         * GooglePlay defers to its alternative, which may itself be Auto or GooglePlay.
         */
        private static Optional<Config.Integration.Privonor> resolvePrivonor(@NonNull Config.Integration integration) {
            return integration.fold(
                    auto -> auto.getAllowedIntegrations().stream()
                            .map(Builder::resolvePrivonor)
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .findFirst(),
                    Optional::of,
                    googlePlay -> resolvePrivonor(googlePlay.getAlternativeIntegration()));
        }
    }

    public void startConnection(@NonNull BillingClientStateListener listener) {
        mImpl.startConnection(listener);
    }

    public void endConnection() {
        mImpl.endConnection();
    }

    public void getAuthenticationToken(@NonNull IAuthenticationTokenCallback callback) {
        mImpl.getAuthenticationToken(callback);
    }

    public IBillingConnectionState getBillingConnectionState() {
        return mImpl.getBillingConnectionState();
    }

    public BillingResult isFeatureSupported(@NonNull @FeatureType String feature) {
        return mImpl.isFeatureSupported(feature);
    }

    /**
     * The overload with a payment token hands the token and the optional developer payload
     * straight to the implementation.
     */
    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull String paymentToken, String developerPayload) {
        return mImpl.launchBillingFlow(activity, paymentToken, developerPayload);
    }

    public BillingResult launchBillingFlow(@NonNull Activity activity, @NonNull BillingFlowParams params) {
        return mImpl.launchBillingFlow(activity, params);
    }

    public void queryPurchasesAsync(@NonNull QueryPurchasesParams params, @NonNull PurchasesResponseListener listener) {
        mImpl.queryPurchasesAsync(params, listener);
    }

    public void queryPurchaseHistoryAsync(@NonNull QueryPurchaseHistoryParams params, @NonNull PurchaseHistoryResponseListener listener) {
        mImpl.queryPurchaseHistoryAsync(params, listener);
    }

    public void queryProductDetailsAsync(@NonNull QueryProductDetailsParams params, @NonNull ProductDetailsResponseListener listener) {
        mImpl.queryProductDetailsAsync(params, listener);
    }

    public void getBillingConfigAsync(@NonNull GetBillingConfigParams params, @NonNull BillingConfigResponseListener listener) {
        mImpl.getBillingConfigAsync(params, listener);
    }

    public void acknowledgePurchase(@NonNull AcknowledgePurchaseParams params, @NonNull AcknowledgePurchaseResponseListener listener) {
        mImpl.acknowledgePurchase(params, listener);
    }

    public void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeResponseListener listener) {
        mImpl.consumeAsync(params, listener);
    }

    public void validateAsync(@NonNull ValidateParams params, @NonNull ValidateResponseListener listener) {
        mImpl.validateAsync(params, listener);
    }
}
