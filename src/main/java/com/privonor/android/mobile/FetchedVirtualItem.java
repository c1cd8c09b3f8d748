package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.util.Locale;
import java.util.Optional;

/**
 * A virtual item fetched from the store, with the locale it was fetched for, if known.
 */
final class FetchedVirtualItem {
    private final @NonNull VirtualItemsResponse.Item virtualItem;
    private final @Nullable Locale locale;

    FetchedVirtualItem(@NonNull VirtualItemsResponse.Item virtualItem, @Nullable Locale locale) {
        this.virtualItem = virtualItem;
        this.locale = locale;
    }

    VirtualItemsResponse.Item getVirtualItem() {
        return virtualItem;
    }

    Optional<Locale> getLocale() {
        return Optional.ofNullable(locale);
    }
}
