package com.privonor.android.inventory;

import com.privonor.android.inventory.callbacks.ConsumeItemCallback;
import com.privonor.android.inventory.callbacks.GetInventoryCallback;
import com.privonor.android.inventory.entity.response.InventoryResponse;
import com.privonor.android.standin.StandInHttp;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the inventory SDK's XInventory: the items the user owns and their consumption, each
 * one HTTP request to the stand-in server (see StandInServer) with the user's token given to
 * {@link #init}. Failures reach the callback's {@code onError}; nothing here throws.
 */
public final class XInventory {
    private static volatile int projectId;
    private static volatile String authToken;

    private XInventory() {
    }

    /** Sets the store project and the user's token used by every later call. */
    public static void init(int projectId, String authToken) {
        XInventory.projectId = projectId;
        XInventory.authToken = authToken;
    }

    /** Gets one page ({@code limit} from {@code offset}) of the items the user owns. */
    public static void getInventory(GetInventoryCallback callback, int limit, int offset) {
        StandInHttp.send(
            url -> url.addPathSegments("api/v2/project/" + projectId + "/user/inventory/items")
                .addQueryParameter("limit", String.valueOf(limit))
                .addQueryParameter("offset", String.valueOf(offset)),
            authToken, null,
            json -> {
                final JSONArray array = json.getJSONArray("items");
                final List<InventoryResponse.Item> items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); ++i) {
                    final JSONObject item = array.getJSONObject(i);
                    items.add(new InventoryResponse.Item(item.getString("sku"), item.getLong("quantity"),
                        item.has("order_id") ? item.getLong("order_id") : null,
                        item.has("invoice_id") ? item.getLong("invoice_id") : null));
                }
                return new InventoryResponse(items, json.getBoolean("has_more"));
            },
            callback::onSuccess, callback::onError);
    }

    /** Consumes {@code quantity} of an owned item; fails when the user owns fewer. */
    public static void consumeItem(ConsumeItemCallback callback, String sku, int quantity) {
        final RequestBody body;
        try {
            body = RequestBody.create(new JSONObject().put("sku", sku).put("quantity", quantity).toString(),
                MediaType.get("application/json"));
        } catch (Exception e) {
            callback.onError(e, "Failed to build the consume request: " + e.getMessage());
            return;
        }
        StandInHttp.send(
            url -> url.addPathSegments("api/v2/project/" + projectId + "/user/inventory/item/consume"),
            authToken, body, json -> json, json -> callback.onSuccess(), callback::onError);
    }
}
