/*
 * Prebuilt BillingResult values that the client returns instead of creating new ones.
 * BillingResult's fields are final, so one instance can be handed to many callers.
 */
package com.privonor.android.mobile;

/**
 * The fixed results of the billing client. The codes follow Play Billing's response codes: 0 OK,
 * -1 service disconnected, -2 feature not supported, 5 developer error.
 */
final class BillingResultHelper {
    private BillingResultHelper() {
    }

    static final BillingResult OK = BillingResult.create(0, "OK");

    /**
     * Code 5 marks a caller mistake: starting a connection while one is already in progress.
     */
    static final BillingResult ALREADY_CONNECTING = BillingResult.create(5, "Client is already being connected");
    /**
     * Same code -1 that BillingResult.forWrongState uses.
     */
    static final BillingResult SERVICE_DISCONNECTED = BillingResult.create(-1, "Client has been closed and can't be used anymore");

    static final BillingResult SUBSCRIPTIONS_UNSUPPORTED = BillingResult.create(-2, "Subscriptions are not supported");
    static final BillingResult SUBSCRIPTIONS_UPDATE_UNSUPPORTED = BillingResult.create(-2, "Subscription updates are not supported");
    static final BillingResult PRICE_CHANGE_CONFIRMATION_UNSUPPORTED = BillingResult.create(-2, "Price change confirmation is not supported");
    static final BillingResult INAPP_MESSAGES_UNSUPPORTED = BillingResult.create(-2, "In-app messages are not supported");
    static final BillingResult BILLING_CONFIG_UNSUPPORTED = BillingResult.create(-2, "Billing config is not supported");
    static final BillingResult ALTERNATE_BILLING_UNSUPPORTED = BillingResult.create(-2, "Alternative billing is not supported");
    /**
     * Unlike the unsupported features above, an unrecognized feature name is a developer error, 5,
     * not -2.
     */
    static final BillingResult UNKNOWN_FEATURE = BillingResult.create(5, "Unknown feature");

    static final BillingResult INVALID_PAYMENT_TOKEN = BillingResult.create(5, "Payment token is empty");
    static final BillingResult EMPTY_SKU_LIST = BillingResult.create(5, "Product list is empty");
    /**
     * -2 rather than 5: a list longer than one is valid input that this client doesn't support.
     */
    static final BillingResult MULTI_ITEM_PURCHASES_UNSUPPORTED = BillingResult.create(-2, "Only one product can be bought at a time");

    static final BillingResult NOT_SUPPORTED = BillingResult.create(-2, "Not supported");
}
