package com.privonor.android.store.entity.request.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store SDK's PaymentOptions: everything an order is created with besides its
 * item, sent to the store as JSON.
 */
public final class PaymentOptions {
    private final String currency;
    private final String locale;
    private final boolean isSandbox;
    private final PaymentProjectSettings settings;
    private final CustomParameters customParameters;
    private final TrackingId trackingId;

    /**
     * @param unused a setting this library always leaves unset (null)
     */
    public PaymentOptions(String currency, String locale, Object unused, boolean isSandbox,
                          PaymentProjectSettings settings, CustomParameters customParameters, TrackingId trackingId) {
        this.currency = currency;
        this.locale = locale;
        this.isSandbox = isSandbox;
        this.settings = settings;
        this.customParameters = customParameters;
        this.trackingId = trackingId;
    }

    /** The options as the store's order request carries them. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("currency", currency)
            .put("locale", locale)
            .put("sandbox", isSandbox)
            .put("settings", settings != null ? settings.toJson() : null)
            .put("custom_parameters", customParameters != null ? customParameters.toJson() : null)
            .put("tracking_id", trackingId != null ? trackingId.getValue() : null);
    }
}
