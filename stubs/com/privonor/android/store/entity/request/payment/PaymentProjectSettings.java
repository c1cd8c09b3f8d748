package com.privonor.android.store.entity.request.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store SDK's PaymentProjectSettings: an order's pay station settings.
 */
public final class PaymentProjectSettings {
    private final UiProjectSetting ui;
    private final Integer paymentMethodId;
    private final String returnUrl;
    private final SettingsRedirectPolicy redirectPolicy;
    private final String externalId;
    private final Solution solution;
    private final SDKTokenSettings sdkTokenSettings;

    public PaymentProjectSettings(UiProjectSetting ui, Integer paymentMethodId, String returnUrl,
                                  SettingsRedirectPolicy redirectPolicy, String externalId, Solution solution,
                                  SDKTokenSettings sdkTokenSettings) {
        this.ui = ui;
        this.paymentMethodId = paymentMethodId;
        this.returnUrl = returnUrl;
        this.redirectPolicy = redirectPolicy;
        this.externalId = externalId;
        this.solution = solution;
        this.sdkTokenSettings = sdkTokenSettings;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("ui", ui != null ? ui.toJson() : null)
            .put("payment_method", paymentMethodId)
            .put("return_url", returnUrl)
            .put("redirect_policy", redirectPolicy != null ? redirectPolicy.toJson() : null)
            .put("external_id", externalId)
            .put("solution", solution != null ? solution.getName() : null)
            .put("sdk_token", sdkTokenSettings != null ? sdkTokenSettings.getToken() : null);
    }
}
