package com.privonor.android.store.entity.request.payment;

/**
 * Stand-in for the store SDK's UiMobileProjectSettingHeader: the pay station's header on mobile
 * (close button shown or not, and its icon).
 */
public final class UiMobileProjectSettingHeader {
    private final boolean closeButtonVisible;
    private final String closeButtonIcon;

    public UiMobileProjectSettingHeader(boolean closeButtonVisible, String closeButtonIcon) {
        this.closeButtonVisible = closeButtonVisible;
        this.closeButtonIcon = closeButtonIcon;
    }

    public String getCloseButtonIcon() {
        return closeButtonIcon;
    }

    boolean isCloseButtonVisible() {
        return closeButtonVisible;
    }
}
