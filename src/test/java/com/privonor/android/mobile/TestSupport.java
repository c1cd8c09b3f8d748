package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privonor.android.standin.StandInHttp;
import com.privonor.android.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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
        System.setProperty(StandInHttp.PROPERTY, server.getBaseUrl());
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

    /**
     * Calls an async API and idles the main looper until its callback has answered.
     */
    static <T> T await(Consumer<Consumer<T>> call) {
        final AtomicReference<T> answer = new AtomicReference<>();
        call.accept(answer::set);
        idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * A device login with a device id of its own, so every test has a user of its own.
     */
    static Config.Integration.Privonor deviceLogin() {
        return Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forAutoJWT(
                ProjectId.create(7).getRightOrThrow(),
                LoginUuid.create("0b7c1a4e-2f1d-4a3b-9c8d-7e6f5a4b3c2d").getRightOrThrow(),
                Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.RANDOM_UUID, false));
    }

    /**
     * Builds a client with the default settings and this integration, connects it and waits until
     * it is authenticated.
     */
    static BillingClient connect(Config.Integration.Privonor integration, PurchasesUpdatedListener listener) {
        return connect(new Config(ConfigWithoutIntegration.Common.getDefault(), integration,
                ConfigWithoutIntegration.Payments.getDefault(), ConfigWithoutIntegration.Analytics.getDefault()), listener);
    }

    static BillingClient connect(Config config, PurchasesUpdatedListener listener) {
        final BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setConfig(config)
                .setListener(listener)
                .build();
        assertEquals(0, TestSupport.<BillingResult>await(done -> client.startConnection(done::accept)).getResponseCode());
        assertEquals(0, TestSupport.<BillingResult>await(done -> client.getAuthenticationToken((r, t) -> done.accept(r))).getResponseCode());
        return client;
    }
}
