package com.privonor.android.store.entity.request.payment;

/**
 * Stand-in for the store SDK's MobileSettings: the pay station's mobile layout (mode, header,
 * footer). The no-argument form leaves all unset.
 */
public final class MobileSettings {
    private final String mode;
    private final UiMobileProjectSettingHeader header;
    private final String footer;

    public MobileSettings() {
        this(null, null, null);
    }

    public MobileSettings(String mode, UiMobileProjectSettingHeader header, String footer) {
        this.mode = mode;
        this.header = header;
        this.footer = footer;
    }

    public String getMode() {
        return mode;
    }

    public String getFooter() {
        return footer;
    }

    UiMobileProjectSettingHeader getHeader() {
        return header;
    }
}
