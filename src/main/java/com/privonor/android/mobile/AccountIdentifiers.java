package com.privonor.android.mobile;

import androidx.annotation.Nullable;

/**
 * The obfuscated account and profile ids an app passed with a purchase; either may be null.
 */
public final class AccountIdentifiers {
    private final @Nullable String obfuscatedAccountId;
    private final @Nullable String obfuscatedProfileId;

    AccountIdentifiers(@Nullable String obfuscatedAccountId, @Nullable String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public @Nullable String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public @Nullable String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
