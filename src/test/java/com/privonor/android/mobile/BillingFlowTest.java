/*
 * Drives launchBillingFlow end to end against a server that TestSupport starts once per class with
 * a three-item catalog. A flow starts ProxyActivity from the calling activity. openProxy builds
 * that proxy, which starts the pay station for a result, carrying the payment token in the
 * access_token query parameter. payStationAnswers visits that page on the server, feeds its result
 * code and data back to the proxy, and waits for the next onPurchasesUpdated. The order status set
 * through setOrderStatus decides what the client's status polling reports. Answers collect in a
 * list shared between the listener and the test code.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privonor.android.standin.StandInServer;
import com.privonor.android.store.XStore;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Buying through launchBillingFlow, with BillingFlowParams and with a payment token. The
 * payer's part is played on the stand-in's pay station page and handed back to ProxyActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingFlowTest {
    /**
     * Project id passed to the server's events endpoint in customParametersAtTheStore.
     */
    private static final int PROJECT = 7;
    /**
     * Shared by every test in the class; it is started in startServer and closed in stopServer.
     */
    private static StandInServer server;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Copy-on-write, so appends from the purchases listener and reads from idleUntil conditions
     * need no lock.
     */
    private final List<Answer> answers = new CopyOnWriteArrayList<>();
    private BillingClient client;
    /** The pay station page's last answer. */
    private StandInServer.PageResult page;

    /** One onPurchasesUpdated call. */
    private record Answer(BillingResult result, List<Purchase> purchases) {
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer(TestSupport.catalog(3));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @After
    public void endConnection() {
        // The null check covers a test that fails before connect assigns the client.
        if (client != null) client.endConnection();
    }

    /** Connects a client of a user of its own, polling a pending order every 10 ms, and authenticates it. */
    private void connect() {
        // Uniform takes the attempt limit first and the interval second, which matches the printed
        // form Uniform(maxNumAttempts=... intervalMillis=...) that ConfigTest checks; here that is
        // up to 20 attempts.
        client = TestSupport.connect(new Config(ConfigWithoutIntegration.Common.getDefault(), TestSupport.deviceLogin(),
                        ConfigWithoutIntegration.Payments.getDefault().withPendingOrderStatusQueryRetryProfileOverride(
                                new ConfigWithoutIntegration.Payments.RetryProfile.Uniform(
                                        PositiveInteger.create(20).getRightOrThrow(), PositiveInteger.create(10).getRightOrThrow())),
                        ConfigWithoutIntegration.Analytics.getDefault()),
                (result, purchases) -> answers.add(new Answer(result, purchases)));
    }

    /** The user's JWT, as the client holds it (authenticating it on the first call). */
    private String jwt() {
        // getAuthenticationToken answers through a callback, so the token is read once idleUntil
        // sees the reference set; customParametersAtTheStore sends it as the Bearer header.
        final AtomicReference<AuthToken> token = new AtomicReference<>();
        client.getAuthenticationToken((r, t) -> token.set(t));
        TestSupport.idleUntil(() -> token.get() != null);
        return token.get().getToken();
    }

    private BillingFlowParams.ProductDetailsParams product(String sku) {
        final AtomicReference<List<ProductDetails>> details = new AtomicReference<>();
        // Each query names exactly one product, so the first entry of the returned details is the
        // one for sku.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(List.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId(sku).build())).build(), (r, d) -> details.set(d));
        TestSupport.idleUntil(() -> details.get() != null);
        return BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get().get(0)).build();
    }

    /** Waits for the proxy the flow opens from the activity and builds it; it opens the pay station. */
    private ProxyActivity openProxy() {
        // The peek leaves the started intent queued so the condition can be checked again;
        // getNextStartedActivity then removes it, so a later flow from the same activity finds its
        // own proxy.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** The payment token the pay station was opened for. */
    private static String tokenOf(ProxyActivity proxy) {
        // This only peeks, so payStationAnswers can still take the same for-result intent
        // afterwards.
        return shadowOf(proxy).peekNextStartedActivityForResult().intent.getData().getQueryParameter("access_token");
    }

    /** Plays the payer on the pay station page, hands its answer back and waits for onPurchasesUpdated. */
    private Answer payStationAnswers(ProxyActivity proxy) throws Exception {
        // Taking the for-result intent removes it, so the next flow's pay station is the one found
        // next time.
        final Intent payStation = shadowOf(proxy).getNextStartedActivityForResult().intent;
        // Robolectric also lists it among all started activities; taken, so the next proxy is found.
        shadowOf(proxy).getNextStartedActivity();
        // visit loads the page the intent points to and captures the result code and data it
        // returns; the result is kept in page so assertPurchase and the tests can read its extras.
        page = StandInServer.PageResult.visit(payStation);
        // The count is taken before the result is delivered, so both the wait and the returned
        // answer refer to the answer this result causes, not an earlier one.
        final int before = answers.size();
        shadowOf(proxy).receiveResult(payStation, page.resultCode, page.data);
        TestSupport.idleUntil(() -> answers.size() > before);
        return answers.get(before);
    }

    /** Creates an order at the store for the client's user, set to the given status. */
    private static CreateOrderResponse createOrder(String sku, String status) {
        final AtomicReference<CreateOrderResponse> order = new AtomicReference<>();
        // Creates the order outside the billing flow; onError turns a store failure into an
        // AssertionError thrown from the callback.
        XStore.createOrderByItemSku(new CreateOrderCallback() {
            @Override public void onSuccess(CreateOrderResponse result) {
                order.set(result);
            }

            @Override public void onError(Throwable throwable, String errorMessage) {
                throw new AssertionError(errorMessage, throwable);
            }
        }, sku, null, 1, null);
        TestSupport.idleUntil(() -> order.get() != null);
        // The status is set right after creation, so when a flow later polls this order the server
        // already reports the chosen status.
        server.setOrderStatus(order.get().getOrderId(), status);
        return order.get();
    }

    /** One purchase of the order; its order id is the invoice id the pay station page gave. */
    private void assertPurchase(Answer answer, String sku, long orderId, String payload) {
        // The debug message is the assertion text, so a nonzero code shows its reason.
        assertEquals(answer.result().getDebugMessage(), 0, answer.result().getResponseCode());
        assertEquals(1, answer.purchases().size());
        final Purchase purchase = answer.purchases().get(0);
        assertEquals(List.of(sku), purchase.getProducts());
        // The original order id is the store's numeric order id as a string, while getOrderId
        // comes from the pay station's invoice_id extra, so the two ids have different sources.
        assertEquals(String.valueOf(orderId), purchase.getOriginalOrderId());
        assertEquals(page.data.getStringExtra("invoice_id"), purchase.getOrderId());
        assertEquals(payload, purchase.getDeveloperPayload());
    }

    /** The custom parameters the store holds for a paid order, read from its order_paid event. */
    private JSONObject customParametersAtTheStore(long orderId) throws Exception {
        // Events are fetched with the user's JWT. The loop returns the custom parameters of the
        // first event whose order id matches, and the AssertionError after the try is reached only
        // when no event matches.
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(server.getBaseUrl() + "/events?project_id=" + PROJECT).header("Authorization", "Bearer " + jwt()).build()).execute()) {
            // Each event must carry data.order.id and data.custom_parameters; a missing key makes
            // getJSONObject throw and fails the test.
            final JSONArray events = new JSONObject(response.body().string()).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                final JSONObject data = events.getJSONObject(i).getJSONObject("data");
                if (data.getJSONObject("order").getLong("id") == orderId) return data.getJSONObject("custom_parameters");
            }
        }
        throw new AssertionError("No event for order " + orderId);
    }

    @Test
    public void paramsBuyAPaidOrderWithTheirCustomParameters() throws Exception {
        connect();
        assertSame(BillingResultHelper.OK, client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(product("sku_1")))
                .setDeveloperPayload("payload-1").setExternalTransactionId("etid-1").setExternalTransactionToken("ett-1")
                .setObfuscatedAccountId("account-1").setObfuscatedProfileId("profile-1")
                .setPaymentMethodId(1380).setTrackingId("track_1").build()));

        final ProxyActivity proxy = openProxy();
        // The server links the proxy's access token to the order this flow created; marking that
        // order done before the page answers lets the status poll report it as a purchase.
        final long orderId = server.orderIdForToken(tokenOf(proxy));
        server.setOrderStatus(orderId, "done");
        assertPurchase(payStationAnswers(proxy), "sku_1", orderId, "payload-1");
        final JSONObject custom = customParametersAtTheStore(orderId);
        assertEquals("payload-1", custom.getString("custom_payload"));
        assertEquals("etid-1", custom.getString("custom_etid"));
        assertEquals("account-1", custom.getString("custom_oaid"));
        assertEquals("profile-1", custom.getString("custom_opid"));
        assertEquals("track_1", custom.getString("custom_tid"));
    }

    @Test
    public void aPayStationCancelIsCheckedByPollingTheOrderStatus() throws Exception {
        connect();
        // The same params serve both flows below, and each flow opens its own proxy and its own
        // order.
        final BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(product("sku_2"))).build();

        // Unpaid: the order stays CREATED, and polling gives up after six identical answers.
        client.launchBillingFlow(activity, params);
        ProxyActivity proxy = openProxy();
        final String unpaid = tokenOf(proxy);
        // Although the page answers CANCELLED, the client still polls the order status; the result
        // is code 6, with the observed status in the debug message and null purchases.
        final Answer failed = payStationAnswers(proxy);
        assertEquals("CANCELLED", page.data.getStringExtra("status"));
        assertEquals(6, failed.result().getResponseCode());
        assertTrue(failed.result().getDebugMessage(), failed.result().getDebugMessage().contains("status=CREATED"));
        assertNull(failed.purchases());
        // Counts the status requests made with this token in the server's request log: exactly
        // six, which is fewer than the 20 attempts the retry profile allows.
        assertEquals(6, server.getRequestLog().stream()
                .filter(r -> r.equals("GET /paystation2/api/payments/status?access_token=" + unpaid)).count());

        // Canceled: code 1.
        client.launchBillingFlow(activity, params);
        proxy = openProxy();
        // The status is set before the page result is delivered, so the status poll sees the
        // cancellation.
        server.setOrderStatus(server.orderIdForToken(tokenOf(proxy)), "canceled");
        assertEquals(1, payStationAnswers(proxy).result().getResponseCode());
    }

    @Test
    public void aPaymentTokenReportsThePaidOrderOrCode1WhenCanceled() throws Exception {
        connect();
        // The paid order is made outside the flow; launching with its token must open the pay
        // station for that same token.
        final CreateOrderResponse paid = createOrder("sku_0", "paid");
        assertSame(BillingResultHelper.OK, client.launchBillingFlow(activity, paid.getToken(), "payload-2"));
        final ProxyActivity proxy = openProxy();
        assertEquals(paid.getToken(), tokenOf(proxy));
        // The payload passed to the token overload comes back as the purchase's developer payload.
        assertPurchase(payStationAnswers(proxy), "sku_0", paid.getOrderId(), "payload-2");

        // A null payload is accepted, and a canceled order yields code 1 here just as in the
        // params flow.
        client.launchBillingFlow(activity, createOrder("sku_0", "canceled").getToken(), null);
        assertEquals(1, payStationAnswers(openProxy()).result().getResponseCode());
    }

    @Test
    public void anEmptyOrLongerProductListAndABlankTokenAreRefusedAtOnce() {
        connect();
        // All three refusals are launchBillingFlow's return values, so no proxy is awaited. A
        // token made only of whitespace counts as blank.
        assertSame(BillingResultHelper.EMPTY_SKU_LIST, client.launchBillingFlow(activity, BillingFlowParams.newBuilder().build()));
        assertSame(BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED, client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(List.of(product("sku_0"), product("sku_1"))).build()));
        assertSame(BillingResultHelper.INVALID_PAYMENT_TOKEN, client.launchBillingFlow(activity, " ", null));
    }
}
