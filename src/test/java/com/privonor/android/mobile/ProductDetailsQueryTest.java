/*
 * Runs queryProductDetailsAsync through a connected BillingClient against a local test server
 * whose catalog holds sku_0 to sku_59. The server is started once for the class, and each test
 * calls query with its own common settings. That connects a fresh client, sends the ids, idles the
 * main looper until the listener answers and ends the connection. The checks cover result order,
 * unknown ids under both skip settings, a query matching nothing, and a locale override seen in
 * the server's request log.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privonor.android.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * queryProductDetailsAsync through BillingClient against the stand-in store holding 60 items, so
 * the store answers in two pages.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsQueryTest {
    /**
     * Shared by every test in the class; startServer also sets the system property through which
     * the library finds this server, so it runs before any client connects.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer(TestSupport.catalog(60));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /**
     * Filled in by the query listener; result doubles as the flag the wait polls on.
     */
    private static final class Answer {
        BillingResult result;
        List<ProductDetails> details;
    }

    /**
     * Connects a client with the given common settings, queries the ids and closes the client.
     */
    private static Answer query(ConfigWithoutIntegration.Common common, String... productIds) {
        // The purchases listener does nothing, since these tests only ask for product details.
        final BillingClient client = TestSupport.connect(new Config(common, TestSupport.deviceLogin(),
                ConfigWithoutIntegration.Payments.getDefault(), ConfigWithoutIntegration.Analytics.getDefault()), (result, purchases) -> { });
        try {
            final Answer answer = new Answer();
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                            .setProductList(Arrays.stream(productIds)
                                    .map(id -> QueryProductDetailsParams.Product.newBuilder().setProductId(id).build())
                                    .collect(Collectors.toList()))
                            .build(),
                    (result, details) -> {
                        // Details are stored before result because the wait ends as soon as result
                        // is non-null, so they are already set when query returns.
                        answer.details = details;
                        answer.result = result;
                    });
            // idleUntil polls up to a thousand times with 10 ms sleeps and fails the test if the
            // listener never answers.
            TestSupport.idleUntil(() -> answer.result != null);
            return answer;
        } finally {
            // Ending the connection in finally releases the client even when the wait times out or
            // an assertion inside fails.
            client.endConnection();
        }
    }

    @Test
    public void returnsItemsFromBothPagesInTheRequestedOrder() {
        // The later catalog item is asked for first, so the checks show results follow the request
        // order rather than catalog order.
        final Answer answer = query(ConfigWithoutIntegration.Common.getDefault(), "sku_57", "sku_3");
        assertEquals(answer.result.getDebugMessage(), 0, answer.result.getResponseCode());
        assertEquals(2, answer.details.size());
        final ProductDetails later = answer.details.get(0);
        assertEquals("sku_57", later.getProductId());
        assertEquals("Item 57", later.getName());
        // TestSupport.catalog prices item i at i + 0.99 USD, so sku_57 reads "57.99".
        assertEquals("57.99", later.getPriceAmount());
        assertEquals("USD", later.getPriceCurrencyCode());
        assertEquals("sku_3", answer.details.get(1).getProductId());
        assertEquals("Item 3", answer.details.get(1).getName());
    }

    @Test
    public void unknownIdIsSkippedWhenSkippingIsOn() {
        // With skipping on, the unknown id is dropped and the request still succeeds with the one
        // known item.
        final Answer answer = query(ConfigWithoutIntegration.Common.getDefault().withSkipNonExistentProductsOnQuery(true),
                "sku_1", "no_such_sku");
        assertEquals(0, answer.result.getResponseCode());
        assertEquals(1, answer.details.size());
        assertEquals("sku_1", answer.details.get(0).getProductId());
    }

    @Test
    public void unknownIdFailsTheRequestWhenSkippingIsOff() {
        final Answer answer = query(ConfigWithoutIntegration.Common.getDefault().withSkipNonExistentProductsOnQuery(false),
                "sku_1", "no_such_sku");
        // With skipping off, a single unknown id fails the whole request with code 4 and the
        // listener gets null details.
        assertEquals(4, answer.result.getResponseCode());
        assertNull(answer.details);
    }

    @Test
    public void requestFindingNothingFailsWithCode4() {
        // Under the default settings a query that finds no id at all fails with code 4 and null
        // details.
        final Answer answer = query(ConfigWithoutIntegration.Common.getDefault(), "no_such_sku");
        assertEquals(4, answer.result.getResponseCode());
        assertNull(answer.details);
    }

    @Test
    public void localeOverrideReachesTheStore() {
        final Answer answer = query(ConfigWithoutIntegration.Common.getDefault()
                .withLocaleOverride(LocaleInfo.create(Locale.GERMANY).getRightOrThrow()), "sku_2");
        assertEquals(0, answer.result.getResponseCode());
        // Locale.GERMANY should show up as locale=de and country=DE on a logged request to the
        // virtual items endpoint; any matching request in the log satisfies the check.
        assertTrue(server.getRequestLog().stream().anyMatch(request -> request.contains("/items/virtual_items?")
                && request.contains("locale=de") && request.contains("country=DE")));
    }
}
