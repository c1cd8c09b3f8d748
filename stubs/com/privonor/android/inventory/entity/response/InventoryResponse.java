package com.privonor.android.inventory.entity.response;

import java.util.List;

/**
 * Stand-in for the inventory SDK's InventoryResponse: one page of the items a user owns.
 */
public final class InventoryResponse {
    /** An owned item: its sku, the quantity owned, and the latest paid order giving it. */
    public static final class Item {
        private final String sku;
        private final long quantity;
        private final Long orderId;
        private final Long invoiceId;

        public Item(String sku, long quantity, Long orderId, Long invoiceId) {
            this.sku = sku;
            this.quantity = quantity;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
        }

        public String getSku() {
            return sku;
        }

        public long getQuantity() {
            return quantity;
        }

        /** The store order id of the latest paid order of this sku, or null. */
        public Long getOrderId() {
            return orderId;
        }

        /** The invoice id of that order, or null. */
        public Long getInvoiceId() {
            return invoiceId;
        }
    }

    private final List<Item> items;
    private final boolean hasMore;

    public InventoryResponse(List<Item> items, boolean hasMore) {
        this.items = items;
        this.hasMore = hasMore;
    }

    public List<Item> getItems() {
        return items;
    }

    public boolean getHasMore() {
        return hasMore;
    }
}
