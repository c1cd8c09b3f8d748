/*
 * Implements the billing client contract on top of the XStore, XInventory and XPayments SDKs:
 * connection setup, lazy authentication, one-item purchase flows through a proxy activity,
 * purchase and product queries, consumption and order validation. All shared state lives in the
 * volatile connectionState field, whose object is replaced as the client moves from Disconnected
 * through Connecting and Connected into authenticated states and finally Closed. startConnection
 * must succeed first; each later operation calls authenticateAsync, which starts or reuses the
 * authentication future kept in the state. Network and SDK work runs on the thread pool's
 * executor, and results are posted through scheduleOnMainThread.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privonor.android.inventory.XInventory;
import com.privonor.android.login.util.AnalyticsUtils;
import com.privonor.android.payments.XPayments;
import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.privonor.android.payments.ui.ActivityOrientationLock;
import com.privonor.android.payments.ui.ActivityType;
import com.privonor.android.payments.ui.utils.TrustedWebActivityImageRef;
import com.privonor.android.store.XStore;
import com.privonor.android.store.callbacks.CreateOrderCallback;
import com.privonor.android.store.callbacks.GetOrderCallback;
import com.privonor.android.store.callbacks.GetVirtualItemsCallback;
import com.privonor.android.store.entity.request.payment.CustomParameters;
import com.privonor.android.store.entity.request.payment.MobileSettings;
import com.privonor.android.store.entity.request.payment.PaymentOptions;
import com.privonor.android.store.entity.request.payment.PaymentProjectSettings;
import com.privonor.android.store.entity.request.payment.SDKTokenSettings;
import com.privonor.android.store.entity.request.payment.SettingsRedirectPolicy;
import com.privonor.android.store.entity.request.payment.Solution;
import com.privonor.android.store.entity.request.payment.TrackingId;
import com.privonor.android.store.entity.request.payment.UiMobileProjectSettingHeader;
import com.privonor.android.store.entity.request.payment.UiProjectSetting;
import com.privonor.android.store.entity.response.items.VirtualItemsResponse;
import com.privonor.android.store.entity.response.order.OrderResponse;
import com.privonor.android.store.entity.response.payment.CreateOrderResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The lifecycle runs one way: endConnection moves any live state to Closed and shuts the executor
 * down, and startConnection then answers SERVICE_DISCONNECTED, so a closed instance cannot be
 * reconnected. Reads of the state go through getBillingConnectionStateInternal and writes through
 * setBillingConnectionState, and every write in this class is made inside a synchronized (this)
 * block, so check-then-set sequences see a consistent state.
 */
final class BillingClientImplPrivonor extends IBillingClientImpl {

    private static final boolean FORCE_DOUBLE_CHECK_PAYMENT_CANCELLATION = true;
    /**
     * Used only by checkOrderStatusAsync: a CREATED or AUTHORIZED reply ends the polling once the
     * same status has repeated this many times after its first sighting. With 5, six CREATED
     * replies in a row give counts 0 to 5 and the sixth one ends the loop; PROCESSING is not
     * limited by this value.
     */
    private static final int NON_PENDING_ORDER_STATUS_REQUERY_MAX_ATTEMPT_COUNT = 5;

    /**
     * Request code that ties the payments activity result back to this client:
     * onProxyActivityClosed in both launchBillingFlow overloads treats any result with another
     * request code as an unexpected close. String.hashCode is defined by the Java specification,
     * so the value is the same on every run.
     */
    private static final int RC_PRIVONOR_PAYMENT = Math.abs("privonor_payment_request_code".hashCode());

    /**
     * Integration settings: the authentication block supplies the project ID for SDK
     * initialization and order lookups, and the optional events block decides in authenticateAsync
     * whether purchases are tracked through an event manager or through paged inventory queries.
     */
    private final @NonNull Config.Integration.Privonor mIntegration;
    /**
     * Source of the executor used for all background work of this instance; endConnection calls
     * shutdownNow on it, after which the ExecutorService contract rejects new submissions.
     */
    private final @NonNull ThreadPool mThreadPool;

    /**
     * The focus monitor is created once per client from the application context and shared with
     * every event manager that authenticateAsync builds.
     */
    BillingClientImplPrivonor(@NonNull Config.Integration.Privonor integration, @NonNull BillingClientImplArgsBase<ConfigWithoutIntegration> args) {
        super(args);

        mIntegration = integration;
        mThreadPool = args.getThreadPool();
        mFocusMonitor = new FocusMonitor((Application) args.getContext().getApplicationContext());
    }

