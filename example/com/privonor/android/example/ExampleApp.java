/*
 * Drives a BillingClient inside Robolectric against a local server started with a two-item
 * catalog, and prints each step's result: connect, query product details, run the purchase flow,
 * then query purchases. Each asynchronous callback stores its text in the shared answer slot, and
 * await runs the main looper until that text appears and takes it, so the steps run strictly one
 * after another. The purchase step needs the product details kept by the query step. The pay
 * station's answer is handed back to the proxy activity by the test itself.
 */
package com.privonor.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privonor.android.mobile.BillingClient;
import com.privonor.android.mobile.BillingFlowParams;
import com.privonor.android.mobile.BillingResult;
import com.privonor.android.mobile.Config;
import com.privonor.android.mobile.ConfigWithoutIntegration;
import com.privonor.android.mobile.LoginUuid;
import com.privonor.android.mobile.PositiveInteger;
import com.privonor.android.mobile.ProductDetails;
import com.privonor.android.mobile.ProjectId;
import com.privonor.android.mobile.ProxyActivity;
import com.privonor.android.mobile.Purchase;
import com.privonor.android.mobile.QueryProductDetailsParams;
import com.privonor.android.mobile.QueryPurchasesParams;
import com.privonor.android.standin.StandInHttp;
import com.privonor.android.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays an app that uses the library, against the stand-in server: connect, list products, buy
 * one (the pay station answers without payment), list purchases. Run it with the README's
 * command; it prints each step's result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * The one slot that every callback writes and await empties; await waits while it is null, so
     * a callback must store a non-null value.
     */
    private static final AtomicReference<Object> answer = new AtomicReference<>();

    /**
     * Polls up to 2000 rounds with a 10 ms sleep each, about 20 seconds, and returns null if no
     * answer came, which then prints as "null"; an interrupt surfaces as IllegalStateException.
     */
    private static Object await() {
        for (int i = 0; i < 2000 && answer.get() == null; i++) {
            // Runs the tasks posted to the main looper, where the listeners are called; without it
            // the answer slot would never be filled.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Clearing the slot here keeps one step's answer from satisfying the next await.
        return answer.getAndSet(null);
    }

    /**
     * The debug message is added only when non-empty, e.g. response code 0 with an empty message
     * gives "code 0".
     */
    private static String describe(BillingResult result) {
        return "code " + result.getResponseCode() + (result.getDebugMessage().isEmpty() ? "" : " (" + result.getDebugMessage() + ")");
    }

    @Test
    public void run() throws Exception {
        // Two virtual goods priced in EUR; the product query below also asks for no_such_item,
        // which this catalog lacks.
        final JSONArray catalog = new JSONArray()
                .put(new JSONObject().put("sku", "gold_pack").put("name", "Gold pack").put("type", "virtual_good")
                        .put("price", new JSONObject().put("amount", "4.99").put("currency", "EUR")))
                .put(new JSONObject().put("sku", "sword").put("name", "Sword").put("type", "virtual_good")
                        .put("price", new JSONObject().put("amount", "1.49").put("currency", "EUR")));
        // Port 0 lets the server choose a free port; its base URL is published under
        // StandInHttp.PROPERTY on the next line.
        final StandInServer server = StandInServer.start(0, catalog);
        System.setProperty(StandInHttp.PROPERTY, server.getBaseUrl());

        // Enables skipping non-existent products on query, which the no_such_item request relies
        // on. Authentication uses an auto JWT with a random UUID device id, kept in preferences
        // once made, and without forcing logout of existing JWTs. getRightOrThrow throws if a
        // value is rejected.
        final Config config = new Config(
                ConfigWithoutIntegration.Common.getDefault().withSkipNonExistentProductsOnQuery(true),
                Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forAutoJWT(
                        ProjectId.create(4242).getRightOrThrow(),
                        LoginUuid.create("3f1c9e52-8a4b-4c6d-9e0f-1a2b3c4d5e6f").getRightOrThrow(),
                        Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.RANDOM_UUID, false)),
                ConfigWithoutIntegration.Payments.getDefault().withPendingOrderStatusQueryRetryProfileOverride(
                        new ConfigWithoutIntegration.Payments.RetryProfile.Uniform(
                                PositiveInteger.create(10).getRightOrThrow(), PositiveInteger.create(100).getRightOrThrow())),
                ConfigWithoutIntegration.Analytics.getDefault());

        // setup() brings the activity to the resumed state; the activities it starts are inspected
        // after the purchase flow begins.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final BillingClient client = BillingClient.newBuilder(activity)
                .setConfig(config)
                .setListener((result, purchases) -> answer.set("onPurchasesUpdated: " + describe(result)
                        + (purchases != null ? " " + purchases.size() + " purchase(s)" : "")))
                .build();

        client.startConnection(result -> answer.set("startConnection: " + describe(result)));
        System.out.println(await());

        final AtomicReference<List<ProductDetails>> products = new AtomicReference<>();
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder().setProductId("gold_pack").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId("sword").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId("no_such_item").build())).build(),
                (result, details) -> {
                    // Set before answer, so once await returns, products already holds the list
                    // that launchBillingFlow reads.
                    products.set(details);
                    final StringBuilder text = new StringBuilder("queryProductDetailsAsync: " + describe(result));
                    if (details != null) {
                        for (ProductDetails d : details) {
                            text.append("\n  ").append(d.getProductId()).append(": ").append(d.getName())
                                    .append(", ").append(d.getPriceAmount()).append(' ').append(d.getPriceCurrencyCode());
                        }
                    }
                    answer.set(text);
                });
        // Prints the result line followed by one line per returned product, with its id, name,
        // price amount and currency.
        System.out.println(await());

        // launchBillingFlow returns its result at once and uses the first returned product;
        // products.get().get(0) throws if the query gave null or an empty list.
        System.out.println("launchBillingFlow: " + describe(client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(products.get().get(0)).build()))
                .setDeveloperPayload("example")
                .build())));
        // The user's part: the proxy activity opens, shows the pay station, and the payer leaves
        // without paying; the pay station's answer goes back to the proxy.
        Intent proxyIntent = null;
        // Polls up to 1000 rounds, 10 ms apart, for the activity the billing flow starts from the
        // host activity.
        for (int i = 0; i < 1000 && proxyIntent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            proxyIntent = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(10);
        }
        // Building the proxy with that intent runs its setup, which starts the pay station for a
        // result, read on the next line.
        final ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, proxyIntent).setup().get();
        final Intent payStation = shadowOf(proxy).getNextStartedActivityForResult().intent;
        System.out.println("pay station page: " + payStation.getData());
        // visit loads the pay station page and returns its result code and data intent; the data's
        // status extra is printed.
        final StandInServer.PageResult page = StandInServer.PageResult.visit(payStation);
        System.out.println("pay station answer: result " + page.resultCode + ", status " + page.data.getStringExtra("status"));
        // Delivers the pay station's answer to the proxy as if that activity had finished, which
        // leads to onPurchasesUpdated, awaited next.
        shadowOf(proxy).receiveResult(payStation, page.resultCode, page.data);
        System.out.println(await());

        // Default params; the purchase count and each purchase's products are added only when the
        // list is not null.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (result, purchases) -> {
            final StringBuilder text = new StringBuilder("queryPurchasesAsync: " + describe(result));
            if (purchases != null) {
                text.append(", ").append(purchases.size()).append(" purchase(s)");
                for (Purchase p : purchases) {
                    text.append("\n  ").append(p.getProducts());
                }
            }
            answer.set(text);
        });
        System.out.println(await());

        // The connection is ended before the server is closed.
        client.endConnection();
        server.close();
    }
}
