/*
 * Shares one test server across the class and resets the device's Android id, the server's token
 * lifetime and XLogin's stored login before each test, so no test sees another's state. Tests
 * start asynchronous calls, wait by idling until an AtomicReference is filled, and then check the
 * token's subject, which the server builds from the login and the way of signing in. Widget flows
 * are driven by hand: a test catches the proxy activity started from the Activity, plays the page,
 * and returns its result.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.privonor.android.login.XLogin;
import com.privonor.android.standin.StandInHttp;
import com.privonor.android.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * getAuthenticationToken with each authentication form, re-authentication, and the login widget,
 * against the stand-in server; the widget's page answer is handed back to ProxyActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    /**
     * The login UUID used by every configuration; it reappears in the subjects the server puts
     * into device and widget tokens.
     */
    private static final String LOGIN = "5d6e7f80-1a2b-4c3d-8e9f-0a1b2c3d4e5f";
    private static StandInServer server;
    /**
     * Every client made by connect, so closeClients can end each connection, and with it the
     * client's thread pool, after the test.
     */
    private final List<BillingClient> clients = new ArrayList<>();
    /**
     * A real Activity built through setup, used as the context for the widget forms and as the
     * starter whose launched activities the tests inspect.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private record Answer(BillingResult result, AuthToken token) { }

    @BeforeClass public static void startServer() throws Exception {
        server = TestSupport.startServer(new JSONArray());
    }

    @AfterClass public static void stopServer() {
        server.close();
    }

    @Before public void reset() {
        // A device always has an Android id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // An hour's lifetime is the default; tests that need an expiry shorten it before their
        // first token and restore it afterwards.
        server.setTokenLifetimeSeconds(3600);
        // Clears the stored login, so only tests that set one see it.
        XLogin.setTokenData(null, null, 0L);
    }

    @After public void closeClients() {
        clients.forEach(BillingClient::endConnection);
    }

    private static ProjectId project() {
        return ProjectId.create(77).getRightOrThrow();
    }

    private static LoginUuid login() {
        return LoginUuid.create(LOGIN).getRightOrThrow();
    }

    private static OAuth2ClientId client() {
        return OAuth2ClientId.create(42).getRightOrThrow();
    }

    /**
     * Every config part but the Privonor integration is the default; the purchase listener ignores
     * its input, and the method returns only once startConnection has reported a result, whatever
     * its code.
     */
    private BillingClient connect(Context context, Config.Integration.Privonor.Authentication authentication) {
        final BillingClient client = BillingClient.newBuilder(context)
                .setConfig(new Config(ConfigWithoutIntegration.Common.getDefault(), Config.Integration.forPrivonor(authentication),
                        ConfigWithoutIntegration.Payments.getDefault(), ConfigWithoutIntegration.Analytics.getDefault()))
                .setListener((result, purchases) -> { })
                .build();
        clients.add(client);
        final AtomicReference<BillingResult> connected = new AtomicReference<>();
        client.startConnection(connected::set);
        TestSupport.idleUntil(() -> connected.get() != null);
        return client;
    }

    /**
     * Returns at once, before the answer arrives, so a widget test can answer the page between
     * asking and awaiting.
     */
    private static AtomicReference<Answer> ask(BillingClient client) {
        final AtomicReference<Answer> answer = new AtomicReference<>();
        client.getAuthenticationToken((result, token) -> answer.set(new Answer(result, token)));
        return answer;
    }

    private static <T> T await(AtomicReference<T> answer) {
        TestSupport.idleUntil(() -> answer.get() != null);
        return answer.get();
    }

    private static Answer tokenOf(BillingClient client) {
        return await(ask(client));
    }

    /**
     * Waits for the proxy the login opens from the activity and builds it; the proxy opens the widget.
     */
    private ActivityController<ProxyActivity> openProxy() {
        // Peeks first because getNextStartedActivity would consume the intent; only once it exists
        // is it taken and used to build the proxy.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /**
     * Plays the user on the widget page and hands its answer back to the proxy.
     */
    private void answerWidget() throws Exception {
        final ProxyActivity proxy = openProxy().get();
        final ShadowActivity.IntentForResult widget = shadowOf(proxy).getNextStartedActivityForResult();
        shadowOf(proxy).getNextStartedActivity(); // the same start, also kept in the list of plain starts
        // Visiting the widget's intent yields the result code and data the page would send back,
        // which are delivered to the proxy as that start's result.
        final StandInServer.PageResult page = StandInServer.PageResult.visit(widget.intent);
        shadowOf(proxy).receiveResult(widget.intent, page.resultCode, page.data);
    }

    /**
     * Reads the sub claim by base64url-decoding the token's middle segment; the signature is not
     * checked.
     */
    private static String subjectOf(AuthToken token) throws Exception {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(token.getToken().split("\\.")[1]),
                StandardCharsets.UTF_8)).getString("sub");
    }

    /**
     * Counts the server requests whose log entry mentions login or token, so an unchanged count
     * shows a call was served without contacting the login service.
     */
    private static long logins() {
        return server.getRequestLog().stream().filter(r -> r.contains("login") || r.contains("token")).count();
    }

    /**
     * Sleeps until the token, and the login's own expiry (up to a second later), have passed.
     */
    private static void waitUntilExpired(AuthToken token) throws InterruptedException {
        // Waits for the time left until expiry, never negative, plus 1100 ms; a token expiring in
        // 2 s means a sleep of about 3.1 s.
        Thread.sleep(Math.max(0, token.getExpiry().get().getTime() - System.currentTimeMillis()) + 1100);
    }

    private static void assertFails(Answer answer, String messagePart) {
        // A failure must carry code 6 and no token; the debug message is also the assertion's
        // text, so a mismatch shows it.
        assertEquals(6, answer.result.getResponseCode());
        assertTrue(answer.result.getDebugMessage(), answer.result.getDebugMessage().contains(messagePart));
        assertNull(answer.token);
    }

    @Test public void autoJWTLogsInThisDeviceAndKeepsAValidToken() throws Exception {
        final BillingClient client = connect(RuntimeEnvironment.getApplication(), Config.Integration.Privonor.Authentication.forAutoJWT(project(), login()));
        final Answer first = tokenOf(client);
        assertEquals(first.result.getDebugMessage(), 0, first.result.getResponseCode());
        // The subject joins the login with the Android id set in reset.
        assertEquals("device:" + LOGIN + ":a1b2c3d4e5f60718", subjectOf(first.token));

        final long logins = logins();
        // A second call returns the same token with no new login request.
        assertEquals(first.token.getToken(), tokenOf(client).token.getToken());
        assertEquals(logins, logins());
    }

    @Test public void anExpiredDeviceTokenIsRenewedForTheKeptRandomId() throws Exception {
        // A two-second first token lets the test wait for it to expire; later tokens last an hour
        // again.
        server.setTokenLifetimeSeconds(2);
        final BillingClient client = connect(RuntimeEnvironment.getApplication(), Config.Integration.Privonor.Authentication.forAutoJWT(
                project(), login(), Config.Integration.Privonor.Authentication.ForAutoJWT.DeviceIdGenerationMethod.RANDOM_UUID, true));
        final AuthToken first = tokenOf(client).token;
        server.setTokenLifetimeSeconds(3600);
        waitUntilExpired(first);

        final AuthToken second = tokenOf(client).token;
        assertNotEquals(first.getToken(), second.getToken());
        // A new token with the same subject shows the random device id was kept across the
        // renewal.
        assertEquals(subjectOf(first), subjectOf(second));
    }

    @Test public void aFailedRenewalIsTriedAgainOnTheNextCall() throws Exception {
        server.setTokenLifetimeSeconds(2);
        final BillingClient client = connect(RuntimeEnvironment.getApplication(), Config.Integration.Privonor.Authentication.forAutoJWT(project(), login()));
        final AuthToken first = tokenOf(client).token;
        server.setTokenLifetimeSeconds(3600);
        waitUntilExpired(first);

        // The renewal can't reach the login service.
        System.setProperty(StandInHttp.PROPERTY, "not a url");
        try {
            assertFails(tokenOf(client), "Sending a request has failed");
        } finally {
            System.setProperty(StandInHttp.PROPERTY, server.getBaseUrl());
        }
        // The next call succeeds with a new token, so the failed renewal wasn't kept as the
        // answer.
        final Answer renewed = tokenOf(client);
        assertEquals(renewed.result.getDebugMessage(), 0, renewed.result.getResponseCode());
        assertNotEquals(first.getToken(), renewed.token.getToken());
    }

    /**
     * Builds a token with header alg none, subject given and the given exp in seconds; the third
     * segment is just x, and the test relies on JWT.parse accepting it.
     */
    private static JWT jwt(long exp) {
        final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return JWT.parse(base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(("{\"sub\":\"given\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8)) + ".x")
                .getRightOrThrow();
    }

    @Test public void forJWTGivesTheGivenJWT() {
        // exp is in seconds: an hour from now.
        final JWT jwt = jwt(System.currentTimeMillis() / 1000L + 3600);
        final BillingClient client = connect(activity, Config.Integration.Privonor.Authentication.forJWT(project(), jwt));
        assertEquals(jwt.getToken(), tokenOf(client).token.getToken());
    }

    @Test public void anExpiredGivenJWTIsAnError() {
        // Ten seconds in the past, so the token counts as expired.
        final JWT jwt = jwt(System.currentTimeMillis() / 1000L - 10);
        assertFails(tokenOf(connect(activity, Config.Integration.Privonor.Authentication.forJWT(project(), jwt))), "expired");
    }

    @Test public void forSocialExchangesTheSocialToken() throws Exception {
        final BillingClient client = connect(activity, Config.Integration.Privonor.Authentication.forSocial(
                project(), login(), LoginUtils.SocialProvider.GOOGLE, "g-token"));
        // The server's social subject names the provider and the exchanged token.
        assertEquals("social:google:g-token", subjectOf(tokenOf(client).token));
    }

    @Test public void forSocialWithOAuth2ExchangesTheSocialTokenThroughACode() throws Exception {
        final BillingClient client = connect(activity, Config.Integration.Privonor.Authentication.forSocial(
                project(), login(), client(), LoginUtils.SocialProvider.FACEBOOK, "f-token"));
        assertEquals("social:facebook:f-token", subjectOf(tokenOf(client).token));
    }

    @Test public void anUnknownSocialTokenGivesTheServersError() {
        // A blank social token is turned down by the server, whose message reaches the caller.
        final BillingClient client = connect(activity, Config.Integration.Privonor.Authentication.forSocial(
                project(), login(), LoginUtils.SocialProvider.GOOGLE, " "));
        assertFails(tokenOf(client), "missing or blank");
    }

    @Test public void forOAuth2OpensTheWidgetWithoutALoginAndRefreshesAnExpiredToken() throws Exception {
        server.setTokenLifetimeSeconds(2);
        final BillingClient client = connect(activity, Config.Integration.Privonor.Authentication.forOAuth2(project(), login(), client()));
        final AtomicReference<Answer> answer = ask(client);
        answerWidget();
        final AuthToken first = await(answer).token;
        // Answering the widget logs in as the page's player for this login.
        assertEquals("widget:" + LOGIN + ":player", subjectOf(first));
        server.setTokenLifetimeSeconds(3600);
        waitUntilExpired(first);

        final AuthToken second = tokenOf(client).token;
        // No activity was started for the renewal, so it came from a refresh rather than the
        // widget.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertNotEquals(first.getToken(), second.getToken());
        assertEquals(subjectOf(first), subjectOf(second));
    }

    @Test public void forWidgetOpensTheWidgetEvenWithAValidLogin() throws Exception {
        // A stored login valid for an hour, which forWidget must not use.
        XLogin.setTokenData("current", "refresh", System.currentTimeMillis() / 1000L + 3600);
        final BillingClient client = connect(activity, Config.Integration.Privonor.Authentication.forWidget(project(), login(), client()));
        final AtomicReference<Answer> answer = ask(client);
        answerWidget();
        assertEquals("widget:" + LOGIN + ":player", subjectOf(await(answer).token));
    }

    @Test public void theWidgetFormsNeedAnActivity() {
        // The application context is not an Activity, so the widget can't be opened.
        final BillingClient client = connect(RuntimeEnvironment.getApplication(),
                Config.Integration.Privonor.Authentication.forOAuth2(project(), login(), client()));
        assertFails(tokenOf(client), "not being a valid activity");
    }

    private LoginPrivonorWidget.Args args(LoginPrivonorWidget.OpenMode mode) {
        // Login, client id and open mode; the third argument is left null.
        return new LoginPrivonorWidget.Args(login(), client(), null, mode);
    }

    @Test public void startSilentUsesOnlyAValidCurrentLogin() {
        final AtomicReference<Either<Error, LoginInfo>> none = new AtomicReference<>();
        // With nothing stored, silent mode fails instead of opening the widget.
        LoginPrivonorWidget.start(activity, args(LoginPrivonorWidget.OpenMode.Silent), none::set);
        assertTrue(await(none).getLeftOrThrow().message.contains("unable to login silently"));

        final long expiry = System.currentTimeMillis() / 1000L + 60;
        XLogin.setTokenData("current", "refresh", expiry);
        final AtomicReference<Either<Error, LoginInfo>> current = new AtomicReference<>();
        LoginPrivonorWidget.start(activity, args(LoginPrivonorWidget.OpenMode.Silent), current::set);
        final LoginInfo info = await(current).getRightOrThrow();
        assertEquals("current", info.getToken().getToken());
        assertEquals("refresh", info.getRefreshToken().get());
        // XLogin's expiry is in seconds and LoginInfo's in milliseconds: the expiry 60 s ahead is
        // multiplied by 1000.
        assertEquals(expiry * 1000L, info.getTokenExpiryTime().get().getTime());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test public void startInteractiveFailsWhenTheWidgetClosesWithoutAResult() {
        final AtomicReference<Either<Error, LoginInfo>> result = new AtomicReference<>();
        LoginPrivonorWidget.start(activity, args(LoginPrivonorWidget.OpenMode.Interactive), result::set);
        // Pausing and resuming the proxy with no result reported counts as the widget closing.
        openProxy().pause().resume();
        assertTrue(await(result).getLeftOrThrow().message.contains("closed unexpectedly"));

        // A proxy recreated, e.g. after a rotation, closes and tells the widget too.
        final AtomicReference<Either<Error, LoginInfo>> recreated = new AtomicReference<>();
        LoginPrivonorWidget.start(activity, args(LoginPrivonorWidget.OpenMode.Interactive), recreated::set);
        // recreate destroys the proxy and builds a new one; the pending login ends with the same
        // error.
        openProxy().recreate();
        assertTrue(await(recreated).getLeftOrThrow().message.contains("closed unexpectedly"));
    }

    @Test public void refreshTokenFallsBackToTheWidgetOnlyWhenAllowed() throws Exception {
        final AuthToken token = AuthToken.of("old").getRightOrThrow();
        final AtomicReference<Either<Error, LoginInfo>> noRefresh = new AtomicReference<>();
        // With no refresh token and fallback off, refreshing fails outright.
        LoginPrivonorWidget.refreshToken(new LoginInfo(token, null, null), activity,
                args(LoginPrivonorWidget.OpenMode.Interactive), false, noRefresh::set);
        assertTrue(await(noRefresh).getLeftOrThrow().message.contains("valid refresh token is required"));

        final AtomicReference<Either<Error, LoginInfo>> fallback = new AtomicReference<>();
        // With refresh token "unknown" and fallback on, the call ends with the widget's login.
        LoginPrivonorWidget.refreshToken(new LoginInfo(token, "unknown", null), activity,
                args(LoginPrivonorWidget.OpenMode.Interactive), true, fallback::set);
        answerWidget();
        assertEquals("widget:" + LOGIN + ":player", subjectOf(await(fallback).getRightOrThrow().getToken()));
    }
}
