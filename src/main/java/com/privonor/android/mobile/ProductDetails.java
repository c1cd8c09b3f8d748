package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.store.entity.response.items.VirtualItemsResponse;

import java.util.Locale;
import java.util.Optional;

/**
 * A product as an app shows it, taken from the store's virtual item: its id (the SKU), name,
 * description, type, and price with currency.
 */
public final class ProductDetails {
    private final @NonNull String productId;
    private final @Nullable String name;
    private final @Nullable String description;
    private final @Nullable String type;
    private final @NonNull String priceAmount;
    private final @NonNull String priceCurrencyCode;

    private ProductDetails(@NonNull String productId, @Nullable String name, @Nullable String description, @Nullable String type,
                           @NonNull String priceAmount, @NonNull String priceCurrencyCode) {
        this.productId = productId;
        this.name = name;
        this.description = description;
        this.type = type;
        this.priceAmount = priceAmount;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    /**
     * An item without a SKU, or without a price amount and currency, gives no product: the result
     * is code 4.
     */
    static Either<BillingResult, ProductDetails> fromFetchedVirtualItem(@NonNull FetchedVirtualItem fetchedVirtualItem) {
        final VirtualItemsResponse.Item item = fetchedVirtualItem.getVirtualItem();
        final Optional<VirtualItemsResponse.Price> price = Optional.ofNullable(item.getPrice())
                .filter(p -> p.getAmountDecimal() != null && p.getCurrencyId() != null);
        if (!NonEmptyString.of(item.getSku()).isPresent() || !price.isPresent()) {
            return Either.left(BillingResult.create(4, String.format(Locale.getDefault(),
                    "Virtual item has no SKU or no price, so it can't be offered as a product (sku=%s)", item.getSku())));
        }
        return Either.right(new ProductDetails(item.getSku(), item.getName(), item.getDescription(), item.getType(),
                price.get().getAmountDecimal(), price.get().getCurrencyId()));
    }

    /**
     * The store's SKU.
     */
    public @NonNull String getProductId() {
        return productId;
    }

    public @Nullable String getName() {
        return name;
    }

    public @Nullable String getDescription() {
        return description;
    }

    /**
     * The store's item type.
     */
    public @Nullable String getType() {
        return type;
    }

    /**
     * The price as the store's decimal string, for example "1.99".
     */
    public @NonNull String getPriceAmount() {
        return priceAmount;
    }

    /**
     * The price's currency code, for example "USD".
     */
    public @NonNull String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
