package com.privonor.android.store;

import com.privonor.android.standin.StandInHttp;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.callbacks.GetOrderCallback;
import com.privonor.android.store.callbacks.GetVirtualItemsCallback;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the store SDK's XStore: the store's virtual items, order creation and order status,
 * each one HTTP request to the stand-in server (see StandInServer) with the user's token given to
 * {@link #init}. Failures reach the callback's {@code onError}; nothing here throws.
 */
public final class XStore {
    private static volatile int projectId;
    private static volatile String authToken;

    private XStore() {
    }

    /** Sets the store project and the user's token used by every later call. */
    public static void init(int projectId, String authToken) {
        XStore.projectId = projectId;
        XStore.authToken = authToken;
    }

    /**
     * Gets one page of the store's virtual items ({@code count} from {@code offset}). The geo
     * locale is not served by the stand-in, so the response's is always null.
     */
    public static void getVirtualItems(GetVirtualItemsCallback callback, int count, int offset, String languageCode,
                                       Object unused, String countryCode, boolean requestGeoLocale) {
        StandInHttp.send(
            url -> {
                url.addPathSegments("api/v2/project/" + projectId + "/items/virtual_items")
                    .addQueryParameter("limit", String.valueOf(count))
                    .addQueryParameter("offset", String.valueOf(offset));
                if (languageCode != null) {
                    url.addQueryParameter("locale", languageCode);
                }
                if (countryCode != null) {
                    url.addQueryParameter("country", countryCode);
                }
                return url;
            },
            authToken, null,
            json -> {
                final JSONArray array = json.getJSONArray("items");
                final List<VirtualItemsResponse.Item> items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject item = array.getJSONObject(i);
                    final JSONObject price = item.optJSONObject("price");
                    items.add(new VirtualItemsResponse.Item(item.getString("sku"), item.optString("name"),
                        item.optString("description"), item.optString("type"),
                        price != null ? new VirtualItemsResponse.Price(price.getString("amount"), price.getString("currency")) : null));
                }
                return new VirtualItemsResponse(items, null, json.getBoolean("has_more"));
            },
            callback::onSuccess, callback::onError);
    }

    /** Creates an unpaid order of {@code quantity} of the item; the answer carries its pay station token. */
    public static void createOrderByItemSku(CreateOrderCallback callback, String sku, PaymentOptions options,
                                            long quantity, String externalTransactionToken) {
        final RequestBody body;
        try {
            body = RequestBody.create(new JSONObject()
                .put("quantity", quantity)
                .put("options", options != null ? options.toJson() : null)
                .put("external_transaction_token", externalTransactionToken)
                .toString(), MediaType.get("application/json"));
        } catch (Exception e) {
            callback.onError(e, "Failed to build the order request: " + e.getMessage());
            return;
        }
        StandInHttp.send(
            url -> url.addPathSegments("api/v2/project/" + projectId + "/payment/item").addPathSegment(String.valueOf(sku)),
            authToken, body,
            json -> new CreateOrderResponse(json.getLong("order_id"), json.getString("token")),
            callback::onSuccess, callback::onError);
    }

    /** Gets an order's status; a status this SDK does not know gives null. */
    public static void getOrder(GetOrderCallback callback, String orderId) {
        StandInHttp.send(
            url -> url.addPathSegments("api/v2/project/" + projectId + "/order").addPathSegment(String.valueOf(orderId)),
            authToken, null,
            json -> {
                final String status = json.optString("status").toUpperCase(Locale.ROOT);
                OrderResponse.Status known = null;
                for (OrderResponse.Status s : OrderResponse.Status.values()) {
                    if (s.name().equals(status)) {
                        known = s;
                    }
                }
                return new OrderResponse(known);
            },
            callback::onSuccess, callback::onError);
    }
}