    /**
     * Only a Disconnected client starts connecting. Every call ends with one
     * onBillingSetupFinished posted through scheduleOnMainThread, except when the client is closed
     * while the connection task is pending, in which case the listener is not called. On success,
     * unless deferred authentication is configured, authentication is started at once so later
     * calls find a token already in flight.
     */
    @Override
    public void startConnection(BillingClientStateListener listener) {
        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        // The stopwatch exists only in debug mode; each stage stops it with its own label, and
        // every later use checks it for null first.
        final StartStopWatch sw = common.debugEnabled ? new StartStopWatch() : null;
        Optional<IBillingConnectionStatePrivonor> currentRole;
        // Checking for Disconnected and switching to Connecting under one lock means concurrent
        // callers cannot both start the task: the second one sees Connecting and gets
        // ALREADY_CONNECTING.
        synchronized (this) {
            if (getBillingConnectionStateInternal().isDisconnected()) {
                currentRole = Optional.empty();
                Logger.verbose("Client has started the initialization process");
                setBillingConnectionState(BillingConnectionStatePrivonor.Connecting.getInstance());
                CompletableFuture.runAsync(() -> {
                    // The lock is taken again on the worker thread because endConnection may have
                    // run between scheduling and execution, so the state is re-checked before
                    // moving to Connected.
                    synchronized (this) {
                        // Right holds the pending transition to Connected and Left the final
                        // result. The check below turns the Right into a Left unless the state is
                        // still Connecting, and getLeftOr runs the transition only when it
                        // survived, yielding OK.
                        final Optional<BillingResult> result_ = Either.<Optional<BillingResult>, Runnable>right(() -> {
                            setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                            Logger.init(common.logLevel);
                        })
                        // Check if we are still in connecting state
                        .flatMapRight(runnable -> {
                            if (getBillingConnectionStateInternal().isConnecting()) {
                                return Either.<Optional<BillingResult>, Runnable>right(runnable);
                            } else {
                                // OptionalUtils.of yields empty when its condition is false, so a
                                // client closed in the meantime produces no result and no listener
                                // call; any other unexpected state produces a wrong-state result
                                // naming Connecting.
                                return Either.<Optional<BillingResult>, Runnable>left(OptionalUtils.of(!getBillingConnectionStateInternal().isClosed(),
                                    () -> BillingResult.forWrongState("Connecting", BillingConnectionStatePrivonor.Connecting.getStaticName(), getBillingConnectionStateInternal())));
                            }
                        })
                        .getLeftOr(runnable -> {
                            // Switches the state to Connected and initializes the logger with the
                            // configured level while the lock is still held.
                            runnable.run();
                            return Optional.of(BillingResultHelper.OK);
                        });

                        result_.ifPresent(result -> {
                            if (sw != null) sw.stop("[StartConnection] Total", Logger::verbose);
                            scheduleOnMainThread(() -> {
                                // Close the client before notifying it about a failure
                                if (result.getResponseCode() != 0) {
                                    // endConnection also shuts the executor down, so after a
                                    // failed start this instance cannot be used again and a new
                                    // client is needed.
                                    endConnection();
                                }
                                listener.onBillingSetupFinished(result);

                                // The authentication future started here is not awaited; it stays
                                // in the connection state, and later calls such as
                                // queryPurchasesAsync wait on it or chain onto it.
                                if (result.getResponseCode() == 0 && !common.deferredAuthenticationEnabled) {
                                    authenticateAsync(sw != null ? (sw0) -> sw0.stop("[StartConnection] Authenticated", Logger::verbose) : null);
                                }
                            });
                        });
                    }
                }, mThreadPool.getExecutorService());
            } else {
                // connectionState is read directly, still under the lock; the snapshot is reported
                // after the lock is released.
                currentRole = Optional.of(connectionState);
            }
        }

        // Each state maps to a fixed result: connected gives OK, connecting ALREADY_CONNECTING,
        // closed SERVICE_DISCONNECTED, and any other state an error built from the expected
        // Disconnected name and the actual state.
        currentRole.ifPresent(r -> {
            if (r.isConnected()) {
                Logger.warn("Client is already initialized. No need to re-initialize");
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.OK));
            } else if (r.isConnecting()) {
                Logger.warn("Client is already being initialized");
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.ALREADY_CONNECTING));
            } else if (r.isClosed()) {
                Logger.warn("Client has already been disposed of and cannot be re-used, create a new instance instead");
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(BillingResultHelper.SERVICE_DISCONNECTED));
            } else {
                final Error error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage("Client initialization has been attempted while in a", BillingConnectionStatePrivonor.Disconnected.getInstance().toString(), r));
                Logger.warn(error.toString());
                scheduleOnMainThread(() -> listener.onBillingSetupFinished(error.toBillingResult()));
            }
        });
    }

    @Override
    public void endConnection() {
        // The state changes only when it is neither Closed nor Disconnected: an authenticated
        // state first stops its event manager, if it created one, and then the client becomes
        // Closed. shutdownNow is called on every invocation, after the lock is released.
        final ExecutorService executorService;
        synchronized (this) {
            final IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
            if (!state.isClosed() && !state.isDisconnected()) {
                if (state instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                    final BillingConnectionStatePrivonor.IAuthenticated s = (BillingConnectionStatePrivonor.IAuthenticated) state;
                    s.getEventManager().ifPresent(PrivonorEventManager::shutdown);
                    Logger.debug("Shutdown the event manager..");
                }
                setBillingConnectionState(BillingConnectionStatePrivonor.Closed.getInstance());
                Logger.debug("Switched to '" + getBillingConnectionStateInternal() + "'");
            }
            executorService = mThreadPool.getExecutorService();
        }
        executorService.shutdownNow();
    }

    @Override
    public void getAuthenticationToken(IAuthenticationTokenCallback callback) {
        // A closed client returns without ever calling the callback.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final StartStopWatch sw = getConfig().getCommon().debugEnabled ? new StartStopWatch() : null;

        // Goes through authenticateAsync, so this may start, wait on or re-run authentication; on
        // failure the callback gets the error result and a null token, on success OK and the token
        // held by the authenticator.
        FutureUtils.ifCompleted(
            authenticateAsync(sw != null ? (sw0) -> sw0.stop("[GetAuthenticationToken] Authenticated", Logger::verbose) : null),
            r -> scheduleOnMainThread(() -> r.voidFold(
                result -> callback.onAuthenticationTokenReceived(result, null),
                authPayload -> callback.onAuthenticationTokenReceived(BillingResultHelper.OK,
                    authPayload.authenticatorWithToken.authToken))),
            mThreadPool.getExecutorService());
    }

    @Override
    public IBillingConnectionState getBillingConnectionState() {
        return getBillingConnectionStateInternal();
    }

    @Override
    public BillingResult isFeatureSupported(@BillingClient.FeatureType String feature) {
        // Only PRODUCT_DETAILS is reported as supported; the listed subscription, messaging,
        // config and alternative-billing features each return their own unsupported result, and
        // any other string returns UNKNOWN_FEATURE.
        switch (feature) {
            //
            // Supported
            //
            case BillingClient.FeatureType.PRODUCT_DETAILS: {
                return BillingResultHelper.OK;
            }
            //
            // Explicitly unsupported
            //
            case BillingClient.FeatureType.SUBSCRIPTIONS: {
                return BillingResultHelper.SUBSCRIPTIONS_UNSUPPORTED;
            }
            case BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE: {
                return BillingResultHelper.SUBSCRIPTIONS_UPDATE_UNSUPPORTED;
            }
            case BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION: {
                return BillingResultHelper.PRICE_CHANGE_CONFIRMATION_UNSUPPORTED;
            }
            case BillingClient.FeatureType.IN_APP_MESSAGING: {
                return BillingResultHelper.INAPP_MESSAGES_UNSUPPORTED;
            }
            case BillingClient.FeatureType.BILLING_CONFIG: {
                return BillingResultHelper.BILLING_CONFIG_UNSUPPORTED;
            }
            case BillingClient.FeatureType.ALTERNATIVE_BILLING_ONLY: {
                return BillingResultHelper.ALTERNATE_BILLING_UNSUPPORTED;
            }
            //
            // Unknown
            //
            default: {
                return BillingResultHelper.UNKNOWN_FEATURE;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public BillingResult launchBillingFlow(Activity activity, String paymentToken, String developerPayload) {
        // This overload pays with a caller-supplied payment token instead of creating an order. It
        // returns OK as soon as the flow is scheduled; the outcome arrives later through
        // onPurchasesUpdated on the client's listener.
        if (getBillingConnectionStateInternal().isClosed()) return BillingResultHelper.SERVICE_DISCONNECTED;

        // The token is trimmed before the emptiness check, so a token of three spaces becomes
        // empty and yields INVALID_PAYMENT_TOKEN without any network call.
        final Optional<NonEmptyString> paymentToken_ = NonEmptyString.of(paymentToken.trim());
        if (!paymentToken_.isPresent()) return BillingResultHelper.INVALID_PAYMENT_TOKEN;

        final NonEmptyString t = paymentToken_.get();

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();
        final StartStopWatch sw = common.debugEnabled ? new StartStopWatch() : null;
        // The sandbox flag is read once and reused for the intent and for every status and details
        // request of this flow.
        final boolean sandbox = common.isSandboxEnabled();
        Logger.debug("[LaunchBillingFlow] Sandbox: " + sandbox);

        {
            FutureUtils.ifCompleted(authenticateAsync(
                sw != null
                    ? (sw0) -> sw0.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)
                    : null
            ), r -> {
                // Everything after authentication, including opening the proxy activity, is posted
                // through scheduleOnMainThread.
                scheduleOnMainThread(() -> {
                    // Completed once on each path below, with either an error result or the
                    // purchase list; its completion handler near the end of the method hands the
                    // outcome to the listener.
                    final CompletableFuture<Either<BillingResult, List<Purchase>>> completePaymentFuture = new CompletableFuture<>();
                    // An authentication failure completes the future with that error and skips the
                    // payment UI entirely.
                    r.voidFold(
                        result -> FutureUtils.completeAsLeft(completePaymentFuture, result),
                        authPayload -> {

                            // Builds a throwaway intent; only its side effects on the payments SDK matter
                            try {
                                new XPayments.IntentBuilder(activity)
                                    .accessToken(new AccessToken("dummy"))
                                    .isSandbox(sandbox)
                                    .setPayStationClosedCallback(closed -> {})
                                    .build();
                            } catch (Exception e) {
                            }

                            // The state is read again after authentication, since the client may
                            // have been closed or sent back to Connected while authentication ran.
                            final IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
                            if (state.isAuthenticated()) {
                                // The payment token itself serves as the access token of the
                                // payments UI.
                                final AccessToken accessToken = new AccessToken(t.getString());

                                try {
                                    // The proxy activity hosts the payments UI: its opened
                                    // callback starts the payment activity and its closed callback
                                    // turns the result into the flow outcome; an exception from
                                    // open is handled by the catch below.
                                    ProxyActivity.open(activity, new ProxyActivity.IListener() {
                                        @Override public void onProxyActivityOpened(Activity activity) {
                                            Logger.debug("Starting a proxy activity for payment");

                                            // The redirect host is xpayment. followed by the
                                            // application package name, the same host that
                                            // createOrderAsync puts into its default redirect URL.
                                            final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(activity)
                                                .accessToken(accessToken)
                                                .setRedirectUriHost("xpayment." + getContext().getPackageName())
                                                .isSandbox(sandbox)
                                            ;

                                            final Optional<ConfigWithoutIntegration.Payments.Activity> activity_ = Optional.ofNullable(paymentsConfig.getActivity());
                                            // The activity config folds over four kinds: the first
                                            // branch leaves the activity type unset (null) so the
                                            // SDK default applies, and the other three select
                                            // WEB_VIEW, CUSTOM_TABS and TRUSTED_WEB_ACTIVITY; with
                                            // no config the type is also null.
                                            intentBuilder.setActivityType(activity_.<ActivityType>flatMap(a -> a.fold(
                                                    () -> Optional.empty(),
                                                    () -> Optional.of(ActivityType.WEB_VIEW),
                                                    () -> Optional.of(ActivityType.CUSTOM_TABS),
                                                    trusted -> Optional.of(ActivityType.TRUSTED_WEB_ACTIVITY)))
                                                .orElse(null));
                                            // The system browser is forced only when an activity
                                            // config exists and reports isSystem.
                                            intentBuilder.setForceSystemBrowser(activity_
                                                .filter(ConfigWithoutIntegration.Payments.Activity::isSystem)
                                                .isPresent());
                                            // Orientation setting 0 locks portrait and 1
                                            // landscape; any other value, or no setting, leaves
                                            // the orientation unlocked (null).
                                            intentBuilder.setActivityOrientationLock(Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                                                .<ActivityOrientationLock>flatMap(g -> {
                                                    switch (g) {
                                                        case 0:  return Optional.of(ActivityOrientationLock.PORTRAIT);
                                                        case 1: return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                                        default: return Optional.empty();
                                                    }
                                                })
                                                .orElse(null));
                                            // A trusted-web-activity config supplies its image as
                                            // a drawable ID, a file path or the SDK default; with
                                            // no activity config, or when mapIfTrustedWebActivity
                                            // gives null, the square drawable from this library's
                                            // resources is used.
                                            intentBuilder.setTrustedWebActivityImage(activity_
                                                .flatMap(a -> Optional.ofNullable(a.mapIfTrustedWebActivity(_a -> _a.getImage()))
                                                    .map(x -> x.<TrustedWebActivityImageRef>fold(
                                                        id -> TrustedWebActivityImageRef.forDrawableId(id.getId()),
                                                        filepath -> TrustedWebActivityImageRef.forFilepath(filepath.getPath()),
                                                        () -> TrustedWebActivityImageRef.getDefault()
                                                    )))
                                                .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square)));

                                            startActivityForResultSafely(activity,
                                                intentBuilder.build(), RC_PRIVONOR_PAYMENT);
                                        }

                                        @Override
                                        public void onProxyActivityClosed(ProxyActivity.Result result_) {
                                            // A null result or a different request code counts as
                                            // an unexpected close. In this overload the result
                                            // intent is only logged: the outcome is read back from
                                            // the server with the same payment token.
                                            if (result_ != null && result_.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                                Logger.debug(String.format(Locale.getDefault(),
                                                    "Proxy activity received a payment result (resultCode=%d resultData=%s)",
                                                    result_.getCode(),
                                                    result_.getData()
                                                ));

                                                // The status query is wrapped in runWithRetry, with
                                                // its failure first converted to a BillingResult; a
                                                // final failure completes the flow with an error
                                                // that includes the token and the debug message.
                                                FutureUtils.voidFold(
                                                    FutureUtils.runWithRetry(
                                                        () -> FutureUtils.mapLeft(
                                                            Server.getOrderStatusAsync(new AccessToken(t.getString()), sandbox, mThreadPool.getExecutorService()),
                                                            Error::toBillingResult,
                                                            mThreadPool.getExecutorService()),
                                                        mThreadPool.getExecutorService()),
                                                    failure -> {
                                                        final Error error = Error.of("Failed to query payment status (token=%s):\n  %s",
                                                            t.getString(), failure.getDebugMessage());
                                                        Logger.errorD(error);
                                                        FutureUtils.completeAsLeft(completePaymentFuture, error.toBillingResult());
                                                    },
                                                    orderStatus -> {
                                                        // Server status DONE maps to COMPLETED and CANCELED
                                                        // to CANCELLED; every other status is treated as
                                                        // UNKNOWN and reported as an error.
                                                        final XPayments.Status payStationStatus;
                                                        switch (orderStatus.getStatus()) {
                                                            case DONE:
                                                                payStationStatus = XPayments.Status.COMPLETED;
                                                                break;
                                                            case CANCELED:
                                                                payStationStatus = XPayments.Status.CANCELLED;
                                                                break;
                                                            default:
                                                                payStationStatus = XPayments.Status.UNKNOWN;
                                                                break;
                                                        }

                                                        final AccessToken orderAccessToken = new AccessToken(t.getString());
                                                        // A completed payment needs a completed order ID;
                                                        // the order details are then fetched with the
                                                        // integration's project ID, and the first SKU in
                                                        // those details becomes the purchased item.
                                                        if (payStationStatus == XPayments.Status.COMPLETED) {
                                                            OptionalUtils.voidFold(orderStatus.getCompletedOrderId(),
                                                                orderId -> FutureUtils.voidFold(
                                                                    Server.getOrderDetailsAsync(orderId.intValue(),
                                                                        mIntegration.getAuthentication().getProjectId(),
                                                                        orderAccessToken,
                                                                        mThreadPool.getExecutorService(),
                                                                        sandbox),
                                                                    failure -> {
                                                                        final Error error = Error.of("Failed to query information for an order (token=%s):\n  %s",
                                                                            t.getString(), failure.message);
                                                                        Logger.errorD(error);
                                                                        FutureUtils.completeAsLeft(completePaymentFuture, error.toBillingResult());
                                                                    },
                                                                    details -> OptionalUtils.voidFold(details.getSkus().stream().findFirst(),
                                                                        sku -> completePaymentFuture.complete(createBillingFlowResult(
                                                                            new OrderInfo(orderId, orderAccessToken, sku, developerPayload, null, null, null),
                                                                            orderStatus.getInvoiceId())),
                                                                        () -> {
                                                                            // Details that list no SKU are reported as an error
                                                                            // rather than as a purchase without an item.
                                                                            final Error error = Error.of("Payment status doesn't contain the item information (token=%s)",
                                                                                t.getString());
                                                                            Logger.errorD(error);
                                                                            FutureUtils.completeAsLeft(completePaymentFuture, error.toBillingResult());
                                                                        }),
                                                                    mThreadPool.getExecutorService()),
                                                                () -> {
                                                                    final Error error = Error.of("Failed to obtain an order ID from the payment status (token=%s)",
                                                                        t.getString());
                                                                    Logger.errorD(error);
                                                                    FutureUtils.completeAsLeft(completePaymentFuture, error.toBillingResult());
                                                                });
                                                        } else if (payStationStatus == XPayments.Status.CANCELLED) {
                                                            final Error error = Error.of("Payment flow has been canceled by the user (token=%s)",
                                                                t.getString());
                                                            Logger.errorD(error);
                                                            // The cancellation result uses code 1 through
                                                            // toBillingResult(1), the same code
                                                            // checkOrderStatusAsync uses for a canceled order,
                                                            // while the other errors in this callback call
                                                            // toBillingResult with no code.
                                                            FutureUtils.completeAsLeft(completePaymentFuture, error.toBillingResult(1));
                                                        } else {
                                                            final Error error = Error.of("Unknown payment status (token=%s)",
                                                                t.getString());
                                                            Logger.errorD(error);
                                                            FutureUtils.completeAsLeft(completePaymentFuture, error.toBillingResult());
                                                        }
                                                    },
                                                    mThreadPool.getExecutorService());
                                            } else {
                                                // Reached when the result is null or carries another
                                                // request code.
                                                FutureUtils.completeAsLeft(completePaymentFuture,
                                                    Error.of("Payments activity closed unexpectedly").toBillingResult());
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // An exception from opening the proxy activity ends the flow
                                    // with an error result, so the listener is still notified.
                                    Logger.errorD("Failed to start a proxy activity for payment flow: ", e);
                                    FutureUtils.completeAsLeft(completePaymentFuture,
                                        Error.of(e, "Failed to start payment flow").toBillingResult());
                                }
                            } else {
                                // A client that left the authenticated states during
                                // authentication gets a wrong-state result naming the expected
                                // state.
                                completePaymentFuture.complete(Either.left(BillingResult.forWrongState("LaunchBillingFlow",
                                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), state)));
                            }
                        }
                    );

                    // Delivery waits for the future on the executor and then posts to the main
                    // thread, where it is dropped if the client was closed in the meantime.
                    FutureUtils.ifCompleted(completePaymentFuture, v_ -> {
                        if (sw != null) sw.stop("[LaunchBillingFlow] Total", Logger::verbose);
                        scheduleOnMainThread(() -> {
                            getBillingConnectionStateInternal().ifNotClosed(() -> {
                                v_.voidFold(res -> {
                                    getListener().onPurchasesUpdated(res, null);
                                }, purchases -> {
                                    getListener().onPurchasesUpdated(BillingResultHelper.OK, purchases);
                                });
                            });
                        });
                    }, mThreadPool.getExecutorService());
                });
            }, mThreadPool.getExecutorService());
        }

        // OK only means the flow was scheduled; every later failure, including one from
        // authentication, reaches onPurchasesUpdated instead.
        return BillingResultHelper.OK;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams billingFlowParams) {
        // This overload first creates a server order for the single requested product and pays for
        // it with the order's own token. It returns at once; the purchase, an error, or no call at
        // all when the purchase manager reports nothing, arrives later through onPurchasesUpdated.
        if (getBillingConnectionStateInternal().isClosed()) return BillingResultHelper.SERVICE_DISCONNECTED;

        // Exactly one product is accepted: an empty list gives EMPTY_SKU_LIST and two or more give
        // MULTI_ITEM_PURCHASES_UNSUPPORTED, both returned synchronously.
        final List<BillingFlowParams.ProductDetailsParams> paramsList = billingFlowParams.productDetailsParamsList;
        // Item is expected to be exactly one
        if (paramsList.isEmpty()) {
            return BillingResultHelper.EMPTY_SKU_LIST;
        } else if (paramsList.size() > 1) {
            return BillingResultHelper.MULTI_ITEM_PURCHASES_UNSUPPORTED;
        }

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final ConfigWithoutIntegration.Payments paymentsConfig = getConfig().getPayments();
        final StartStopWatch sw = common.debugEnabled ? new StartStopWatch() : null;
        final boolean sandbox = common.isSandboxEnabled();
        Logger.debug("[LaunchBillingFlow] Sandbox: " + sandbox);

        {
            // flatMapRight chains order creation onto authentication, so no order is created when
            // authentication fails; createOrderAsync is wrapped in runWithRetry and receives the
            // only product params of the list.
            FutureUtils.ifCompleted(FutureUtils.flatMapRight(authenticateAsync(
                sw != null
                    ? (sw0) -> sw0.stop("[LaunchBillingFlow] Authenticated", Logger::verbose)
                    : null
            ),
            // Form an order on the server
            authPayload -> FutureUtils.runWithRetry(
                () -> createOrderAsync(billingFlowParams, paramsList.get(0), getContext(), authPayload.authenticatorWithToken, common, paymentsConfig, mThreadPool,
                    sw != null ? (sw1) -> sw1.stop("[LaunchBillingFlow] Formed an order", Logger::verbose) : null),
                mThreadPool.getExecutorService()),
            mThreadPool.getExecutorService()),
            r -> {
                // The payment flow is driven from the main thread
                scheduleOnMainThread(() -> {
                    // The Optional lets a completed payment end without a listener call:
                    // Right(empty) means the purchase manager produced no purchase list for this
                    // flow.
                    final CompletableFuture<Either<BillingResult, Optional<List<Purchase>>>> completePaymentFuture = new CompletableFuture<>();
                    r.voidFold(
                        result -> FutureUtils.completeAsLeft(completePaymentFuture, result),
                        info -> {
                            Logger.debug(String.format(Locale.getDefault(),
                                    "Created an order for a product (sku=%s order_id=%d access_token=%s)",
                                    info.skuNe, info.orderId, info.accessToken));

                            // The state is read again once the order exists; the purchase manager
                            // of that authenticated state is captured now, so the closed callback
                            // uses it even if the state object is replaced later.
                            final IBillingConnectionStatePrivonor state_ = getBillingConnectionStateInternal();
                            if (state_.isAuthenticated()) {
                                final PrivonorPurchaseManager purchaseManager = ((BillingConnectionStatePrivonor.IAuthenticated) state_).getPurchaseManager();
                                try {
                                    ProxyActivity.open(activity, new ProxyActivity.IListener() {
                                        @Override public void onProxyActivityOpened(Activity activity) {
                                            Logger.debug(String.format(Locale.getDefault(),
                                                "Starting a proxy activity for payment (order_id=%d accessToken=%s)",
                                                info.orderId, info.accessToken)
                                            );

                                            // The payments UI opens with the order's token; no
                                            // redirect host is set here, since the redirect URL
                                            // travels with the order built in createOrderAsync.
                                            final XPayments.IntentBuilder intentBuilder = XPayments.createIntentBuilder(activity)
                                                .accessToken(info.accessToken)
                                                .isSandbox(sandbox)
                                            ;

                                            // Activity type, system browser, orientation and
                                            // trusted-web-activity image are derived from the
                                            // payments config in the same way as in the token
                                            // overload.
                                            final Optional<ConfigWithoutIntegration.Payments.Activity> activity_ = Optional.ofNullable(paymentsConfig.getActivity());
                                            intentBuilder.setActivityType(activity_.<ActivityType>flatMap(a -> a.fold(
                                                () -> Optional.empty(),
                                                () -> Optional.of(ActivityType.WEB_VIEW),
                                                () -> Optional.of(ActivityType.CUSTOM_TABS),
                                                trusted -> Optional.of(ActivityType.TRUSTED_WEB_ACTIVITY)))
                                                .orElse(null));
                                            intentBuilder.setForceSystemBrowser(activity_
                                                .filter(ConfigWithoutIntegration.Payments.Activity::isSystem)
                                                .isPresent());
                                            intentBuilder.setActivityOrientationLock(Optional.ofNullable(paymentsConfig.getActivityOrientationLock())
                                                .<ActivityOrientationLock>flatMap(g -> {
                                                    switch (g) {
                                                        case 0: return Optional.of(ActivityOrientationLock.PORTRAIT);
                                                        case 1: return Optional.of(ActivityOrientationLock.LANDSCAPE);
                                                        default: return Optional.empty();
                                                    }
                                                })
                                                .orElse(null));
                                            intentBuilder.setTrustedWebActivityImage(activity_
                                                .flatMap(a -> Optional.ofNullable(a.mapIfTrustedWebActivity(_a -> _a.getImage()))
                                                    .map(x -> x.<TrustedWebActivityImageRef>fold(
                                                        id -> TrustedWebActivityImageRef.forDrawableId(id.getId()),
                                                        filepath -> TrustedWebActivityImageRef.forFilepath(filepath.getPath()),
                                                        () -> TrustedWebActivityImageRef.getDefault())))
                                                .orElseGet(() -> TrustedWebActivityImageRef.forDrawableId(R.drawable.square)));

                                            startActivityForResultSafely(activity,
                                                intentBuilder.build(), RC_PRIVONOR_PAYMENT);
                                        }

                                        @Override
                                        public void onProxyActivityClosed(ProxyActivity.Result result_) {
                                            if (result_ != null && result_.getRequestCode() == RC_PRIVONOR_PAYMENT) {
                                                Logger.debugF("Proxy activity received a payment result (resultCode=%d resultData=%s)",
                                                    result_.getCode(),
                                                    result_.getData()
                                                );

                                                // Here the result intent is parsed, and only a
                                                // COMPLETED status is acted on directly; a CANCELLED
                                                // or any other status is confirmed with the server.
                                                final XPayments.Result payStationResult = XPayments.Result.fromResultIntent(result_.getData());
                                                // A configured retry profile replaces the default
                                                // polling policy of checkOrderStatusAsync; null
                                                // keeps the default.
                                                final ConfigWithoutIntegration.Payments.RetryProfile pendingOrderStatusRetryProfile = paymentsConfig.getPendingOrderStatusQueryRetryProfileOverride();

                                                if (payStationResult.getStatus() == XPayments.Status.COMPLETED) {
                                                    // completeBillingFlow receives
                                                    // createBillingFlowResult to build the purchase from
                                                    // the order info and an invoice ID; when it returns
                                                    // an empty Optional, the flow completes as
                                                    // Right(empty) and no listener call follows.
                                                    completePaymentFuture.complete(purchaseManager.completeBillingFlow(payStationResult, info,
                                                            (info1, invoiceId) -> createBillingFlowResult(info1, invoiceId))
                                                        .map(r0 -> r0.mapRight(a -> Optional.of(a)))
                                                        .orElseGet(() -> Either.<BillingResult, Optional<List<Purchase>>>right(Optional.empty())));
                                                } else if (payStationResult.getStatus() == XPayments.Status.CANCELLED) {
                                                    // A reported cancellation is checked against the
                                                    // server before it is believed: if the order turns
                                                    // out DONE, a purchase is still delivered, and
                                                    // CANCELED yields the code 1 error.
                                                    FutureUtils.ifCompleted(checkOrderStatusAsync(info, sandbox, pendingOrderStatusRetryProfile, mThreadPool),
                                                            r0 -> completePaymentFuture.complete(r0.mapRight(a -> Optional.of(a))),
                                                            mThreadPool.getExecutorService());
                                                } else {
                                                    // No usable result code: query the order status explicitly
                                                    Logger.debugF("Payment activity didn't return a valid result code," +
                                                            "checking the order status explicitly (sku=%s order_id=%d)..",
                                                            info.skuNe, info.orderId);
                                                    FutureUtils.ifCompleted(checkOrderStatusAsync(info, sandbox, pendingOrderStatusRetryProfile, mThreadPool),
                                                            r0 -> completePaymentFuture.complete(r0.mapRight(a -> Optional.of(a))),
                                                            mThreadPool.getExecutorService());
                                                }
                                            } else {
                                                // This overload reports an unexpected close with
                                                // code 6 through BillingResult.create rather than
                                                // through Error.
                                                completePaymentFuture.complete(Either.left(
                                                        BillingResult.create(6, "Payments activity closed unexpectedly")));
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    Logger.errorD("Failed to start a proxy activity for payment flow: ", e);
                                    completePaymentFuture.complete(Either.left(
                                            BillingResult.create(6, "Failed to start payment flow", e)));
                                }
                            } else {
                                completePaymentFuture.complete(Either.left(BillingResult.forWrongState("LaunchBillingFlow",
                                        BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), state_)));
                            }
                        }
                    );

                    // Same delivery as in the token overload, except that an empty purchase
                    // Optional produces no onPurchasesUpdated call.
                    FutureUtils.ifCompleted(completePaymentFuture, v_ -> {
                        if (sw != null) sw.stop("[LaunchBillingFlow] Total", Logger::verbose);
                        scheduleOnMainThread(() -> {
                            getBillingConnectionStateInternal().ifNotClosed(() -> {
                                v_.voidFold(res -> {
                                    getListener().onPurchasesUpdated(res, null);
                                }, purchase -> {
                                    purchase.ifPresent(res -> {
                                        getListener().onPurchasesUpdated(BillingResultHelper.OK, res);
                                    });
                                });
                            });
                        });
                    }, mThreadPool.getExecutorService());
                });
            }, mThreadPool.getExecutorService());
        }

        return BillingResultHelper.OK;
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // A closed client returns without calling the listener. Concurrent calls share one
        // in-flight query: the pending future is kept in the authenticated state and cleared when
        // it completes.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch sw = common.debugEnabled ? new StartStopWatch() : null;

        // The query runs only after authentication succeeds; an authentication failure goes
        // straight to the listener as the error result.
        FutureUtils.ifCompleted(FutureUtils.flatMapRight(
            authenticateAsync(sw != null ? (sw0) -> sw0.stop("[QueryPurchases] Authenticated", Logger::verbose) : null),
            authPayload -> {
                // Looking up a pending query and storing a new one happen under the lock, so two
                // callers cannot both create a query.
                synchronized (this) {
                    final IBillingConnectionStatePrivonor state_ = getBillingConnectionStateInternal();
                    if (state_ instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                        final BillingConnectionStatePrivonor.IAuthenticated state = (BillingConnectionStatePrivonor.IAuthenticated) state_;
                        // An existing pending future is returned as is, so a second caller
                        // receives the first caller's result even when its params differ.
                        final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> f0 = state.getPurchasesQueryFuture()
                            .map(f -> {
                                Logger.debug("Found a pending purchases fetch request, waiting on it..");
                                return f;
                            })
                            .orElseGet(() -> {
                                Logger.debug("No pending purchases fetch request found, creating a new one..");
                                final CompletableFuture<Either<BillingResult, PrivonorPurchaseManager.QueryResult>> f1 = state.getPurchaseManager().query(
                                    authPayload.authenticatorWithToken.authToken,
                                    params,
                                    mThreadPool,
                                    sw != null ? (sw1) -> sw1.stop("[QueryPurchases] Fetched purchases", Logger::verbose) : null);

                                // Storing the future in a new state object lets later callers find
                                // it until it completes.
                                setBillingConnectionState(state.withPurchasesQueryFuture(f1));
                                // When the query finishes, the stored future is cleared under the
                                // lock so the next call issues a fresh query; nothing is cleared
                                // if the client has left the authenticated states.
                                FutureUtils.ifCompleted(f1, r0 -> {
                                    synchronized (this) {
                                        if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                            final BillingConnectionStatePrivonor.IAuthenticated s = (BillingConnectionStatePrivonor.IAuthenticated) getBillingConnectionStateInternal();
                                            s.getPurchasesQueryFuture().ifPresent(x -> {
                                                Logger.debug("Removing an existing pending purchases fetch request");
                                                setBillingConnectionState(s.withPurchasesQueryFuture(null));
                                            });
                                        }
                                    }
                                }, mThreadPool.getExecutorService());

                                return f1;
                            });

                        // Only the purchases list of the QueryResult is passed on to the listener.
                        return FutureUtils.mapRight(f0, PrivonorPurchaseManager.QueryResult::getPurchases, mThreadPool.getExecutorService());
                    } else {
                        final Error error = Error.of(MiscUtils.buildWrongConnectionStateErrorMessage("[QueryPurchases]",
                                BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), state_));
                        // A closed client yields the same error result but does not log it.
                        state_.ifNotClosed(() -> Logger.errorD(error));
                        return FutureUtils.completedAsLeft(error.toBillingResult());
                    }
                }
            },
            mThreadPool.getExecutorService()
        ),
            r -> {
                if (sw != null) sw.stop("[QueryPurchases] Total", Logger::verbose);
                scheduleOnMainThread(() -> {
                    getBillingConnectionStateInternal().ifNotClosed(() -> {
                        r.voidFold(a -> {
                            listener.onQueryPurchasesResponse(a, null);
                        }, b -> {
                            listener.onQueryPurchasesResponse(BillingResultHelper.OK, b);
                        });
                    });
                });
            }, mThreadPool.getExecutorService());
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        // Answers NOT_SUPPORTED through scheduleOnMainThread whatever the params.
        scheduleOnMainThread(() -> listener.onPurchaseHistoryResponse(BillingResultHelper.NOT_SUPPORTED, null));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        // Product details come from a catalogue fetched once per authenticated state plus a
        // per-signature cache of pending requests with reference counts; calls with equal
        // signatures share one pending future. A closed client returns without calling the
        // listener.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch sw = common.debugEnabled ? new StartStopWatch() : null;

        FutureUtils.voidFold(
            authenticateAsync(sw != null ? (sw0) -> sw0.stop("[QueryProductDetails] Authenticated", Logger::verbose) : null),
            left -> scheduleOnMainThread(() -> {
                getBillingConnectionStateInternal().ifNotClosed(() -> listener.onProductDetailsResponse(left, null));
            }),
            authPayload -> {
            // The signature is the cache key; queries with the same signature share a request
            // while it is pending.
            final QueryProductDetailsParams.Signature signature = params.getSignature();

            // productsRequests is a plain HashMap; every read and write of it in this class
            // happens under this lock, including the release step in the completion handler below.
            synchronized (this) {
                final IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
                final Optional<Either<BillingConnectionStatePrivonor.AuthenticatedWithProducts, QueryProductsDetailsRequest>> productDetailsRequest_;

                if (state instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                    final BillingConnectionStatePrivonor.AuthenticatedWithProducts s = (BillingConnectionStatePrivonor.AuthenticatedWithProducts) state;
                    final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> cache = s.productsRequests;
                    final QueryProductsDetailsRequest request_ = cache.get(signature);
                    if (request_ != null) {
                        // A cache hit raises the reference count; withIncRefCount returns a new
                        // request object, which replaces the old entry under the same key.
                        final QueryProductsDetailsRequest request = request_.withIncRefCount();
                        cache.replace(signature, request);
                        productDetailsRequest_ = Optional.of(Either.right(request));
                        Logger.debug(String.format(Locale.getDefault(),
                                "Found an existing pending request for products details in the cache (signature=%s refCount=%d)",
                                signature, request.refCount));
                    } else {
                        // A miss while a catalogue future already exists: Left asks the step below
                        // to build a new request on that future.
                        productDetailsRequest_ = Optional.of(Either.left(s));
                        Logger.debug(String.format(Locale.getDefault(),
                                "No existing pending request for products details could be found in the cache (signature=%s)",
                                signature));
                    }
                } else if (state instanceof BillingConnectionStatePrivonor.Authenticated) {
                    // Authenticated without a catalogue: the virtual item fetch starts here in
                    // pages of 50, and the state becomes AuthenticatedWithProducts holding that
                    // future, so later queries with any signature reuse it.
                    final BillingConnectionStatePrivonor.Authenticated s = (BillingConnectionStatePrivonor.Authenticated) state;
                    // The locale is the override when set, otherwise the device locale when
                    // fallback is enabled, otherwise none; createOrderAsync resolves it by the
                    // same rule.
                    final Optional<LocaleInfo> loc = OptionalUtils.or(common.getLocaleOverride(),
                            () -> OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault));

                    // Each page checks the live connection state through
                    // checkIfAuthenticatedForPagedFetcher, so fetching stops once the client is no
                    // longer authenticated; the whole fetch is wrapped in runWithRetry.
                    final BillingConnectionStatePrivonor.AuthenticatedWithProducts s0 = new BillingConnectionStatePrivonor.AuthenticatedWithProducts(s,
                        FutureUtils.runWithRetry(
                            () -> fetchVirtualItemsAsync(50, loc.orElse(null),
                                    (offset, count) -> checkIfAuthenticatedForPagedFetcher(offset, count, getBillingConnectionStateInternal(), "QueryProductDetails"),
                                    mThreadPool, sw != null ? (sw1) -> sw1.stop("[QueryProductDetails] Fetched virtual items", Logger::verbose) : null),
                            mThreadPool.getExecutorService()));

                    setBillingConnectionState(s0);

                    productDetailsRequest_ = Optional.of(Either.left(s0));
                    Logger.debug(String.format(Locale.getDefault(),
                            "Fetching virtual items from the server (request_signature=%s)", signature));
                } else {
                    // Any other state gives an empty request, which leads to an error callback
                    // below; the wrong-state message is logged only when the client is not closed.
                    state.ifNotClosed(() -> {
                        Logger.debug(MiscUtils.buildWrongConnectionStateErrorMessage("[QueryProductDetails]", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), state));
                    });
                    productDetailsRequest_ = Optional.empty();
                }

                // Right is a reused cached request; Left is a state whose catalogue future a new
                // request is built on and cached under the signature before use.
                OptionalUtils.voidFold(productDetailsRequest_.map(e -> e.getRightOr(s -> {
                    final QueryProductsDetailsRequest request = createQueryProductsDetailsRequest(params, s.fetchedVirtualItemsFuture,
                            common.skipNonExistentProductsOnQuery, mThreadPool, sw != null
                                    ? (sw1) -> sw1.stop("[QueryProductDetails] Parsed virtual items", Logger::verbose)
                                    : null);

                    s.productsRequests.put(params.getSignature(), request);
                    Logger.debug(String.format(Locale.getDefault(),
                            "Created and cached a new unique product details request (signature=%s)", signature));
                    return request;
                })), r -> {
                    // Two calls with one signature each register a handler on the shared future,
                    // so each completion releases one reference. withDecRefCount gives the reduced
                    // request, or empty when no reference remains, in which case the entry is
                    // removed.
                    FutureUtils.ifCompleted(r.future, r0 -> {
                        synchronized (this) {
                            // If the state is no longer AuthenticatedWithProducts, its cache went
                            // with it and nothing is released.
                            if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.AuthenticatedWithProducts) {
                                final BillingConnectionStatePrivonor.AuthenticatedWithProducts s = (BillingConnectionStatePrivonor.AuthenticatedWithProducts) getBillingConnectionStateInternal();
                                final HashMap<QueryProductDetailsParams.Signature, QueryProductsDetailsRequest> cache = s.productsRequests;
                                final QueryProductsDetailsRequest r1 = cache.get(signature);
                                if (r1 != null) {
                                    OptionalUtils.voidFold(r1.withDecRefCount(), newRequest -> {
                                        cache.replace(signature, newRequest);
                                        Logger.debug(String.format(Locale.getDefault(),
                                                "Removed reference to the products details request (signature=%s refCount=%d)",
                                                signature, newRequest.refCount));
                                    }, () -> {
                                        cache.remove(signature);
                                        Logger.debug(String.format(Locale.getDefault(),
                                                "Removed the products details request from the cache (signature=%s)",
                                                signature));
                                    });
                                }
                            }
                        }
                        // The listener is notified after the cache step, outside the lock, and not
                        // at all once the client is closed.
                        if (sw != null) sw.stop("[QueryProductDetails] Total", Logger::verbose);
                        scheduleOnMainThread(() -> {
                            getBillingConnectionStateInternal().ifNotClosed(() -> {
                                r0.voidFold(a -> {
                                    listener.onProductDetailsResponse(a, null);
                                }, b -> {
                                    listener.onProductDetailsResponse(BillingResultHelper.OK, b);
                                });
                            });
                        });
                    }, mThreadPool.getExecutorService());
                },
                () -> {
                    // Must execute, since we must call the user's callback in any case
                    scheduleOnMainThread(() -> {
                        getBillingConnectionStateInternal().ifNotClosed(() -> {
                            listener.onProductDetailsResponse(BillingResult.create(6, "Failed to create a product details query request"), null);
                        });
                    });
                });
            }
        },
        mThreadPool.getExecutorService());
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        scheduleOnMainThread(() -> {
            listener.onBillingConfigResponse(BillingResultHelper.NOT_SUPPORTED, null);
        });
    }

    /**
     * Purchases are not acknowledged by this client; the listener gets NOT_SUPPORTED through
     * scheduleOnMainThread.
     */
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        scheduleOnMainThread(() -> {
            listener.onAcknowledgePurchaseResponse(BillingResultHelper.NOT_SUPPORTED);
        });
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // A closed client returns without calling the listener. The purchase token is decoded and
        // handed, with the auth token, to the purchase manager of the authenticated state.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch sw = common.debugEnabled ? new StartStopWatch() : null;

        FutureUtils.ifCompleted(FutureUtils.flatMapRight(
            authenticateAsync(sw != null ? (sw0) -> sw0.stop("[Consume] Authenticated", Logger::verbose) : null),
            authPayload -> {
                synchronized (this) {
                    final IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
                    if (!(state instanceof BillingConnectionStatePrivonor.IAuthenticated)) {
                        // This can happen if the user completely disconnects the client
                        final BillingResult r = BillingResult.forWrongState("Consume", BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), state);
                        // Logged only when not closed; the wrong-state result itself still reaches
                        // the listener unless the client is closed by delivery time.
                        state.ifNotClosed(() -> Logger.errorD(r.toString()));
                        return FutureUtils.completedAsLeft(r);
                    }

                    final BillingConnectionStatePrivonor.IAuthenticated s = (BillingConnectionStatePrivonor.IAuthenticated) state;
                    // A token that fails to decode becomes an error result without any server
                    // call.
                    return DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                        .fold(
                            error -> FutureUtils.completedAsLeft(error.toBillingResult()),
                            decodedPurchaseToken -> {
                                Logger.debug(String.format(Locale.getDefault(),
                                    "[Consume] Decoded a purchase token: (%s)",
                                    decodedPurchaseToken
                                ));

                                return s.getPurchaseManager().consume(authPayload.authenticatorWithToken.authToken,
                                    params,
                                    decodedPurchaseToken,
                                    mThreadPool,
                                    sw != null ? (sw1) -> sw1.stop("[Consume] Purchase manager consumption", Logger::verbose) : null);
                            });
                }
            },
            mThreadPool.getExecutorService()
        ), (p) -> {
            if (sw != null) sw.stop("[Consume] Total", Logger::verbose);
            scheduleOnMainThread(() -> {
                getBillingConnectionStateInternal().ifNotClosed(() -> {
                    p.voidFold(
                        left -> {
                            listener.onConsumeResponse(left, null);
                        },
                        right -> {
                            // Success echoes the caller's original purchase token string, not the
                            // decoded form; the right value produced by the purchase manager is
                            // not used.
                            listener.onConsumeResponse(BillingResultHelper.OK, params.getPurchaseToken());
                        });
                });
            });
        }, mThreadPool.getExecutorService());
    }

    @Override
    public void validateAsync(ValidateParams params, ValidateResponseListener listener) {
        // Validation does not call authenticateAsync: it checks only that the state is
        // authenticated and then queries XStore, as initialized by an earlier authentication, for
        // the original order. A closed client returns without calling the listener.
        if (getBillingConnectionStateInternal().isClosed()) return;

        final ConfigWithoutIntegration.Common common = getConfig().getCommon();
        final StartStopWatch sw = common.debugEnabled ? new StartStopWatch() : null;

        final CompletableFuture<Either<BillingResult, String>> validatePurchaseFuture = new CompletableFuture<>();

        CompletableFuture.runAsync(() -> {
            // The token must decode and carry an original order ID; a missing ID becomes an error
            // naming the token. The ID and the decoded token travel on together as a Pair for the
            // messages below.
            DecodedPurchaseTokenPrivonor.parse(params.getPurchaseToken())
                .flatMapRight(dt -> Either.ofOptional(
                        dt.getOriginalOrderId(),
                        () -> Error.forMessage(String.format(Locale.getDefault(),
                            "Purchase doesn't have the original order ID associated with it (purchaseToken=%s)",
                            params.getPurchaseToken())))
                    .mapRight(o -> Pair.create(o, dt))
                )
                .voidFold(
                    error -> {
                        validatePurchaseFuture.complete(Either.left(error.toBillingResult()));
                    },
                    originalOrderIdAndPurchaseToken -> {
                        final long originalOrderId = originalOrderIdAndPurchaseToken.first;
                        final DecodedPurchaseTokenPrivonor decodedPurchaseToken = originalOrderIdAndPurchaseToken.second;

                        final IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
                        if (state.isAuthenticated()) {
                            try {
                                final StartStopWatch sw0 = sw != null ? new StartStopWatch() : null;
                                // The order is looked up by the original order ID converted to a
                                // decimal string.
                                XStore.getOrder(new GetOrderCallback() {
                                    @Override public void onSuccess(OrderResponse result) {
                                        if (sw0 != null) sw0.stop("[Validate] XStore order status", Logger::verbose);
                                        // Only PAID and DONE count as valid; any other status, or
                                        // a null status, fails validation with code 8 and a
                                        // message naming the SKU and order ID.
                                        final boolean validationResult = Optional.ofNullable(result.getStatus())
                                                .filter(v -> v == OrderResponse.Status.PAID || v == OrderResponse.Status.DONE)
                                                .isPresent();
                                        if (validationResult) {
                                            validatePurchaseFuture.complete(Either.right(params.getPurchaseToken()));
                                        } else {
                                            validatePurchaseFuture.complete(Either.left(BillingResult.create(
                                                8, String.format(
                                                    Locale.getDefault(),
                                                    "The specified purchase couldn't be validated (sku=%s originalOrderId=%s)",
                                                    decodedPurchaseToken.getSku(),
                                                    originalOrderId))));
                                        }
                                    }
                                    @Override public void onError(Throwable throwable, String errorMessage) {
                                        final Error error = Error.of(throwable, "Failed to validate a purchase (purchaseToken=%s):\n  %s",
                                                params.getPurchaseToken(),
                                                errorMessage);
                                        Logger.errorD(error);
                                        validatePurchaseFuture.complete(Either.left(error.toBillingResult()));
                                    }
                                }, String.valueOf(originalOrderId));
                            } catch (Exception e) {
                                // Handles exceptions thrown synchronously by getOrder; errors
                                // reported through onError are handled in the callback above.
                                final Error error = Error.of(e, "Failed to validate a purchase (purchaseToken=%s)",
                                        params.getPurchaseToken());
                                Logger.errorD(error);
                                validatePurchaseFuture.complete(Either.left(error.toBillingResult()));
                            }
                        } else {
                            validatePurchaseFuture.complete(Either.left(BillingResult.forWrongState("Validate",
                                    BillingConnectionStatePrivonor.IAuthenticated.getStaticName(), state)));
                        }
                    }
                );
        }, mThreadPool.getExecutorService());

        // Success passes the original purchase token to the listener, failure the error result and
        // null; nothing is delivered once the client is closed.
        FutureUtils.ifCompleted(validatePurchaseFuture, r -> {
            if (sw != null) sw.stop("[Validate] Total", Logger::verbose);
            scheduleOnMainThread(() -> {
                getBillingConnectionStateInternal().ifNotClosed(() -> {
                    r.voidFold(a -> {
                            listener.onValidateResponse(a, null);
                        },
                        b -> {
                            listener.onValidateResponse(BillingResultHelper.OK, b);
                        });
                });
            });
        }, mThreadPool.getExecutorService());
    }

    /**
     * Reads the volatile field without the lock; code that acts on the state and then writes it
     * takes the lock itself.
     */
    private @NonNull IBillingConnectionStatePrivonor getBillingConnectionStateInternal() {
        return connectionState;
    }


    /**
     * Replaces the whole state object: transitions here pass a newly built state from a
     * constructor or a with-method, while the productsRequests map inside
     * AuthenticatedWithProducts is changed in place.
     */
    private void setBillingConnectionState(@NonNull IBillingConnectionStatePrivonor connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Holder classes give lazily built defaults: each instance is created when its holder class is
     * first used in createOrderAsync, and this class only reads them through getters.
     */
    private static final class UiProjectSettingsDefaultHolder {
        public static final UiProjectSetting instance = new UiProjectSetting();
    }

    private static final class UiMobileProjectSettingHeaderDefaultHolder {
        /**
         * Default header with a visible close button and the cross icon; createOrderAsync keeps
         * only the icon and computes the visibility itself.
         */
        public static final UiMobileProjectSettingHeader instance = new UiMobileProjectSettingHeader(true, "cross");
    }

    private static final class MobileSettingsDefaultHolder {
        public static final MobileSettings instance = new MobileSettings();
    }

    /**
     * Keys of the custom parameters attached to new orders in createOrderAsync; a key is added
     * only when its value is present.
     */
    static final class CustomParams {
        static final String CUSTOM_EXTERNAL_TRANSACTION_ID = "custom_etid";
        static final String CUSTOM_OBFUSCATED_ACCOUNT_ID = "custom_oaid";
        static final String CUSTOM_OBFUSCATED_PROFILE_ID = "custom_opid";
        static final String CUSTOM_PAYLOAD = "custom_payload";
        static final String CUSTOM_TRACKING_ID = "custom_tid";
        static final String CUSTOM_USER_ID = "custom_user_id";
    }

    /**
     * Creates a server order for one unit of the product and completes with its order ID, order
     * access token, SKU and the caller's IDs. A success with an empty product ID gives code 4, and
     * an SDK error gives code 6 with the SDK's message.
     */
    private static CompletableFuture<Either<BillingResult, OrderInfo>> createOrderAsync(@NonNull BillingFlowParams billingFlowParams,
                                                                @NonNull BillingFlowParams.ProductDetailsParams productDetailsParams,
                                                                @NonNull Context context, @NonNull AuthenticatorWithToken authenticatorWithToken,
                                                                @NonNull ConfigWithoutIntegration.Common common,
                                                                @NonNull ConfigWithoutIntegration.Payments paymentsConfig,
                                                                @NonNull ThreadPool threadPool, @Nullable Consumer<StartStopWatch> sw) {
        // sw_ starts timing now; sw receives it only after the order has been created.
        final StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;
        final CompletableFuture<Either<BillingResult, OrderInfo>> fut = new CompletableFuture<>();

        {
            final ProductDetails product = productDetailsParams.getProductDetails();
            // Building the payment options and calling the SDK run on the executor; the callbacks
            // complete fut.
            CompletableFuture.runAsync(() -> {
                Logger.debugF("Started creating an order for a product (sku=%s)", product.getProductId());

                final CreateOrderCallback createOrderCallback = new CreateOrderCallback() {
                    @Override public void onSuccess(CreateOrderResponse result) {
                        Logger.debugF("Successfully created an order on Privonor (sku=%s order_id=%d)",
                            product.getProductId(), result.getOrderId());

                        if (sw != null) sw.accept(sw_);

                        OptionalUtils.voidFold(NonEmptyString.of(product.getProductId()),
                            sku -> {
                                FutureUtils.completeAsRight(fut, new OrderInfo(result.getOrderId(), new AccessToken(result.getToken()), sku,
                                        billingFlowParams.developerPayload, billingFlowParams.externalTransactionId,
                                        billingFlowParams.obfuscatedAccountId, billingFlowParams.obfuscatedProfileId));
                            },
                            () -> {
                                FutureUtils.completeAsLeft(fut, BillingResult.create(4, "Product doesn't have a valid SKU specified"));
                            });
                    }

                    @Override public void onError(Throwable throwable, String errorMessage) {
                        // When the error message contains the tag checked here, the logged line
                        // gets a hint about the item's external transaction ID setting and the
                        // BillingFlowParams field that supplies it; the returned result carries
                        // only the SDK message.
                        final Optional<String> messageHint = Optional.ofNullable(errorMessage)
                                .flatMap(m -> OptionalUtils.of(m.contains("[0401-2000]"), () -> String.format(Locale.getDefault(),
                                        "This might be related to the fact that the item you're trying to purchase has the `Use transaction's external ID` setting enabled in the Publisher Account, " +
                                                "but you're not specifying the ID via `%s.%s`, " +
                                                "see https://developers.privonor.com/doc/pay-station/references/faq/#faq_payments_q_new_transaction_external_id for more information",
                                                "BillingFlowParams", BillingFlowParams.ProductDetailsParams.class.getSimpleName())));
                        Logger.error(String.format(Locale.getDefault(), "Failed to create an order on Privonor (sku=%s): %s%s",
                                product.getProductId(), errorMessage, messageHint.map(err -> " (" + err + ")").orElse("")), throwable);
                        FutureUtils.completeAsLeft(fut, BillingResult.create(6,
                                String.format(Locale.getDefault(), "Failed to create order for an item (sku=%s): %s", product.getProductId(), errorMessage), throwable));
                    }
                };

                // The configured redirect URL wins; otherwise the URL uses the app scheme with
                // host xpayment. plus the package name, the host also given to the payments intent
                // in the token overload.
                final String redirectUrl = Optional.ofNullable(paymentsConfig.getRedirectUrl())
                        .map(url -> url.toString())
                        .orElseGet(() -> {
                            return "app://xpayment." + context.getPackageName();
                        });
                Logger.debug("Payments redirect URL: " + redirectUrl);

                final Optional<String> currencyCode;
                final Optional<String> localeCode;
                {
                    // currencyCode comes from the resolved locale info when it has one and
                    // localeCode is its language, so both are absent when no override is set and
                    // device fallback is off.
                    final Optional<LocaleInfo> localeInfo = OptionalUtils.or(common.getLocaleOverride(), () -> OptionalUtils.of(common.isFallbackToDeviceLocale(), LocaleInfo::getDefault));
                    currencyCode = localeInfo.flatMap(c -> c.getCurrencyCode().map(NonEmptyString::getString));
                    localeCode = localeInfo.map(c -> c.getLocale().getLanguage());
                }
                Logger.debugF("PayStation settings:\n   -> CurrencyCode: %s\n   -> Language: %s",
                    currencyCode.flatMap(c -> NonEmptyString.of(c)).map(NonEmptyString::toString).orElse("n/a"),
                    localeCode.flatMap(v -> NonEmptyString.of(v)).map(NonEmptyString::toString).orElse("n/a")
                );

                final UiProjectSetting defaultUi = UiProjectSettingsDefaultHolder.instance;
                final MobileSettings defaultMobile = MobileSettingsDefaultHolder.instance;
                final UiMobileProjectSettingHeader defaultHeader = UiMobileProjectSettingHeaderDefaultHolder.instance;
                // A missing theme falls back to Theme.getDefault, and its size and style may still
                // be null, which the UI settings below fill from the defaults.
                final ConfigWithoutIntegration.Payments.Theme theme = Optional.ofNullable(paymentsConfig.getTheme()).orElseGet(ConfigWithoutIntegration.Payments.Theme::getDefault);

                final Optional<NonEmptyString> customUserId = NonEmptyString.of(paymentsConfig.getCustomUserId());
                final Optional<NonEmptyString> payload = NonEmptyString.of(billingFlowParams.developerPayload);
                final Optional<NonEmptyString> obfuscatedAccountId = NonEmptyString.of(billingFlowParams.obfuscatedAccountId);
                final Optional<NonEmptyString> obfuscatedProfileId = NonEmptyString.of(billingFlowParams.obfuscatedProfileId);
                final Optional<Integer> paymentMethodId = Optional.ofNullable(billingFlowParams.paymentMethodId);
                final Optional<NonEmptyString> externalTransactionId = NonEmptyString.of(billingFlowParams.externalTransactionId);
                // An unparseable tracking ID, or a null from TrackingId.parse, is dropped after
                // logging; the order is still created without it.
                final Optional<TrackingId> trackingId = NonEmptyString.of(billingFlowParams.trackingId).flatMap(id -> {
                    try {
                        return Optional.ofNullable(TrackingId.parse(id.getString()));
                    } catch (Exception e) {
                        Logger.error(Error.of("Invalid tracking ID (id=%s):\n  %s", id, e.getMessage()));
                        return Optional.empty();
                    }
                });

                // Custom parameters are only sent when at least one of them is set
                final Optional<CustomParameters> customParameters = OptionalUtils.of(customUserId.isPresent() || payload.isPresent()
                        || obfuscatedAccountId.isPresent() || obfuscatedProfileId.isPresent()
                        || externalTransactionId.isPresent() || trackingId.isPresent(),
                    () -> {
                        final CustomParameters.Builder builder = new CustomParameters.Builder();
                        // Each present value becomes a string parameter under its CustomParams
                        // key; the tracking ID is sent as its parsed value.
                        customUserId.ifPresent(v -> builder.addParam(CustomParams.CUSTOM_USER_ID,
                                new CustomParameters.Value.String(v.getString())));
                        payload.ifPresent(v -> builder.addParam(CustomParams.CUSTOM_PAYLOAD,
                                new CustomParameters.Value.String(v.getString())));
                        obfuscatedAccountId.ifPresent(v -> builder.addParam(CustomParams.CUSTOM_OBFUSCATED_ACCOUNT_ID,
                                new CustomParameters.Value.String(v.getString())));
                        obfuscatedProfileId.ifPresent(v -> builder.addParam(CustomParams.CUSTOM_OBFUSCATED_PROFILE_ID,
                                new CustomParameters.Value.String(v.getString())));
                        externalTransactionId.ifPresent(v -> builder.addParam(CustomParams.CUSTOM_EXTERNAL_TRANSACTION_ID,
                                new CustomParameters.Value.String(v.getString())));
                        trackingId.ifPresent(v -> builder.addParam(CustomParams.CUSTOM_TRACKING_ID,
                                new CustomParameters.Value.String(v.getValue())));
                        return builder.build();
                    });

                // With a close-button config its visibility wins; otherwise the button shows
                // unless the activity config is custom tabs. Example: no close-button setting with
                // custom tabs gives hidden, and no settings at all gives visible.
                final boolean closeButtonVisible = OptionalUtils.fold(Optional.ofNullable(paymentsConfig.getCloseButton()),
                        ConfigWithoutIntegration.Payments.CloseButton::isVisible,
                        () -> !Optional.ofNullable(paymentsConfig.getActivity())
                            .filter(ConfigWithoutIntegration.Payments.Activity::isCustomTabs).isPresent());

                // Only the close-button visibility differs from the defaults; mode, icon and
                // footer are taken from the default objects.
                final MobileSettings mobileSettings = new MobileSettings(
                        defaultMobile.getMode(),
                        new UiMobileProjectSettingHeader(closeButtonVisible, defaultHeader.getCloseButtonIcon()),
                        defaultMobile.getFooter());

                // Theme size and style override the defaults; every other UI field is copied from
                // the default UiProjectSetting.
                final UiProjectSetting uiProjectSetting = new UiProjectSetting(
                        Optional.ofNullable(theme.getSize())
                            .map(ConfigWithoutIntegration.Payments.Theme::sizeToString)
                            .orElseGet(() -> defaultUi.getSize()),
                        Optional.ofNullable(theme.getStyle())
                            .map(ConfigWithoutIntegration.Payments.Theme.Style::toString)
                            .orElse(defaultUi.getTheme()),
                        defaultUi.getVersion(),
                        defaultUi.getDesktop(),
                        mobileSettings,
                        defaultUi.getLicenseUrl(),
                        defaultUi.getMode(),
                        defaultUi.getUserAccount(),
                        defaultUi.getGpQuickPaymentButton());

                // Missing redirect settings fall back to condition 3, passed through
                // redirectConditionToString, a timeout of 3 seconds and the button text Return
                // Back; the third field is always any.
                final SettingsRedirectPolicy redirectPolicy = new SettingsRedirectPolicy(
                        ConfigWithoutIntegration.Payments.redirectConditionToString(Optional.ofNullable(paymentsConfig.getRedirectCondition())
                            .orElse(3)),
                        Optional.ofNullable(paymentsConfig.getRedirectTimeoutSecs())
                            .orElse(3),
                        "any",
                        Optional.ofNullable(paymentsConfig.getRedirectButtonText())
                            .orElse("Return Back"));

                final Optional<String> externalTransactionToken = Optional.ofNullable(billingFlowParams.externalTransactionToken);

                // The raw externalTransactionId also goes into the project settings besides the
                // custom parameter; the buy-button solution is set only when enabled, and an
                // external transaction token is wrapped as SDK token settings.
                final PaymentOptions paymentOptions = new PaymentOptions(
                        currencyCode.orElse(null),
                        localeCode.orElse(null),
                        null,
                        common.isSandboxEnabled(),
                        new PaymentProjectSettings(
                            uiProjectSetting,
                            paymentMethodId.orElse(null),
                            redirectUrl,
                            redirectPolicy,
                            billingFlowParams.externalTransactionId,
                            paymentsConfig.isBuyButtonSolutionEnabled() ? Solution.BuyButton.INSTANCE : null,
                            externalTransactionToken.<SDKTokenSettings>map(a1 -> new SDKTokenSettings(a1)).orElse(null)
                        ),
                        customParameters.orElse(null),
                        trackingId.orElse(null)
                );

                // Orders one unit (1L) of the product by SKU; the external transaction token is
                // passed again as the last argument.
                XStore.createOrderByItemSku(createOrderCallback,
                        product.getProductId(),
                        paymentOptions,
                        1L,
                        externalTransactionToken.orElse(null));
            }, threadPool.getExecutorService());
        }

        // Returned before the background task runs; callers chain their steps on it.
        return fut;
    }

    /**
     * Builds the single-purchase result of a flow from the order info and an invoice ID. The
     * signature comes from Purchase.generateSignature(invoiceId, orderId); a null signature or any
     * exception gives an error result instead of a purchase. The last two arguments of
     * createForPrivonor are null.
     */
    private static Either<BillingResult, List<Purchase>> createBillingFlowResult(@NonNull OrderInfo orderInfo, long invoiceId) {
        try {
            final UUID signature_ = Purchase.generateSignature(invoiceId, orderInfo.orderId);
            if (signature_ != null) {
                return Purchase.createForPrivonor(
                        orderInfo.skuNe,
                        signature_,
                        invoiceId,
                        orderInfo.orderId,
                        orderInfo.developerPayload,
                        orderInfo.externalTransactionId,
                        orderInfo.obfuscatedAccountId,
                        orderInfo.obfuscatedProfileId,
                        null, null)
                    .mapRight(p -> Collections.singletonList(p));
            } else {
                return Either.left(Error.of("Failed to generate a signature for a payment result (sku=%s invoice_id=%d order_id=%d)",
                        orderInfo.skuNe, invoiceId, orderInfo.orderId)
                        .toBillingResult());
            }
        } catch (Exception e) {
            return Either.left(Error.of("Failed to create a payment result (sku=%s)", orderInfo.skuNe)
                .toBillingResult());
        }
    }

    /**
     * Polls the order status until it is final and turns it into a flow result: DONE gives the
     * purchase, CANCELED an error with code 1, anything else an error naming the status. Polling
     * follows the retry policy; running out of attempts gives an error with code 4, and a failed
     * request ends polling at once.
     */
    private static CompletableFuture<Either<BillingResult, List<Purchase>>> checkOrderStatusAsync(@NonNull OrderInfo info, boolean sandbox,
            @Nullable ConfigWithoutIntegration.Payments.RetryProfile retryProfileOverride, @NonNull ThreadPool threadPool) {
        Logger.debugF("Requesting order status (order_id=%d sku=%s)..", info.orderId, info.skuNe);

        // An override profile from the payments config is turned into a policy; otherwise the
        // shared default policy is used.
        final AsyncRetryScheduler.RetryPolicy retryPolicy = retryProfileOverride != null
            ? AsyncRetryScheduler.RetryPolicy.fromProfile(retryProfileOverride)
            : DefaultOrderStatusRetryPolicyHolder.INSTANCE;

        // Tracks how many times in a row the same pending status has been received
        final AtomicReference<Pair<InvoicesDataResponse.Status, Integer>> pendingOrderState = new AtomicReference<>();
        // pendingOrderState is shared by the attempts of this one call; every call starts with
        // null.
        return FutureUtils.map(
            AsyncRetryScheduler.run(retryPolicy
                        .withOnExhausted(() -> Error.of("Were unable to get a final order status after multiple attempts (order_id=%d, sku=%s)",
                                info.orderId, info.skuNe).toBillingResult(4)),
                () -> {
                    Logger.debugF("Trying to acquire order status (order_id=%d sku=%s)", info.orderId, info.skuNe);
                    return FutureUtils.fold(
                        Server.getOrderStatusAsync(info.accessToken, sandbox, threadPool.getExecutorService()),

                        failure -> {
                            // A failed status request is not retried: forTerminate ends polling
                            // with this error.
                            return Either.left(AsyncRetryScheduler.Action.forTerminate(
                                Error.of("Failed to fetch order status (order_id=%d sku=%s): '%s'",
                                        info.orderId,
                                        info.skuNe,
                                        failure)));
                        },

                        result -> {
                            boolean done = true;
                            switch (result.getStatus()) {
                                case CREATED:
                                case AUTHORIZED:
                                case PROCESSING: {
                                    Logger.debugF("Order is still pending (order_id=%d sku=%s status=%s), will query the status again..",
                                        info.orderId, info.skuNe, result.getStatus());

                                    // The counter starts at 0 for a status not seen on the
                                    // previous reply and grows by 1 on each repeat. Example:
                                    // CREATED, CREATED, AUTHORIZED gives counts 0, 1, 0.
                                    final Pair<InvoicesDataResponse.Status, Integer> val = pendingOrderState.get();
                                    if (val == null || val.first != result.getStatus()) {
                                        pendingOrderState.set(Pair.create(result.getStatus(), 0));
                                    } else {
                                        pendingOrderState.set(Pair.create(result.getStatus(), val.second + 1));
                                    }

                                    // CREATED and AUTHORIZED are retried until their count reaches
                                    // NON_PENDING_ORDER_STATUS_REQUERY_MAX_ATTEMPT_COUNT;
                                    // PROCESSING is always retried, bounded only by the retry
                                    // policy.
                                    if (result.getStatus() == InvoicesDataResponse.Status.CREATED || result.getStatus() == InvoicesDataResponse.Status.AUTHORIZED) {
                                        done = pendingOrderState.get().second >= NON_PENDING_ORDER_STATUS_REQUERY_MAX_ATTEMPT_COUNT;
                                    } else {
                                        done = false;
                                    }
                                    break;
                                }
                                // DONE, CANCELED and every status not listed above end polling at
                                // once.
                                default: {
                                    done = true;
                                    break;
                                }
                            }

                            // When not done, the scheduler is asked to try again; when done, the
                            // reply is handed on as the final result.
                            return Either.ofBoolean(done,
                                    AsyncRetryScheduler.Action::forTryAgain,
                                    () -> result);
                        },
                        threadPool.getExecutorService());
                }
            ),
            result -> {
                return result
                    .mapLeft(AsyncRetryScheduler.Failure::toBillingResult)
                    .flatMapRight(r -> {
                        Logger.debugF("Received an order status: '%s' (order_id=%d completed_order_id=%d sku=%s invoice_id=%d)",
                                r.getStatus(),
                                info.orderId,
                                r.getCompletedOrderId().orElse(-1L),
                                info.skuNe,
                                r.getInvoiceId());

                        // A CREATED or AUTHORIZED reply that hit the repeat limit lands in the
                        // last branch and is reported as a failed flow with its status.
                        if (r.getStatus() == InvoicesDataResponse.Status.DONE) {
                            return createBillingFlowResult(info, r.getInvoiceId());
                        } else if (r.getStatus() == InvoicesDataResponse.Status.CANCELED) {
                            return Either.left(Error.of("Payment flow has been canceled (order_id=%d sku=%s)",
                                    info.orderId, info.skuNe)
                                .toBillingResult(1));
                        } else {
                            return Either.left(Error.of("Payment flow has failed (order_id=%d sku=%s status=%s)",
                                    info.orderId, info.skuNe, r.getStatus())
                                .toBillingResult());
                        }
                    });
            },
            threadPool.getExecutorService());
    }

    private static final class DefaultOrderStatusRetryPolicyHolder {
        /**
         * Default order status polling policy when no retry profile override is configured; one
         * instance serves all calls.
         */
        private static final AsyncRetryScheduler.RetryPolicy INSTANCE = AsyncRetryScheduler.RetryPolicy.forConstant(20, 0.75f);
    }

    /**
     * Builds a request whose future maps the shared catalogue future into details for the
     * requested products, in request order. Missing products are skipped with a warning when
     * skipNonExistentProducts is set; otherwise a missing one fails the request with code 4. An
     * empty outcome is an error too.
     */
    private static QueryProductsDetailsRequest createQueryProductsDetailsRequest(@NonNull QueryProductDetailsParams params,
            @NonNull CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchFuture,
            boolean skipNonExistentProducts, @NonNull ThreadPool threadPool,
            @Nullable Consumer<StartStopWatch> sw) {
        final StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;
        final CompletableFuture<Either<BillingResult, List<ProductDetails>>> future = FutureUtils.map(
            fetchFuture,
            fetchResult -> fetchResult.flatMapRight(fetchedItems -> {
                // Logs each fetched item's SKU, type, price with currency id (or n/a) and locale.
                Logger.debug(String.format(Locale.getDefault(), "Fetched %d virtual item(s): [\n%s\n]",
                    fetchedItems.size(),
                    ListUtils.reduceToString(fetchedItems,
                        item -> "    -> sku=" + item.getVirtualItem().getSku() + "|type=" + item.getVirtualItem().getType()
                            + "|price=" + (Optional.ofNullable(item.getVirtualItem().getPrice())
                                .flatMap(p -> Optional.ofNullable(p.getAmountDecimal()).map(v -> String.valueOf(v) + ";" + p.getCurrencyId()))
                                .orElse("n/a"))
                            + "|locale=" + (item.getLocale().map(l -> l.toString()).orElse("n/a")),
                        "\n"
                    )));
                // The reduction starts from an empty list; each product appends its details and
                // the combiner joins partial lists. The product list is ordered and both steps
                // append, so the result follows request order even on a parallel stream. A Left
                // stops any further appends.
                final Either<BillingResult, List<ProductDetails>> productDetails_ = params
                        .getProductList()
                        .parallelStream()
                        .reduce(
                            Either.<BillingResult, List<ProductDetails>>right(Collections.emptyList()),
                            (r, product) -> r.flatMapRight(productDetails -> {
                                // Items are matched by exact SKU through TextUtils.equals; with
                                // duplicates, the first in catalogue order is taken.
                                // ProductDetails.fromFetchedVirtualItem may itself fail with a
                                // Left.
                                return fetchedItems.parallelStream()
                                        .filter(x -> TextUtils.equals(x.getVirtualItem().getSku(), product.getProductId()))
                                        .findFirst()
                                        .map(virtualItem -> ProductDetails.fromFetchedVirtualItem(virtualItem).mapRight(productDetails1 -> {
                                            final List<ProductDetails> r0 = new ArrayList<>(productDetails.size() + 1);
                                            r0.addAll(productDetails);
                                            r0.add(productDetails1);
                                            return r0;
                                        })).orElseGet(() -> {
                                            final String message = String.format("Requested product (sku=%s) not available", product.getProductId());
                                            // Example: request a and b against a catalogue holding
                                            // only a; skipping gives the details of a alone, not
                                            // skipping gives a code 4 error for b.
                                            if (skipNonExistentProducts) {
                                                Logger.warn(message);
                                                return Either.right(productDetails);
                                            } else {
                                                return Either.left(BillingResult.create(4, message));
                                            }
                                        });
                            }),
                            (r0, tail) -> r0.flatMapRight(toAppend -> tail.mapRight(x -> {
                                final List<ProductDetails> r1 = new ArrayList<>(toAppend.size() + x.size());
                                r1.addAll(toAppend);
                                r1.addAll(x);
                                return r1;
                            }))
                        )
                        .flatMapRight(x -> {
                            // Example: request c alone against a catalogue without c, with
                            // skipping on: the list ends empty and the request fails with code 4
                            // listing the requested IDs.
                            if (x.isEmpty()) {
                                return Either.left(BillingResult.create(4,
                                    String.format(Locale.getDefault(), "No requested products could be fetched [%s]",
                                    ListUtils.reduceToString(params.getProductList(), QueryProductDetailsParams.Product::getProductId))));
                            } else {
                                return Either.right(x);
                            }
                        });

                // The stopwatch is reported after the details are built, on the executor thread
                // that maps the future.
                if (sw != null) sw.accept(sw_);

                return productDetails_;
            }),
            threadPool.getExecutorService());

        return new QueryProductsDetailsRequest(future);
    }

    /**
     * Fetches the whole virtual item catalogue page by page through PagedFetcher and tags each
     * item with a locale. When the fetcher yields no value, the result is an error with code 4
     * saying no products are available.
     */
    private static CompletableFuture<Either<BillingResult, List<FetchedVirtualItem>>> fetchVirtualItemsAsync(
                int limit,
                @Nullable LocaleInfo requestedLocale,
                @NonNull BiFunction<Integer, Integer, Boolean> shouldStopFetching,
                @NonNull ThreadPool threadPool,
                @Nullable Consumer<StartStopWatch> sw) {
        final StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;

        // The page size is clamped to 0..50: a limit of 80 becomes 50 and -5 becomes 0.
        final int limit_ = Math.max(0, Math.min(limit, 50));
        // Language and country of the requested locale go into every page request; without a
        // locale both are null.
        final String requestedLanguageCode = Optional.ofNullable(requestedLocale).map(d -> d.getLocale().getLanguage()).orElse(null);
        final String requestedCountryCode = Optional.ofNullable(requestedLocale).map(d -> d.getLocale().getCountry()).orElse(null);

        Logger.debug(String.format(Locale.getDefault(),
                "Fetching all virtual items (requested_locale=%s request_geo_locale=%s)",
                Optional.ofNullable(requestedLocale).map(d -> d.toString()).orElse("n/a"),
                false));

        return FutureUtils.map(
            PagedFetcher.<FetchedVirtualItem>fetch(limit_, threadPool.getExecutorService(), (offset, count) -> {
                // shouldStopFetching is asked before each page; true ends the fetch with no
                // further items and no request.
                if (shouldStopFetching.apply(offset, count)) {
                    return CompletableFuture.completedFuture(PagedFetcher.FetchResult.forFinished());
                } else {
                    final CompletableFuture<Optional<VirtualItemsResponse>> future0 = new CompletableFuture<>();
                    try {
                        XStore.getVirtualItems(new GetVirtualItemsCallback() {
                            @Override public void onSuccess(VirtualItemsResponse result) {
                                future0.complete(Optional.of(result));
                            }

                            // A failed page, or an exception from the SDK call, completes future0
                            // with empty, which the mapping below turns into a finished result
                            // without items, so no further page is requested.
                            @Override public void onError(Throwable throwable, String errorMessage) {
                                Logger.errorD(String.format(Locale.getDefault(),
                                    "Failed to fetch virtual items page (offset=%d count=%d):\n%s",
                                    offset, count, errorMessage), throwable);
                                future0.complete(Optional.empty());
                            }
                        }, count, offset, requestedLanguageCode, null, requestedCountryCode, false);
                    } catch (Exception e) {
                        Logger.errorD("Caught an exception during virtual items fetching", e);
                        future0.complete(Optional.empty());
                    }

                    return FutureUtils.map(
                        future0,
                        x_ -> OptionalUtils.fold(x_, x -> {
                                // Each item's locale is the response's geo locale, else the
                                // requested locale, else null.
                                final List<FetchedVirtualItem> items = x.getItems().stream()
                                    .map(x0 -> new FetchedVirtualItem(x0, OptionalUtils.or(
                                                Optional.ofNullable(x.getGeoLocale()),
                                                () -> Optional.ofNullable(requestedLocale).map(LocaleInfo::getLocale)).orElse(null)))
                                    .collect(Collectors.toList());

                                // hasMore decides whether the fetcher asks for the next page.
                                if (x.getHasMore()) {
                                    return PagedFetcher.FetchResult.forContinue(items);
                                } else {
                                    return PagedFetcher.FetchResult.forFinished(items);
                                }
                            },
                            PagedFetcher.FetchResult::forFinished),
                        threadPool.getExecutorService());
                }
            }),
            fetch_ -> {
                if (sw != null) sw.accept(sw_);
                return Either.ofOptional(fetch_, () -> BillingResult.create(4, "No products available"));
            },
            threadPool.getExecutorService());
    }

    /**
     * Stop predicate for paged fetches: true, with a verbose log naming the method, once the given
     * state is no longer authenticated. Callers read the state again for each page, so a client
     * closed mid-fetch stops requesting pages.
     */
    private static boolean checkIfAuthenticatedForPagedFetcher(int offset, int count, @NonNull IBillingConnectionStatePrivonor state, @NonNull String methodName) {
        if (!state.isAuthenticated()) {
            Logger.verbose(String.format("[%s] Stopping the fetching process due to the connection state not being '%s' anymore",
                                methodName, BillingConnectionStatePrivonor.Authenticated.getStaticName()));
            return true;
        }
        return false;
    }

    /**
     * Single shared state of the client; volatile, so reads without the lock in callbacks see the
     * latest object. Starts as Disconnected.
     */
    private volatile @NonNull IBillingConnectionStatePrivonor connectionState = BillingConnectionStatePrivonor.Disconnected.getInstance();
    /**
     * Handed to each event manager created by authenticateAsync.
     */
    private final @NonNull FocusMonitor mFocusMonitor;

    /**
     * Returns the authentication future every operation waits on. From Connected it starts
     * authentication and builds the purchase manager; in an authenticated state it waits on a
     * running attempt or chains a reauthentication onto a finished one; any other state gives a
     * wrong-state result. Each newly stored future gets a step that initializes the SDKs on a new
     * token.
     */
    private CompletableFuture<Either<BillingResult, AuthPayload>> authenticateAsync(Consumer<StartStopWatch> sw) {
        final StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;
        final Config.Integration.Privonor.Authentication authentication = mIntegration.getAuthentication();
        // Held for the whole method, so storing the new future is atomic: concurrent callers
        // either create it or find it and wait on it.
        synchronized (this) {

            final IBillingConnectionStatePrivonor state = getBillingConnectionStateInternal();
            final Either<CompletableFuture<Either<BillingResult, AuthPayload>>, BillingConnectionStatePrivonor.IAuthenticated> nextFlowMember;

            if (state instanceof BillingConnectionStatePrivonor.Connected) {
                final BillingConnectionStatePrivonor.Connected state0 = (BillingConnectionStatePrivonor.Connected) state;
                Logger.debug("Performing initial authentication.");

                // The first authentication is wrapped in runWithRetry.
                final CompletableFuture<Either<BillingResult, AuthPayload>> authFuture = FutureUtils.runWithRetry(() -> {
                    return AuthenticatorFactory.authenticate(authentication, getContext(), mThreadPool);
                }, mThreadPool.getExecutorService());

                PrivonorEventManager eventManager = null;
                final PrivonorPurchaseManager purchaseManager;
                // An events config selects the event-driven purchase manager; without one,
                // purchases are read from inventory in pages of 50.
                final Optional<Config.Integration.Privonor.Events> events_ = Optional.ofNullable(mIntegration.getEvents());
                if (events_.isPresent()) {
                    final Config.Integration.Privonor.Events events = events_.get();

                    Logger.debugF("Created an event manager:\n\tDefaultQueryPeriod=%s\n\tQueryPeriodWhenExpecting=%s\n\tHandleExternalFreePurchases=%s\n\tHasCustomListener=%s",
                        events.getDefaultQueryPeriod() != null
                            ? events.getDefaultQueryPeriod().getPeriodMillis() + "ms"
                            : "off",
                        events.getQueryProfileIfExpectingPurchases() != null
                            ? String.format(Locale.getDefault(), "%dms (timeout=%dms max_tick_count=%s)",
                                events.getQueryProfileIfExpectingPurchases().getPeriod().getPeriodMillis(),
                                events.getQueryProfileIfExpectingPurchases().getTimeoutMillis(),
                                events.getQueryProfileIfExpectingPurchases().getMaxTickCount() > 0L
                                    ? events.getQueryProfileIfExpectingPurchases().getMaxTickCount()
                                    : "n/a")
                            : "off",
                        events.isExternalFreePurchaseHandlingEnabled() ? "yes" : "no",
                        events.getEventListener() != null
                    );

                    eventManager = new PrivonorEventManager(mFocusMonitor, mThreadPool);
                    // A default query period installs an endless query profile under an internal
                    // name; without it no default profile is applied here.
                    if (events.getDefaultQueryPeriod() != null) {
                        eventManager.applyQueryProfile("__internal_default_query_profile__",
                            EventQueryProfile.createInfinite(events.getDefaultQueryPeriod()));
                    }

                    // Purchases found by the event-driven manager go straight to
                    // onPurchasesUpdated as single-item lists; errors are only logged.
                    purchaseManager = new PrivonorPurchaseManagerEvents(events, eventManager, r -> {
                        r.voidFold(
                            Logger::error,
                            p -> MainThreadScheduler.schedule(() -> getListener().onPurchasesUpdated(BillingResultHelper.OK, Collections.singletonList(p))));
                    });

                    if (events.getEventListener() != null) {
                        // The user's listener consumes an event when onEvent returns true;
                        // otherwise the listener returns no result.
                        eventManager.addListener(e -> {
                            return OptionalUtils.of(events.getEventListener().onEvent(e), () -> PrivonorEventManager.ListenerResult.CONSUME);
                        });
                    }
                } else {
                    // The stop predicate reads the live state for each page, so inventory paging
                    // ends once the client is no longer authenticated.
                    purchaseManager = new PrivonorPurchaseManagerInventory(
                            50,
                            (offset, count, methodName) -> checkIfAuthenticatedForPagedFetcher(offset, count, getBillingConnectionStateInternal(), methodName));
                }

                Logger.debug("Purchase query manager: " + purchaseManager.getClass().getSimpleName());

                // Privonor subsystems are initialized once the auth token arrives, see below
                nextFlowMember = Either.right(new BillingConnectionStatePrivonor.Authenticated(state0, FutureUtils.mapLeft(
                    authFuture,
                    err -> {

                        // On failure the error is logged and the state is reset to Connected on
                        // the main thread, if it is still authenticated, so the next call starts a
                        // fresh authentication with new managers.
                        Logger.errorD("Authentication failed: " + err.toString());

                        scheduleOnMainThread(() -> {
                            synchronized (this) {
                                if (getBillingConnectionStateInternal() instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                    setBillingConnectionState(BillingConnectionStatePrivonor.Connected.getInstance());
                                }
                            }
                        });

                        return err;
                    },
                    mThreadPool.getExecutorService()),
                    eventManager,
                    purchaseManager
                ));
            } else if (state instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                final BillingConnectionStatePrivonor.IAuthenticated state0 = (BillingConnectionStatePrivonor.IAuthenticated) state;
                // The chosen future is stored through the step after this branch, so callers that
                // arrive while a reauthentication runs find it unfinished and wait on it rather
                // than start another.
                Logger.debug("Already authenticated, re-using current state (or re-authenticating if needed)");
                final CompletableFuture<Either<BillingResult, AuthPayload>> currentAuthFuture = state0.getAuthFuture();

                // A finished auth future is never reused as is: a re-authentication is chained
                // onto it on every call. If that re-authentication fails, the previous auth future
                // is put back, so the next call tries again instead of chaining onto the failure.
                if (currentAuthFuture.isDone()) {
                    nextFlowMember = Either.right(state0.withAuthFuture(FutureUtils.flatMapRight(
                        currentAuthFuture, prev -> {
                            return FutureUtils.mapLeft(FutureUtils.runWithRetry(() -> {
                                return prev.authenticatorWithToken.reauthenticate(getContext(), mThreadPool);
                            }, mThreadPool.getExecutorService()), err -> {
                                // The restore runs later on the main thread, after this lock has
                                // been released, so it takes the lock again before touching the
                                // state.
                                scheduleOnMainThread(() -> {
                                    synchronized (this) {
                                        final IBillingConnectionStatePrivonor current = getBillingConnectionStateInternal();
                                        if (current instanceof BillingConnectionStatePrivonor.IAuthenticated) {
                                            setBillingConnectionState(((BillingConnectionStatePrivonor.IAuthenticated) current).withAuthFuture(currentAuthFuture));
                                        }
                                    }
                                });
                                return err;
                            }, mThreadPool.getExecutorService());
                        }, mThreadPool.getExecutorService())));
                } else {
                    // Authentication is still in progress: wait on it
                    nextFlowMember = Either.left(currentAuthFuture);
                }
            } else {
                // Any other state gets an already completed wrong-state error naming Connected as
                // the expected state.
                nextFlowMember = Either.left(FutureUtils.completedAsLeft(BillingResult.forWrongState(
                        "Authentication", BillingConnectionStatePrivonor.Connected.getStaticName(), state)));
            }

            // Left is returned as is; Right is a new authenticated state whose future gets the
            // initialization step and which is stored before its future is returned.
            CompletableFuture<Either<BillingResult, AuthPayload>> authFuture_ = nextFlowMember.getLeftOr(state0 -> {
                // Initialize Privonor and start the event manager once a new token arrives
                final BillingConnectionStatePrivonor.IAuthenticated state1 = state0.withAuthFuture(FutureUtils.map(state0.getAuthFuture(), prev -> {
                    return prev.flatMapRight(nauth -> {
                        // Only a new token triggers initialization. Any other AuthPayload passes
                        // through without calling initPrivonor again.
                        if (nauth instanceof AuthPayload.WithNewToken) {
                            // initPrivonor sets analytics and initializes XStore and XInventory
                            // with the project ID and new token; an event manager, if present, is
                            // then started with the same token, and a start error fails the whole
                            // authentication.
                            return initPrivonor((AuthPayload.WithNewToken) nauth,
                                    authentication.getProjectId(),
                                    getConfig().getAnalytics(),
                                    sw != null ? (sw0) -> sw0.stop("[Authentication] Initialized Privonor", Logger::verbose) : null)
                                .flatMapRight(a -> OptionalUtils.fold(state0.getEventManager(),
                                        x -> x.start(authentication.getProjectId(), a.authenticatorWithToken.authToken).mapLeft(Error::toBillingResult),
                                        Either::<BillingResult>rightUnit)
                                    .mapRight(v -> a));
                        } else {
                            return Either.right(nauth);
                        }

                    });
                }, mThreadPool.getExecutorService()));
                // Storing state1 under the lock is what makes concurrent and later callers reuse
                // this future.
                setBillingConnectionState(state1);

                return state1.getAuthFuture();
            });

            // In debug mode only the returned future is wrapped to stop the stopwatch; the stored
            // one is left as it is.
            if (sw != null) {
                authFuture_ = FutureUtils.map(authFuture_, x -> {
                    sw.accept(sw_);
                    return x;
                }, mThreadPool.getExecutorService());
            }
            return authFuture_;
        }
    }

    /**
     * Initializes the SDKs for a new token. Any exception from analytics setup or initialization
     * becomes an error result; on success the same payload is returned.
     */
    private static Either<BillingResult, AuthPayload> initPrivonor(
            @NonNull AuthPayload.WithNewToken authPayload,
            @NonNull ProjectId projectId,
            @NonNull ConfigWithoutIntegration.Analytics analytics,
            @Nullable Consumer<StartStopWatch> sw) {
        final StartStopWatch sw_ = sw != null ? new StartStopWatch() : null;
        final AuthToken authToken = authPayload.authenticatorWithToken.authToken;
        try {
            // Analytics values are set before XStore and XInventory are initialized.
            initPrivonorAnalytics(analytics);
            XStore.init(projectId.value, authToken.getToken());
            XInventory.init(projectId.value, authToken.getToken());
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to initialize Privonor subsystems")
                .toBillingResult());
        }

        Logger.verbose("Initialized Privonor subsystems.");
        if (sw != null) sw.accept(sw_);
        return Either.right(authPayload);
    }

    /**
     * Sets the same four values (library name, library version, game engine and engine version) on
     * the login, store, inventory and payments analytics utilities; a missing engine name or
     * version is sent as an empty string.
     */
    private static void initPrivonorAnalytics(ConfigWithoutIntegration.Analytics config) {
        final String gameEngine = Optional.ofNullable(config.getGameEngine()).orElse("");
        final String gameEngineVersion = Optional.ofNullable(config.getGameEngineVersion()).orElse("");

        AnalyticsUtils.setSdk(BuildConfig.LIBRARY_NAME);
        AnalyticsUtils.setSdkVersion(BuildConfig.LIBRARY_VERSION);
        AnalyticsUtils.setGameEngine(gameEngine);
        AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.store.util.AnalyticsUtils.setSdk(BuildConfig.LIBRARY_NAME);
        com.privonor.android.store.util.AnalyticsUtils.setSdkVersion(BuildConfig.LIBRARY_VERSION);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.store.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.inventory.util.AnalyticsUtils.setSdk(BuildConfig.LIBRARY_NAME);
        com.privonor.android.inventory.util.AnalyticsUtils.setSdkVersion(BuildConfig.LIBRARY_VERSION);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.inventory.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
        com.privonor.android.payments.util.AnalyticsUtils.setSdk(BuildConfig.LIBRARY_NAME);
        com.privonor.android.payments.util.AnalyticsUtils.setSdkVersion(BuildConfig.LIBRARY_VERSION);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngine(gameEngine);
        com.privonor.android.payments.util.AnalyticsUtils.setGameEngineVersion(gameEngineVersion);
    }

    // Starts the activity unless no intent was built
    @SuppressWarnings("deprecation")
    private static void startActivityForResultSafely(Activity activity,
            Intent intent, int requestCode) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        // Both callers pass the proxy activity received in onProxyActivityOpened, so the result
        // goes to that activity's onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }
}
