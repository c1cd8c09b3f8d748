package com.privonor.android.store.entity.request.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store SDK's UiProjectSetting: the pay station's look (size, theme and the
 * settings passed on unchanged). The no-argument form leaves all unset.
 */
public final class UiProjectSetting {
    private final String size;
    private final String theme;
    private final String version;
    private final String desktop;
    private final MobileSettings mobile;
    private final String licenseUrl;
    private final String mode;
    private final String userAccount;
    private final Boolean gpQuickPaymentButton;

    public UiProjectSetting() {
        this(null, null, null, null, null, null, null, null, null);
    }

    public UiProjectSetting(String size, String theme, String version, String desktop, MobileSettings mobile,
                            String licenseUrl, String mode, String userAccount, Boolean gpQuickPaymentButton) {
        this.size = size;
        this.theme = theme;
        this.version = version;
        this.desktop = desktop;
        this.mobile = mobile;
        this.licenseUrl = licenseUrl;
        this.mode = mode;
        this.userAccount = userAccount;
        this.gpQuickPaymentButton = gpQuickPaymentButton;
    }

    public String getSize() {
        return size;
    }

    public String getTheme() {
        return theme;
    }

    public String getVersion() {
        return version;
    }

    public String getDesktop() {
        return desktop;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public String getMode() {
        return mode;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public Boolean getGpQuickPaymentButton() {
        return gpQuickPaymentButton;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject().put("size", size).put("theme", theme).put("version", version)
            .put("desktop", desktop).put("license_url", licenseUrl).put("mode", mode)
            .put("user_account", userAccount).put("gp_quick_payment_button", gpQuickPaymentButton);
        if (mobile != null) {
            final JSONObject mobileJson = new JSONObject().put("mode", mobile.getMode()).put("footer", mobile.getFooter());
            if (mobile.getHeader() != null) {
                mobileJson.put("header", new JSONObject()
                    .put("close_button", mobile.getHeader().isCloseButtonVisible())
                    .put("close_button_icon", mobile.getHeader().getCloseButtonIcon()));
            }
            json.put("mobile", mobileJson);
        }
        return json;
    }
}
