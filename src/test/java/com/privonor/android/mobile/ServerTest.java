/*
 * Calls the Server helpers directly, as the billing client makes them, against a local test server
 * holding sku_0 and sku_1. Logins, order status and details, and the events queue are checked this
 * way. Each helper returns a CompletableFuture of an Either; right and left wait up to ten seconds
 * and fail the test on the wrong side. The last test briefly points the library at a second local
 * server that answers every request with {} and restores the shared server in finally. stopServer
 * clears that system property at the end of the class.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.standin.StandInHttp;
import com.privonor.android.standin.StandInServer;
import com.privonor.android.store.XStore;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Server's calls, made as the billing client makes them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * Shared by every async Server call in the class.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final LoginUuid LOGIN = LoginUuid.create("0f8e4c2a-5b1d-4e7a-9c3f-2d6b8a1e4f70").getRightOrThrow();
    private static final OAuth2ClientId CLIENT = OAuth2ClientId.create(42).getRightOrThrow();
    /**
     * Project 7 is the same project TestSupport.deviceLogin uses.
     */
    private static final ProjectId PROJECT = ProjectId.create(7).getRightOrThrow();
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestSupport.startServer(TestSupport.catalog(2));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
        System.clearProperty(StandInHttp.PROPERTY);
    }

    @Test
    public void deviceLoginGivesAJwtWithAnExpiry() throws Exception {
        // A device login gives a JWT whose expiry is present and lies after the current time.
        assertTrue(deviceJwt("device-1").getExpiry().get().after(new Date()));
    }

    @Test
    public void socialTokenGivesAJwtLogin() throws Exception {
        // Logging in with a LoginUuid gives a JWT-based login with no refresh token.
        final LoginInfo info = right(Server.socialAccessTokenToLoginInfoAsync(
                LoginUtils.SocialProvider.GOOGLE.getName(), "social-1", LOGIN, EXECUTOR));

        assertTrue(JWT.parse(info.getToken().getToken()).isRight());
        assertFalse(info.getRefreshToken().isPresent());
    }

    @Test
    public void socialTokenGivesAnOAuth2PairThroughACode() throws Exception {
        // Logging in with an OAuth2ClientId instead gives a refresh token and both expiry times.
        final LoginInfo info = right(Server.socialAccessTokenToLoginInfoAsync(
                LoginUtils.SocialProvider.FACEBOOK.getName(), "social-2", CLIENT, EXECUTOR));

        assertTrue(info.getRefreshToken().isPresent());
        assertTrue(info.getTokenExpiryTime().get().after(new Date()));
        assertTrue(info.getToken().getExpiry().isPresent());
    }

    @Test
    public void orderStatusIsCreatedWhileUnpaidAndCanceledForAnUnknownToken() throws Exception {
        final CreateOrderResponse order = createOrder(deviceToken("device-2"), "sku_0");

        // A freshly created order reports CREATED and no completed order id.
        final Server.OrderStatusInfo unpaid = right(Server.getOrderStatusAsync(new AccessToken(order.getToken()), false, EXECUTOR));
        assertEquals(InvoicesDataResponse.Status.CREATED, unpaid.getStatus());
        assertFalse(unpaid.getCompletedOrderId().isPresent());

        // An unknown token is reported as a CANCELED order rather than a left.
        final Server.OrderStatusInfo unknown = right(Server.getOrderStatusAsync(new AccessToken("unknown"), true, EXECUTOR));
        assertEquals(InvoicesDataResponse.Status.CANCELED, unknown.getStatus());
    }

    @Test
    public void orderDetailsNameTheOrderedItem() throws Exception {
        final CreateOrderResponse order = createOrder(deviceToken("device-3"), "sku_1");

        // getOrderDetailsAsync takes the order id as an int, hence the cast from the response's
        // long.
        final Server.OrderDetails details = right(Server.getOrderDetailsAsync(
                (int) order.getOrderId(), PROJECT, new AccessToken(order.getToken()), EXECUTOR, false));

        assertEquals("sku_1", details.getSkus().get(0).getString());
    }

    @Test
    public void aPaidOrdersEventIsListedUntilMarkedProcessed() throws Exception {
        final AuthToken token = deviceToken("device-4");
        final CreateOrderResponse order = createOrder(token, "sku_0");
        // While the order is unpaid the events queue for this user is empty.
        assertEquals(0, right(Server.queryEventsAsync(PROJECT, token, EXECUTOR)).length());

        server.setOrderStatus(order.getOrderId(), "paid");
        // Once paid, the first event's data parses as OrderPaid for the same order; its id comes
        // from the event's id field, not from the data.
        final JSONObject event = right(Server.queryEventsAsync(PROJECT, token, EXECUTOR)).getJSONObject(0);
        final int eventId = event.getInt("id");
        final PrivonorEvent parsed = PrivonorEvent.parse(eventId, event.getJSONObject("data")).getRightOrThrow();
        assertEquals(order.getOrderId(), ((PrivonorEvent.OrderPaid) parsed).getOrderId());

        // markEventAsync answers with the id it marked. After that the queue is empty, and marking
        // the same event again fails with a message containing 409.
        assertEquals(Integer.valueOf(eventId), right(Server.markEventAsync(token, eventId, EXECUTOR)));
        assertEquals(0, right(Server.queryEventsAsync(PROJECT, token, EXECUTOR)).length());
        assertTrue(left(Server.markEventAsync(token, eventId, EXECUTOR)).message.contains("409"));
    }

    @Test
    public void errorAnswersAndMissingFieldsGiveLefts() throws Exception {
        // A blank social token is answered with 401, and the left's message carries both that
        // status and the server's error code.
        final Error blankSocial = left(Server.socialAccessTokenToLoginInfoAsync("google", " ", LOGIN, EXECUTOR));
        assertTrue(blankSocial.message, blankSocial.message.contains("(code=401)")
                && blankSocial.message.contains("code=invalid_social_token"));
        final Error unknownOrder = left(Server.getOrderDetailsAsync(99999, PROJECT, new AccessToken("x"), EXECUTOR, false));
        // For an unknown order the message names order_id=99999.
        assertTrue(unknownOrder.message.contains("order_id=99999"));
        final Error unauthorizedEvents = left(Server.queryEventsAsync(PROJECT, AuthToken.of("unknown").getRightOrThrow(), EXECUTOR));
        assertTrue(unauthorizedEvents.message, unauthorizedEvents.message.contains("(code=401)"));

        // A server that answers every request with an empty JSON object.
        final HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            // The declared length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        empty.start();
        // The library is redirected through the same system property that startServer set.
        System.setProperty(StandInHttp.PROPERTY, "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            // Each parser meets the empty object and gives a left: the JWT request mentions JWT,
            // the code exchange says Failed to parse, and the order status says No invoices.
            assertTrue(left(Server.requestJWTAsync(identity("device-5"), LOGIN, false, null, EXECUTOR)).message.contains("JWT"));
            assertTrue(left(Server.authCodeToAuthTokenAsync(new Server.AuthCode("c"), CLIENT, EXECUTOR)).message
                    .contains("Failed to parse"));
            assertTrue(left(Server.getOrderStatusAsync(new AccessToken("t"), false, EXECUTOR)).message
                    .contains("No invoices"));
        } finally {
            // Restoring the shared server's URL before stopping keeps later tests in this class
            // pointed at it.
            System.setProperty(StandInHttp.PROPERTY, server.getBaseUrl());
            empty.stop(0);
        }
    }

    private static RequestJWTIdentity identity(String deviceId) {
        return new RequestJWTIdentity(new RequestJWTIdentity.DeviceName("Robolectric"), new RequestJWTIdentity.DeviceId(deviceId));
    }

    private static JWT deviceJwt(String deviceId) throws Exception {
        // A fixed login id with a new device id per call, so each caller gets a user of its own.
        return right(Server.requestJWTAsync(identity(deviceId), LOGIN, false, "payload", EXECUTOR));
    }

    private static AuthToken deviceToken(String deviceId) throws Exception {
        return AuthToken.of(deviceJwt(deviceId).getToken()).getRightOrThrow();
    }

    /** Creates an order through XStore, as the billing client does. */
    private static CreateOrderResponse createOrder(AuthToken token, String sku) throws Exception {
        final CompletableFuture<CreateOrderResponse> future = new CompletableFuture<>();
        // XStore is initialised with the project and this token before the order is made, so the
        // order is created under that token.
        XStore.init(PROJECT.value, token.getToken());
        XStore.createOrderByItemSku(new CreateOrderCallback() {
            @Override public void onSuccess(CreateOrderResponse result) {
                future.complete(result);
            }

            @Override public void onError(Throwable throwable, String errorMessage) {
                future.completeExceptionally(new AssertionError(errorMessage, throwable));
            }
        }, sku, null, 1L, null);
        // onError completes the future exceptionally, so get throws an ExecutionException wrapping
        // the AssertionError; a missing answer ends in a timeout after ten seconds.
        return future.get(10, TimeUnit.SECONDS);
    }

    private static <T> T right(CompletableFuture<Either<Error, T>> future) throws Exception {
        final Either<Error, T> result = future.get(10, TimeUnit.SECONDS);
        // fail carries the Error's text into the report; getRight is reached only on a right.
        result.ifLeft(error -> fail(error.toString()));
        return result.getRight();
    }

    private static <T> Error left(CompletableFuture<Either<Error, T>> future) throws Exception {
        final Either<Error, T> result = future.get(10, TimeUnit.SECONDS);
        // On a right the assertion fails with "Expected a failure" before getLeft is called.
        assertTrue("Expected a failure", result.isLeft());
        return result.getLeft();
    }
}
