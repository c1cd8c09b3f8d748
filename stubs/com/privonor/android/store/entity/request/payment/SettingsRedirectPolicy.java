package com.privonor.android.store.entity.request.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store SDK's SettingsRedirectPolicy: when and how the pay station returns to
 * the app.
 */
public final class SettingsRedirectPolicy {
    private final String redirectConditions;
    private final int delay;
    private final String statusForManualRedirection;
    private final String redirectButtonCaption;

    public SettingsRedirectPolicy(String redirectConditions, int delay, String statusForManualRedirection,
                                  String redirectButtonCaption) {
        this.redirectConditions = redirectConditions;
        this.delay = delay;
        this.statusForManualRedirection = statusForManualRedirection;
        this.redirectButtonCaption = redirectButtonCaption;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("redirect_conditions", redirectConditions).put("delay", delay)
            .put("status_for_manual_redirection", statusForManualRedirection)
            .put("redirect_button_caption", redirectButtonCaption);
    }
}
