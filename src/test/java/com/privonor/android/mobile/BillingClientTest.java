/*
 * Builds clients on Robolectric's application with default common, payments and analytics sections
 * and a purchases listener that ignores its input. The tests then check the connection states, the
 * feature table, the calls that answer not supported, and how an auto integration falls back to
 * its allowed integration. Connection answers go through recordingInto, which asserts they arrive
 * on the main looper's thread. TestSupport.idleUntil drives the looper until the expected number
 * of answers has arrived.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Connecting, the feature table and the unsupported calls, through BillingClient as an app calls
 * it. Authentication is deferred (the default), so nothing here talks to a server.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
    /**
     * Auto JWT authentication with a fixed project id and login UUID; getRightOrThrow takes the
     * accepted value out of each factory's Either result.
     */
    private static Config.Integration.Privonor privonor() {
        return Config.Integration.forPrivonor(Config.Integration.Privonor.Authentication.forAutoJWT(
                ProjectId.create(77).getRightOrThrow(),
                LoginUuid.create("0b7c1a4e-2f1d-4a3b-9c8d-7e6f5a4b3c2d").getRightOrThrow()));
    }

    /**
     * Wraps the given integration in a Config whose other three sections are defaults. Building
     * does not connect: the state stays Disconnected until startConnection, as connectsAndCloses
     * checks.
     */
    private static BillingClient build(Config.Integration integration) {
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication())
                .setConfig(new Config(ConfigWithoutIntegration.Common.getDefault(), integration,
                        ConfigWithoutIntegration.Payments.getDefault(), ConfigWithoutIntegration.Analytics.getDefault()))
                .setListener((result, purchases) -> { })
                .build();
    }

    /**
     * A listener that records each answer and checks it arrives on the main thread.
     */
    private static BillingClientStateListener recordingInto(List<BillingResult> results) {
        // The thread check runs before the add, so an answer delivered off the main thread fails
        // inside the callback and is never recorded.
        return result -> {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            results.add(result);
        };
    }

    @Test
    public void connectsAndCloses() {
        final BillingClient client = build(privonor());
        // A freshly built client starts Disconnected, before any startConnection call.
        assertTrue(client.getBillingConnectionState().isDisconnected());

        final List<BillingResult> results = new ArrayList<>();
        // Holding the client's monitor keeps the connection step waiting, so Connecting is seen.
        synchronized (client.mImpl) {
            client.startConnection(recordingInto(results));
            assertTrue(client.getBillingConnectionState().isConnecting());
        }
        // Once the monitor is released, the connection step completes and its single answer has
        // code 0, leaving the state Connected.
        TestSupport.idleUntil(() -> results.size() == 1);
        assertEquals(0, results.get(0).getResponseCode());
        assertTrue(client.getBillingConnectionState().isConnected());

        // After endConnection the state is Closed rather than Disconnected, and launchBillingFlow
        // returns the SERVICE_DISCONNECTED instance directly, even for empty params.
        client.endConnection();
        assertTrue(client.getBillingConnectionState().isClosed());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(BillingResultHelper.SERVICE_DISCONNECTED, client.launchBillingFlow(activity, BillingFlowParams.newBuilder().build()));
    }

    @Test
    public void startConnectionAnswersByTheCurrentState() {
        final BillingClient client = build(privonor());
        final List<BillingResult> results = new ArrayList<>();
        // Holding the client's monitor keeps the connection step waiting, so the second call
        // finds the client still connecting.
        synchronized (client.mImpl) {
            client.startConnection(recordingInto(results));
            client.startConnection(recordingInto(results));
        }
        // The two answers may arrive in either order, so contains is used: one call gets
        // ALREADY_CONNECTING and the other gets OK.
        TestSupport.idleUntil(() -> results.size() == 2);
        assertTrue(results.contains(BillingResultHelper.ALREADY_CONNECTING));
        assertTrue(results.contains(BillingResultHelper.OK));

        // On a client that is already connected, a further startConnection answers the same OK
        // instance.
        client.startConnection(recordingInto(results));
        TestSupport.idleUntil(() -> results.size() == 3);
        assertSame(BillingResultHelper.OK, results.get(2));

        // A closed client does not go back to connecting: startConnection answers
        // SERVICE_DISCONNECTED and the state stays Closed.
        client.endConnection();
        client.startConnection(recordingInto(results));
        TestSupport.idleUntil(() -> results.size() == 4);
        assertSame(BillingResultHelper.SERVICE_DISCONNECTED, results.get(3));
        assertTrue(client.getBillingConnectionState().isClosed());
    }

    @Test
    public void isFeatureSupportedAnswersFromItsTable() {
        final BillingClient client = build(privonor());
        // The client is never connected, yet the feature table answers each query directly:
        // product details OK, subscriptions unsupported, and any unknown string UNKNOWN_FEATURE.
        assertSame(BillingResultHelper.OK, client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS));
        assertSame(BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED, client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS));
        assertSame(BillingResultHelper.UNKNOWN_FEATURE, client.isFeatureSupported("no-such-feature"));
        client.endConnection();
    }

    @Test
    public void historyBillingConfigAndAcknowledgeAnswerNotSupported() {
        final BillingClient client = build(privonor());
        final List<BillingResult> results = new ArrayList<>();
        // On a client that was never connected, each of the three calls answers NOT_SUPPORTED
        // through its callback, so the test waits for three answers before checking them all.
        client.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().build(), (result, records) -> results.add(result));
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (result, billingConfig) -> results.add(result));
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().build(), results::add);
        TestSupport.idleUntil(() -> results.size() == 3);
        for (BillingResult result : results) {
            assertSame(BillingResultHelper.NOT_SUPPORTED, result);
        }
        client.endConnection();
    }

    @Test
    public void autoConfigUsesItsAllowedPrivonorIntegration() {
        // An auto integration given privonor() as its allowed integration connects just like the
        // direct one, answering code 0.
        final BillingClient client = build(Config.Integration.forAuto().withAllowedIntegration(privonor()));
        final AtomicReference<BillingResult> result = new AtomicReference<>();
        client.startConnection(result::set);
        TestSupport.idleUntil(() -> result.get() != null);
        assertEquals(0, result.get().getResponseCode());
        client.endConnection();

        // An auto integration with no allowed integration is refused while the client is being
        // built, before any connection, and the exception message names the missing integration.
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> build(Config.Integration.forAuto()));
        assertTrue(e.getMessage().contains("Privonor"));
    }
}
