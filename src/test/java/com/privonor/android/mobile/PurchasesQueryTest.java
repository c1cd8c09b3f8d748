/*
 * Drives a connected BillingClient through queryPurchasesAsync, consumeAsync and validateAsync,
 * with orders created through XStore and moved to a status directly on the local test server. Each
 * test connects a new client logged in under a random device id, so orders made by other tests
 * stay out of its inventory. The @After hook ends that connection. The static helpers turn
 * listener callbacks into return values through TestSupport.await, which idles the main looper.
 * createOrder calls XStore without initialising it, so every test connects first.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privonor.android.standin.StandInServer;
import com.privonor.android.store.XStore;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Purchases read from the inventory (no Events config), consumed and validated.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesQueryTest {
    /** A listener's answer: its result and the value that came with it. */
    record Answer<T>(BillingResult result, T value) {
    }

    /**
     * Started once for the class, so all tests share its orders; each client's own user keeps
     * their inventories apart.
     */
    private static StandInServer server;
    /**
     * Kept in a field so endConnection can close it even when a test fails midway.
     */
    private BillingClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer(TestSupport.catalog(60));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @After
    public void endConnection() {
        // The null check covers a test that fails before connect returns a client.
        if (client != null) client.endConnection();
    }

    /** Creates an order of one item for the client's user and sets it paid at the server. */
    static long payOrder(StandInServer server, String sku) {
        final long orderId = createOrder(sku);
        // Setting the status at the server is what turns the created order into an owned purchase.
        server.setOrderStatus(orderId, "paid");
        return orderId;
    }

    static long createOrder(String sku) {
        // await takes null as no answer yet, so this returns only once onSuccess delivers an id;
        // onError throws an AssertionError from inside the callback.
        return TestSupport.<Long>await(done -> XStore.createOrderByItemSku(new CreateOrderCallback() {
            @Override public void onSuccess(CreateOrderResponse result) {
                done.accept(result.getOrderId());
            }

            @Override public void onError(Throwable throwable, String errorMessage) {
                throw new AssertionError(errorMessage, throwable);
            }
        }, sku, null, 1, null));
    }

    static List<Purchase> query(BillingClient client) {
        final Answer<List<Purchase>> answer = TestSupport.await(done -> client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(),
                (r, p) -> done.accept(new Answer<>(r, p))));
        // Any non-zero code fails here, with the debug message as the assertion text.
        assertEquals(answer.result().getDebugMessage(), 0, answer.result().getResponseCode());
        return answer.value();
    }

    static List<String> products(List<Purchase> purchases) {
        // Sorting makes comparisons with List.of independent of the order the query returns
        // purchases in.
        return purchases.stream().flatMap(p -> p.getProducts().stream()).sorted().collect(Collectors.toList());
    }

    static Answer<String> consume(BillingClient client, String token) {
        // done receives the Answer record, which is never null, so await returns after the first
        // callback even when the token in it is null.
        return TestSupport.await(done -> client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                (r, t) -> done.accept(new Answer<>(r, t))));
    }

    private Answer<String> validate(String token) {
        return TestSupport.await(done -> client.validateAsync(ValidateParams.newBuilder().setPurchaseToken(token).build(),
                (r, t) -> done.accept(new Answer<>(r, t))));
    }

    @Test
    public void queryListsTheProductsOfPaidOrders() {
        client = TestSupport.connect(TestSupport.deviceLogin(), (r, p) -> {});
        payOrder(server, "sku_1");
        // This order stays unpaid and so must be missing from the query.
        createOrder("sku_2");
        payOrder(server, "sku_3");

        assertEquals(List.of("sku_1", "sku_3"), products(query(client)));
    }

    @Test
    public void queryPagesPastFiftyItemsAndConcurrentQueriesShareOneRequest() {
        client = TestSupport.connect(TestSupport.deviceLogin(), (r, p) -> {});
        // Fifty-one paid orders, one more than fifty, so the inventory has to be read in more than
        // one page.
        for (int i = 0; i < 51; i++) payOrder(server, "sku_" + i);

        final List<List<Purchase>> answers = new CopyOnWriteArrayList<>();
        // Both queries start before the looper is idled, so the second is issued while the first
        // is still pending; assertSame then shows both listeners got the very same list.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (r, p) -> answers.add(p));
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(), (r, p) -> answers.add(p));
        TestSupport.idleUntil(() -> answers.size() == 2);

        assertEquals(51, answers.get(0).size());
        assertSame(answers.get(0), answers.get(1));
    }

    @Test
    public void consumeTakesThePurchaseAwayAndFailsOnceNoneIsOwned() {
        client = TestSupport.connect(TestSupport.deviceLogin(), (r, p) -> {});
        payOrder(server, "sku_4");
        // The fresh user owns just this one paid order, so the first purchase is sku_4.
        final String token = query(client).get(0).getPurchaseToken();

        final Answer<String> consumed = consume(client, token);
        assertEquals(0, consumed.result().getResponseCode());
        assertEquals(token, consumed.value());
        // After a successful consume the purchase no longer appears in the inventory.
        assertTrue(query(client).isEmpty());

        // Consuming the same token again answers code 6 with a null token.
        final Answer<String> again = consume(client, token);
        assertEquals(6, again.result().getResponseCode());
        assertNull(again.value());
    }

    @Test
    public void consumeRefusesATokenThatDoesNotParse() {
        client = TestSupport.connect(TestSupport.deviceLogin(), (r, p) -> {});

        // A token that does not parse is refused with code 6.
        assertEquals(6, consume(client, "not a token").result().getResponseCode());
    }

    @Test
    public void validateAcceptsOnlyAPaidOrDoneOriginalOrder() {
        client = TestSupport.connect(TestSupport.deviceLogin(), (r, p) -> {});
        payOrder(server, "sku_1");
        // An order set to done counts as owned just as a paid one does, while the unpaid sku_3
        // order does not.
        server.setOrderStatus(createOrder("sku_2"), "done");
        final long unpaid = createOrder("sku_3");

        final List<Purchase> owned = query(client);
        assertEquals(List.of("sku_1", "sku_2"), products(owned));
        for (Purchase purchase : owned) {
            final Answer<String> valid = validate(purchase.getPurchaseToken());
            assertEquals(0, valid.result().getResponseCode());
            assertEquals(purchase.getPurchaseToken(), valid.value());
        }
        final NonEmptyString sku = NonEmptyString.of("sku_3").get();
        // A hand-built token with the unpaid order as its third argument gives code 8. One with 1
        // as its second argument and no third gives code 6.
        assertEquals(8, validate(DecodedPurchaseToken.forPrivonor(sku, null, unpaid).deflate().getRight()).result().getResponseCode());
        assertEquals(6, validate(DecodedPurchaseToken.forPrivonor(sku, 1L, null).deflate().getRight()).result().getResponseCode());
    }
}
