package com.privonor.android.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privonor.android.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the stand-in server and the main looper.
 */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Idles the main looper until done answers true; fails after about ten seconds.
     */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) {
            fail("Timed out waiting on the main looper");
        }
    }

    /**
     * Starts a stand-in server on a free loopback port and points the library at it.
     */
    static StandInServer startServer(JSONArray catalog) throws Exception {
        final StandInServer server = StandInServer.start(0, catalog);
        System.setProperty("privonor.server.url", server.getBaseUrl());
        return server;
    }

    /**
     * Items sku_0 to sku_{n-1}, named Item i, priced i + 0.99 USD.
     */
    static JSONArray catalog(int n) throws JSONException {
        final JSONArray items = new JSONArray();
        for (int i = 0; i < n; i++) {
            items.put(new JSONObject()
                    .put("sku", "sku_" + i)
                    .put("name", "Item " + i)
                    .put("description", "Description " + i)
                    .put("type", "virtual_good")
                    .put("price", new JSONObject().put("amount", i + ".99").put("currency", "USD")));
        }
        return items;
    }
}
