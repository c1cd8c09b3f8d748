/*
 * Reaches the Google Play Billing library only through reflection, so the library is looked up at
 * run time rather than compiled against. create loads the core billing classes plus the extra
 * classes a FeatureLevel needs, and returns either an Error or a reflector holding them. connect
 * builds a billing client from those classes, attaches proxy listeners and returns a future that
 * the connection callbacks complete with a Client wrapper. findClass and getClassLoader are shared
 * by all of these and keep one class loader in a static field. BillingResult.parse reduces a
 * library result object to a success flag.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

final class GooglePlayBillingClientReflector {
    /**
     * Package that findClass puts in front of short names such as "BillingClient".
     */
    private static final String BASE_PACKAGE_NAME = "com.android.billingclient.api";

    /**
     * Holds the three library classes create must find before a reflector exists; the constructor
     * takes the purchases listener second and the state listener third, which differs from the
     * field order.
     */
    public static final class BillingClientClasses {
        private final Class<?> billingClientClass;
        private final Class<?> billingClientStateListenerClass;
        private final Class<?> purchasesUpdatedListenerClass;

        public BillingClientClasses(
                Class<?> billingClientClass,
                Class<?> purchasesUpdatedListenerClass,
                Class<?> billingClientStateListenerClass
        ) {
            this.billingClientClass = billingClientClass;
            this.purchasesUpdatedListenerClass = purchasesUpdatedListenerClass;
            this.billingClientStateListenerClass = billingClientStateListenerClass;
        }

        public Class<?> getBillingClientClass() {
            return billingClientClass;
        }
        public Class<?> getBillingClientStateListenerClass() {
            return billingClientStateListenerClass;
        }
        public Class<?> getPurchasesUpdatedListenerClass() {
            return purchasesUpdatedListenerClass;
        }
    }

    /**
     * Minimum library version a caller asks create for; each constant decides which extra classes
     * create must find.
     */
    public enum  FeatureLevel {
        FEATURE_LEVEL_61(6, 1, 0);

        private final int major, minor, extra;

        FeatureLevel(int major, int minor, int extra) {
            this.major = major;
            this.minor = minor;
            this.extra = extra;
        }

        /**
         * Gives all three parts, e.g. 6.1.0 for FEATURE_LEVEL_61, for use as a dependency version
         * in create's error message.
         */
        public String toVersionString() {
            return major + "." + minor + "." + extra;
        }

        /**
         * Drops trailing zero parts: for FEATURE_LEVEL_61 extra is 0 and minor is 1, so this
         * prints 6.1, while a level of 7.0.0 would print 7.
         */
        @Override
        public String toString() {
            if (extra != 0)
                return major + "." + minor + "." + extra;
            if (minor != 0)
                return major + "." + minor;

            return String.valueOf(major);
        }
    }

    /**
     * Wraps the library client object built by connect; callers pass getBillingClient to further
     * reflective calls.
     */
    public static final class Client {
        private final Object billingClient;

        Client(Object billingClient) {
            this.billingClient = billingClient;
        }

        @SuppressWarnings({"unchecked"})
        public void disconnect() {
            // Looks up the public endConnection method on the runtime class; a failed lookup or an
            // exception from endConnection is swallowed and not passed to the caller.
            try {
                final Method endConnectionMethod = billingClient.getClass().getMethod("endConnection");
                endConnectionMethod.invoke(billingClient);
            } catch (Exception ignored) {
            }
        }

        public Object getBillingClient() {
            return billingClient;
        }
    }

    /**
     * Reduces a library result object to whether its response code matched the library's OK code.
     */
    public static final class BillingResult {
        private final boolean success;

        private BillingResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }

        @SuppressWarnings({"unchecked"})
        public static Either<Error, BillingResult> parse(Object billingResult) {
            // The result class and the nested response-code class must both load; if either is
            // missing the chain stays empty and an Error is returned.
            final Optional<Pair<Class<?>, Class<?>>> classesPairOpt = GooglePlayBillingClientReflector
                    .findClass("BillingResult")
                    .flatMap(billingResultClass ->
                            GooglePlayBillingClientReflector.findClass("BillingClient$BillingResponseCode")
                                    .map(billingResponseCodeClass -> Pair.create(billingResultClass, billingResponseCodeClass))
                    );
            if (!classesPairOpt.isPresent()) {
                return Either.left(Error.of("Reflection couldn't locate a billing result class"));
            }

            final Class<?> billingResultClass = classesPairOpt.get().first;
            final Class<?> billingResponseCodeClass = classesPairOpt.get().second;

            // Falls back to 0 when the OK constant cannot be read, so the comparison below still
            // has a value to test against.
            int okResponseCode = 0;
            try {
                final Field okField = billingResponseCodeClass.getField("OK");
                okResponseCode = okField.getInt(null);
            } catch (Exception ignored) {
            }

            try {
                final Method getResponseCodeMethod = billingResultClass.getMethod("getResponseCode");
                final Object responseCode = getResponseCodeMethod.invoke(billingResult);

                // A response code that is not an Integer counts as failure rather than an error;
                // e.g. with OK read as 0, a code of 0 gives success true and a code of 3 gives
                // false.
                return Either.right(new BillingResult((responseCode instanceof Integer) && ((Integer) responseCode) == okResponseCode));
            } catch (Exception e) {
                return Either.left(Error.of(e, "Failed to get a response code from the billing result"));
            }
        }
    }

    /**
     * Shared by every lookup in this file and by the proxies built in connect; set once, on first
     * use, by getClassLoader.
     */
    private static final AtomicReference<ClassLoader> classLoader = new AtomicReference<>();

    private final GooglePlayBillingClientReflector.FeatureLevel featureLevel;
    private final BillingClientClasses billingClientClasses;
    /**
     * Extra classes for the feature level, keyed by simple name such as "BillingConfig"; empty for
     * levels that need none.
     */
    private final Map<String, Class<?>> additionalClasses;

    private GooglePlayBillingClientReflector(
            GooglePlayBillingClientReflector.FeatureLevel featureLevel,
            BillingClientClasses billingClientClasses,
            Map<String, Class<?>> additionalClasses
    ) {
        this.featureLevel = featureLevel;
        this.billingClientClasses = billingClientClasses;
        this.additionalClasses = additionalClasses;
    }

    public GooglePlayBillingClientReflector.FeatureLevel getFeatureLevel() {
        return featureLevel;
    }
    public BillingClientClasses getBillingClientClasses() {
        return billingClientClasses;
    }
    public Map<String, Class<?>> getAdditionalClasses() {
        return additionalClasses;
    }

    @SuppressWarnings({"unchecked"})
    public static ClassLoader getClassLoader() {
        // Prefers the loader that loaded this class and falls back to the current thread's context
        // loader.
        ClassLoader currentClassLoader = classLoader.get();
        if (currentClassLoader == null) {
            currentClassLoader = GooglePlayBillingClientReflector.class.getClassLoader();
            if (currentClassLoader == null) {
                currentClassLoader = Thread.currentThread().getContextClassLoader();
            }

            // compareAndSet keeps the first loader stored: if another thread set it first, that
            // value replaces the local one, so all callers share a single loader.
            final ClassLoader prev = classLoader.compareAndSet(null, currentClassLoader) ? null : classLoader.get();
            if (prev != null) {
                currentClassLoader = prev;
            }
        }

        // Throws NullPointerException when neither loader is available.
        return Objects.requireNonNull(currentClassLoader);
    }

    public static Optional<Class<?>> findClass(String name) {
        // Null or empty names give an empty result without attempting a lookup.
        if (TextUtils.isEmpty(name)) {
            return Optional.empty();
        }

        // Short names get the billing package prefix, e.g. "BillingClient$BillingResponseCode"
        // becomes com.android.billingclient.api.BillingClient$BillingResponseCode, the binary name
        // of the nested class; names starting with "com." are used as given.
        final String fullClassName = !name.startsWith("com.") && !name.startsWith(BASE_PACKAGE_NAME) ?
                BASE_PACKAGE_NAME + "." + name : name;

        try {
            // Passing false loads the class without running its static initializers; only
            // ClassNotFoundException becomes an empty result, and other throwables propagate.
            return Optional.of(Class.forName(fullClassName, false, getClassLoader()));
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
    }

    @SuppressWarnings({"unchecked"})
    public static Either<Error, GooglePlayBillingClientReflector> create(final FeatureLevel featureLevel) {
        // All three core classes must load; otherwise the empty optional is handed to
        // Either.ofOptional together with a supplier for the not-linked Error.
        return Either
            .ofOptional(
                findClass("BillingClient")
                    .flatMap(billingClientClass ->
                        findClass("PurchasesUpdatedListener")
                            .flatMap(purchasesUpdatedListenerClass ->
                                findClass("BillingClientStateListener")
                                    .map(billingClientStateListenerClass ->
                                        new BillingClientClasses(
                                            billingClientClass,
                                            purchasesUpdatedListenerClass,
                                            billingClientStateListenerClass
                                        )
                                    )
                            )
                    ),
                () -> Error.of("Google Play Billing is not linked (make sure that it's linked via 'implementation' in your Gradle build script and" +
                        "not stripped away by ProGuard or R8)")
            )
            .flatMapRight(billingClientClasses -> {
                // Based on a check for a specific class presence infer the additional classes needed by that feature level
                final List<Class<?>> additionalClasses;
                switch (featureLevel)
                {
                    case FEATURE_LEVEL_61:
                        // Feature level 6.1 needs the three billing-config classes; if any is
                        // missing the chain ends empty and orElse yields null, which triggers the
                        // unsupported-level error below.
                        additionalClasses = findClass("GetBillingConfigParams").flatMap(getBillingConfigParamsClass ->
                                findClass("BillingConfigResponseListener").flatMap(billingConfigResponseListenerClass ->
                                        findClass("BillingConfig").map(billingConfigClass ->
                                                List.of(getBillingConfigParamsClass, billingConfigResponseListenerClass, billingConfigClass)
                                        )
                                )
                        ).orElse(null);
                        break;
                    // Levels with no extra requirements get an empty list and so an empty map.
                    default:
                        additionalClasses = Collections.emptyList();
                }

                if (additionalClasses == null) {
                    // For FEATURE_LEVEL_61 the two placeholders receive toString (6.1) and
                    // toVersionString (6.1.0).
                    return Either.left(Error.of("The linked Google Play Billing doesn't support feature level %s (make sure at least 'com.android.billingclient:billing:%s' is added as a dependency to your Gradle build script)", featureLevel, featureLevel.toVersionString()));
                }

                return Either.right(new GooglePlayBillingClientReflector(featureLevel,
                        billingClientClasses,
                        additionalClasses.stream().collect(Collectors.toMap(Class::getSimpleName, c -> c))
                ));
            });
    }

    @SuppressWarnings({"unchecked"})
    public CompletableFuture<Either<Error, Client>> connect(final Context context) {
        // Completed either by the catch below or later by the state listener callbacks; it is
        // returned before the connection finishes.
        final CompletableFuture<Either<Error, Client>> future = new CompletableFuture<>();

        try {
            final ClassLoader classLoader = GooglePlayBillingClientReflector.getClassLoader();
            final Class<?> billingClientClass = billingClientClasses.getBillingClientClass();

            // newBuilder is static, so it is invoked with a null target and the Context.
            final Method builderMethod = billingClientClass.getMethod("newBuilder", Context.class);
            final Object builder = builderMethod.invoke(null, context);
            Objects.requireNonNull(builder);

            // Newing the `purchases updated listener` using a proxy taking no actions
            final Object noOpPurchasesUpdatedListener = ReflectionProxyUtils.newNoOpProxy(classLoader, billingClientClasses.getPurchasesUpdatedListenerClass());

            // Setting the purchases updated listener
            final Class<?> builderClass = builder.getClass();
            // setListener is looked up with the listener interface as its parameter type, matching
            // the proxy built just above.
            final Method setListenerMethod = builderClass.getMethod("setListener", billingClientClasses.getPurchasesUpdatedListenerClass());
            setListenerMethod.invoke(builder, noOpPurchasesUpdatedListener);

            // Trying to enable auto reconnection service
            try {
                // A missing method or any failure here is ignored, so the client is still built
                // when automatic reconnection cannot be enabled.
                final Method enableAutoServiceReconnectionMethod = builderClass.getMethod("enableAutoServiceReconnection");
                enableAutoServiceReconnectionMethod.invoke(builder);
            } catch (Exception ignored) {
            }

            // Trying to enable pending purchases
            try {
                // Uses the params form when PendingPurchasesParams exists and the no-argument
                // enablePendingPurchases otherwise; a failure in either path is logged and the
                // build still goes ahead.
                final Optional<Class<?>> optionalPendingPurchasesParamsClass = findClass("PendingPurchasesParams");
                if (optionalPendingPurchasesParamsClass.isPresent()) {
                    final Class<?> pendingPurchasesParamsClass = optionalPendingPurchasesParamsClass.get();

                    final Method pendingPurchasesParamsNewBuilderMethod =
                            pendingPurchasesParamsClass.getMethod("newBuilder");
                    final Object paramsBuilder = pendingPurchasesParamsNewBuilderMethod.invoke(null);
                    Objects.requireNonNull(paramsBuilder);

                    final Class<?> paramsBuilderClass = paramsBuilder.getClass();

                    // Only one-time products are enabled in these params.
                    final Method enableOneTimeProductsMethod = paramsBuilderClass.getMethod("enableOneTimeProducts");
                    enableOneTimeProductsMethod.invoke(paramsBuilder);

                    final Method paramsBuilderBuildMethod = paramsBuilderClass.getMethod("build");
                    final Object paramsObject = Objects.requireNonNull(paramsBuilderBuildMethod.invoke(paramsBuilder));

                    final Method enablePendingPurchasesWithParamsMethod = builderClass.getMethod("enablePendingPurchases", pendingPurchasesParamsClass);
                    enablePendingPurchasesWithParamsMethod.invoke(builder, paramsObject);
                } else {
                    final Method enablePendingPurchasesMethod = builderClass.getMethod("enablePendingPurchases");
                    enablePendingPurchasesMethod.invoke(builder);
                }
            } catch (Exception exception) {
                Logger.errorD(Error.of(exception));
            }

            // Building a client
            final Method buildMethod = builderClass.getMethod("build");
            // A null result from build fails into the outer catch before any listener is attached.
            final Object billingClient = buildMethod.invoke(builder);
            Objects.requireNonNull(billingClient);

            // A proxy to the `billing client state listener` to handle connection status changes
            final Object billingClientStateListener = Objects.requireNonNull(ReflectionProxyUtils.newVoidListenerProxy(
                    classLoader,
                    billingClientClasses.getBillingClientStateListenerClass(), new HashMap<String, ReflectionProxyUtils.VoidMethodHandler>() {{
                        // args[0] is the setup result: success yields a Client wrapping the built
                        // client, while a non-OK code or a parse failure completes the future with
                        // an error.
                        put("onBillingSetupFinished", (proxy, method, args) -> {
                            if (args != null && args.length > 0) {
                                BillingResult.parse(args[0]).voidFold(
                                        error -> FutureUtils.completeAsLeft(future, error),
                                        result -> {
                                            if (result.isSuccess()) {
                                                FutureUtils.completeAsRight(future, new Client(billingClient));
                                            } else {
                                                FutureUtils.completeAsError(future, "Failed to connect to Google Play services");
                                            }
                                        }
                                );
                            } else {
                                FutureUtils.completeAsError(future, "Unexpected Google Play Billing connection response signature");
                            }
                        });
                        // Reports a disconnect only while the future is still pending; a
                        // disconnect after setup has completed is ignored here.
                        put("onBillingServiceDisconnected", (proxy, method, args) -> {
                            if (!future.isDone()) {
                                FutureUtils.completeAsLeft(future, Error.of("Google Play Billing services have disconnected"));
                            }
                        });
                    }}
            ));

            // The connection starts only after the listener proxy exists, so the setup callback
            // has a receiver.
            final Method startConnectionMethod = billingClientClass.getMethod("startConnection", billingClientClasses.getBillingClientStateListenerClass());
            startConnectionMethod.invoke(billingClient, billingClientStateListener);
        } catch (Exception e) {
            // Any reflective or null-check failure above completes the future with an error
            // instead of throwing to the caller.
            FutureUtils.completeAsLeft(future, Error.of(e, "Failed to connect to Google Play Billing services"));
        }

        return future;
    }
}
