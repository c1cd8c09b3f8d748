/*
 * Checks how purchases reach the app from the polled events of the client's event manager. connect
 * sets the default poll period, the profile applied while purchases are expected, and an event
 * listener that records each event and reports whether it consumed it. Orders are paid directly on
 * the shared server through PurchasesQueryTest.payOrder, or through a billing flow in buy. The
 * resulting purchases arrive in onPurchasesUpdated and in later purchase queries. idleFor runs the
 * main looper for a stretch of wall-clock time so timed polls can fire, and eventQueries counts
 * polls in the server's request log.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privonor.android.standin.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Purchases read from the event manager's polled events (Events config).
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static StandInServer server;
    /**
     * Written from the event listener and read in idleUntil conditions, hence a copy-on-write
     * list.
     */
    private final List<PrivonorEvent> seen = new CopyOnWriteArrayList<>();
    private final List<Purchase> updated = new CopyOnWriteArrayList<>();
    private BillingClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer(TestSupport.catalog(5));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @After
    public void endConnection() {
        // There is no null check here because every test in this class calls connect first.
        client.endConnection();
    }

    /** Connects with an app event listener that records each event and answers listenerConsumes. */
    private void connect(boolean listenerConsumes, Long defaultPeriodMillis, EventQueryProfile ifExpectingPurchases) {
        // Null periods or profiles go straight to the builder, leaving that part of polling unset.
        // The add is the left operand of the &&, so every event is recorded whatever
        // listenerConsumes is.
        client = TestSupport.connect(TestSupport.deviceLogin().withEvents(Config.Integration.Privonor.Events.newBuilder()
                        .withDefaultQueryPeriodMillis(defaultPeriodMillis)
                        .withQueryProfileIfExpectingPurchases(ifExpectingPurchases)
                        .withEventListener(event -> seen.add(event) && listenerConsumes)
                        .build()),
                (r, purchases) -> {
                    // Answers with a null purchases list are skipped, so only delivered purchases
                    // are collected.
                    if (purchases != null) updated.addAll(purchases);
                });
    }

    private static void idleFor(long millis) throws InterruptedException {
        // Idles the main looper every 10 ms until the time is up; the sleep lets real time pass
        // between idles so delayed polls and server answers can come due.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Buys one item through the billing flow and hands back COMPLETED from the pay station, with the
     * order paid at the server first or not yet.
     */
    private long buy(Activity activity, String sku, boolean paidFirst) {
        // TestSupport.await turns the product details callback into a return value.
        final ProductDetails details = TestSupport.<ProductDetails>await(done -> client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(List.of(
                        QueryProductDetailsParams.Product.newBuilder().setProductId(sku).build())).build(),
                (r, list) -> done.accept(list.get(0))));
        assertEquals(0, client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(List.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())).build()).getResponseCode());
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The pay station intent is taken from the list of started activities, and its
        // access_token identifies the order the server created.
        final Intent payStation = shadowOf(proxy).getNextStartedActivity();
        final long orderId = server.orderIdForToken(payStation.getData().getQueryParameter("access_token"));
        // When paidFirst is false, the order is still unpaid when COMPLETED is reported, so only a
        // later poll can find it paid.
        if (paidFirst) server.setOrderStatus(orderId, "paid");
        // RESULT_OK with status COMPLETED is handed to the proxy, and buy returns without waiting
        // for any listener.
        shadowOf(proxy).receiveResult(payStation, Activity.RESULT_OK, new Intent().putExtra("status", "COMPLETED"));
        return orderId;
    }

    @Test
    public void aPaidOrderReachesTheEventListenerAndThePurchasesListenerWithoutAQuery() {
        connect(false, 100L, null);
        // The order is paid at the server with no billing flow; with a 100 ms default period, the
        // polling alone has to deliver it.
        final long orderId = PurchasesQueryTest.payOrder(server, "sku_1");

        TestSupport.idleUntil(() -> !seen.isEmpty() && !updated.isEmpty());
        // The first event is an OrderPaid for this order, and the delivered purchases equal what a
        // later purchase query returns, so the event path and the query path agree.
        assertEquals(orderId, ((PrivonorEvent.OrderPaid) seen.get(0)).getOrderId());
        assertEquals(List.of("sku_1"), updated.get(0).getProducts());
        assertEquals(updated, PurchasesQueryTest.query(client));
    }

    @Test
    public void consumeMarksTheEventProcessedSoTheNextPollNoLongerHasIt() {
        connect(false, 100L, null);
        PurchasesQueryTest.payOrder(server, "sku_1");
        TestSupport.idleUntil(() -> !updated.isEmpty());
        // The token of the purchase delivered from the event is the one consume takes and echoes
        // back.
        final String token = updated.get(0).getPurchaseToken();

        final PurchasesQueryTest.Answer<String> consumed = PurchasesQueryTest.consume(client, token);
        assertEquals(0, consumed.result().getResponseCode());
        assertEquals(token, consumed.value());
        // The query is repeated until it comes back empty, since the purchase drops out only after
        // a poll no longer returns the processed event.
        TestSupport.idleUntil(() -> PurchasesQueryTest.query(client).isEmpty());
    }

    @Test
    public void aListenerReturningTrueConsumesTheEvent() {
        connect(true, 100L, null);
        PurchasesQueryTest.payOrder(server, "sku_1");
        TestSupport.idleUntil(() -> !seen.isEmpty());

        // After the query comes back empty, seen still holds exactly one event, so no later poll
        // handed it to the listener again.
        TestSupport.idleUntil(() -> PurchasesQueryTest.query(client).isEmpty());
        assertEquals(1, seen.size());
    }

    @Test
    public void pollingStopsWhileTheMainActivityIsPausedAndResumesAfter() throws Exception {
        connect(false, 100L, null);
        final ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        // The app's activity is paused before the payment; no event arrives in the 600 ms that
        // follow despite the 100 ms period, and after resume the event does arrive.
        main.pause();
        idleFor(200);
        PurchasesQueryTest.payOrder(server, "sku_1");

        idleFor(600);
        assertTrue(seen.isEmpty());
        main.resume();
        TestSupport.idleUntil(() -> !seen.isEmpty());
    }

    private static long eventQueries() {
        return server.getRequestLog().stream().filter(r -> r.startsWith("GET /events")).count();
    }

    @Test
    public void reapplyingTheFastestProfileWithALongerPeriodSlowsPollingDown() throws Exception {
        // With no default period, only the profiles applied below drive the polling.
        connect(false, null, null);
        final PrivonorEventManager manager = ((BillingConnectionStatePrivonor.IAuthenticated) client.getBillingConnectionState())
                .getEventManager().get();
        // Both profiles share one name, so the second replaces the first: polling runs at 50 ms
        // for 300 ms, then at a 60 s period. After 200 ms to settle, 600 ms without a new /events
        // request shows the fast schedule was dropped.
        manager.applyQueryProfile("poll", EventQueryProfile.createInfinite(EventQueryPeriod.create(50).getRightOrThrow()));
        idleFor(300);
        manager.applyQueryProfile("poll", EventQueryProfile.createInfinite(EventQueryPeriod.create(60000).getRightOrThrow()));
        idleFor(200);

        final long queries = eventQueries();
        idleFor(600);
        assertEquals(queries, eventQueries());
    }

    @Test
    public void endConnectionShutsTheEventManagerDown() {
        connect(false, 100L, null);
        final PrivonorEventManager manager = ((BillingConnectionStatePrivonor.IAuthenticated) client.getBillingConnectionState())
                .getEventManager().get();
        // getAuthToken goes from set to null when endConnection runs, which shows the manager is
        // shut down along with the connection.
        assertNotNull(manager.getAuthToken());

        client.endConnection();
        assertNull(manager.getAuthToken());
    }

    @Test
    public void aCompletedPaymentIsReportedByItsEventOnlyWhileTheExpectingProfileLasts() throws Exception {
        // There is no default period, so events are polled only while this profile, applied when a
        // purchase is expected, is still running.
        connect(false, null, EventQueryProfile.create(EventQueryPeriod.create(100).getRightOrThrow(), 2, 0));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Paid only after the profile's two polls: the flow reports nothing and no poll is left.
        final long late = buy(activity, "sku_1", false);
        // At 100 ms per poll, waiting 600 ms lets the profile run out before the order is paid.
        idleFor(600);
        server.setOrderStatus(late, "paid");
        idleFor(600);
        assertTrue(updated.isEmpty());

        // The next completed payment applies the profile again, and its poll finds both.
        buy(activity, "sku_2", true);
        // Waiting for two purchases shows that the sku_1 order, paid while nothing was polling,
        // arrives together with sku_2; products lists them in that order.
        TestSupport.idleUntil(() -> updated.size() == 2);
        assertEquals(List.of("sku_1", "sku_2"), PurchasesQueryTest.products(updated));
    }
}
