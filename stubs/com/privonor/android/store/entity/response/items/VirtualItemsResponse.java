package com.privonor.android.store.entity.response.items;

import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the store SDK's VirtualItemsResponse: one page of the store's virtual items.
 */
public final class VirtualItemsResponse {
    /** One virtual item of the store. */
    public static final class Item {
        private final String sku;
        private final String name;
        private final String description;
        private final String type;
        private final Price price;

        public Item(String sku, String name, String description, String type, Price price) {
            this.sku = sku;
            this.name = name;
            this.description = description;
            this.type = type;
            this.price = price;
        }

        public String getSku() {
            return sku;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        /** The item's price, or null for an item without one. */
        public Price getPrice() {
            return price;
        }
    }

    /** An item's price: a decimal amount and an ISO currency code. */
    public static final class Price {
        private final String amountDecimal;
        private final String currencyId;

        public Price(String amountDecimal, String currencyId) {
            this.amountDecimal = amountDecimal;
            this.currencyId = currencyId;
        }

        public String getAmountDecimal() {
            return amountDecimal;
        }

        public String getCurrencyId() {
            return currencyId;
        }
    }

    private final List<Item> items;
    private final Locale geoLocale;
    private final boolean hasMore;

    public VirtualItemsResponse(List<Item> items, Locale geoLocale, boolean hasMore) {
        this.items = items;
        this.geoLocale = geoLocale;
        this.hasMore = hasMore;
    }

    public List<Item> getItems() {
        return items;
    }

    /** The locale the store chose from the payer's location, or null. */
    public Locale getGeoLocale() {
        return geoLocale;
    }

    public boolean getHasMore() {
        return hasMore;
    }
}
