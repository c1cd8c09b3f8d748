/*
 * Detects whether the Google Play Store is present and whether it installed this app, and fetches
 * the Play country code through the reflected billing library. The country-code query chains
 * GooglePlayBillingClientReflector.create, connect and a reflective getBillingConfigAsync call.
 * Every outcome, success or error, is funnelled into one future that holds an optional Client and
 * an Either. A single handler on that future disconnects any connected client and then posts the
 * result to the callback on the main thread. The installer checks share getInstallerPackageName,
 * which wraps the package manager's answer in an Either.
 */
package com.privonor.android.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

class IntegrationUtilsGoogle {
    /**
     * Holds compile-time references to the billing library, unlike the reflective code elsewhere,
     * plus the Play Store package name.
     */
    public static final class GooglePlayBillingDetails {
        public static final class PurchasesUpdatedListener {
            /**
             * One shared listener that ignores every purchase update; the lambda keeps no state,
             * so a single instance serves every caller.
             */
            private static final com.android.billingclient.api.PurchasesUpdatedListener INSTANCE =
                    (billingResult, list) -> {
                        // Takes no action
                    };

            public static com.android.billingclient.api.PurchasesUpdatedListener getInstance() {
                return INSTANCE;
            }
        }

        /**
         * Package name used both to look up the Play Store app and to compare against this app's
         * installer.
         */
        public static final String STORE_PACKAGE_NAME = "com.android.vending";
    }

    /**
     * Returns {@code true} if the Google Play Store app is installed and enabled on the device.
     */
    public static boolean isGooglePlayStoreInstalled(final Context context) {
        // A package that is not installed makes getApplicationInfo throw, which lands in the catch
        // and returns false; an installed but disabled store also returns false through the
        // enabled flag.
        try {
            final ApplicationInfo googlePlayStoreAppInfo =
                    context.getPackageManager().getApplicationInfo(GooglePlayBillingDetails.STORE_PACKAGE_NAME,
                            PackageManager.GET_META_DATA);
            return googlePlayStoreAppInfo.enabled;
        } catch (Exception e) {
            return false;
        }
    }

    public static Either<Error, String> getInstallerPackageName(final Context context) {
        try {
            // Asks for the installer of this app's own package.
            final String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer, as for an app with no recorded installer, becomes an empty string
            // so callers compare a non-null value.
            return Either.right(installerPackageName == null ? "" : installerPackageName);
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to query the installer package name"));
        }
    }

    public static boolean isInstalledFromGooglePlayStore(final Context context) {
        // True only when the recorded installer equals the Play Store package name exactly.
        return isInstallerPackageName(context, GooglePlayBillingDetails.STORE_PACKAGE_NAME);
    }

    public static boolean isInstallerPackageName(final Context context, final String packageName) {
        final Either<Error, String> installerPackageNameEither = getInstallerPackageName(context);
        if (installerPackageNameEither.isLeft()) {
            // Logs the lookup error only when debug output is allowed, then reports the app as not
            // installed by that package.
            if (Logger.isAllowed(LogLevel.DEBUG)) {
                Logger.errorD(installerPackageNameEither.getLeft());
            }

            return false;
        } else {
            // TextUtils.equals tolerates null, so a null packageName compared with an empty
            // installer name gives false.
            return TextUtils.equals(installerPackageNameEither.getRight(), packageName);
        }
    }

    /**
     * Queries the Google Play country code the device is identified with.
     * The callback is called on the main thread.
     * Note that the query requires the Google Play Store app to be installed on the device.
     *
     * @param context  Application context.
     * @param callback Callback to notify about the asynchronous result.
     */
    public static void queryGooglePlayCountryCodeAsync(
            final Context context,
            final IntegrationUtils.IQueryGooglePlayCountryCodeCallback callback
    ) {
        // Carries the optional client next to the result so the handler at the end can disconnect
        // it; CompletableFuture.complete keeps only the first value, so any later completion is
        // ignored.
        final CompletableFuture<android.util.Pair<Optional<GooglePlayBillingClientReflector.Client>, Either<Error, String>>> future = new CompletableFuture<>();

        // Without the store the query is not attempted, and the result has no client to
        // disconnect.
        if (!isGooglePlayStoreInstalled(context)) {
            future.complete(android.util.Pair.create(
                    Optional.empty(),
                    Either.left(Error.of("Google Play Store is not installed on the device"))
            ));
        }
        else {
            // Querying for Google Play Billing's implementation supports feature level 6.1.0 or above
            GooglePlayBillingClientReflector.create(GooglePlayBillingClientReflector.FeatureLevel.FEATURE_LEVEL_61)
                .voidFold(
                    error -> future.complete(android.util.Pair.create(Optional.empty(), Either.left(error))),
                    reflector -> FutureUtils.ifCompleted(
                        reflector.connect(context),
                        connectionResultEither ->
                            connectionResultEither.voidFold(
                                error -> future.complete(android.util.Pair.create(Optional.empty(), Either.left(error))),
                                client -> {
                                    // From here every completion carries Optional.of(client), so
                                    // the client is disconnected whatever the outcome.
                                    try {
                                        // Classes required by the feature level to query the country code
                                        final Map<String, Class<?>> additionalClasses = reflector.getAdditionalClasses();
                                        // These names match the simple-name keys create stored for
                                        // FEATURE_LEVEL_61; a missing entry makes requireNonNull
                                        // throw into the catch below.
                                        final Class<?> getBillingConfigParamsClass = additionalClasses.get("GetBillingConfigParams");
                                        final Class<?> billingConfigResponseListenerClass = additionalClasses.get("BillingConfigResponseListener");
                                        final Class<?> billingConfigClass = additionalClasses.get("BillingConfig");
                                        Objects.requireNonNull(getBillingConfigParamsClass);
                                        Objects.requireNonNull(billingConfigResponseListenerClass);
                                        Objects.requireNonNull(billingConfigClass);

                                        // Creating a new builder for params required by Google Play Billing to query the country code
                                        final Method newGetBillingConfigParamsBuilderMethod = getBillingConfigParamsClass
                                                .getMethod("newBuilder");
                                        // newBuilder is static and invoked with a null target; the
                                        // params are built with no options set.
                                        Object builder = newGetBillingConfigParamsBuilderMethod.invoke(null);
                                        Objects.requireNonNull(builder);

                                        // Building an instance of the params
                                        final Method buildMethod = builder.getClass().getMethod("build");
                                        final Object params = Objects.requireNonNull(buildMethod.invoke(builder));

                                        // A proxy to the `BillingConfigResponseListener` instance to handle the query response
                                        final Object billingConfigResponseListenerInstance = ReflectionProxyUtils.newVoidListenerProxy(
                                                GooglePlayBillingClientReflector.getClassLoader(),
                                                billingConfigResponseListenerClass,
                                                "onBillingConfigResponse",
                                                (proxy, method, args) -> {
                                                    // The listener expects the result and the config
                                                    // object; fewer arguments produce an error.
                                                    if ((args == null) || (args.length < 2)) {
                                                        future.complete(android.util.Pair.create(
                                                                Optional.of(client),
                                                                Either.left(Error.of("Received an unexpected response for the country code query from Google Play services"))
                                                        ));
                                                    } else {
                                                        // args[0] decides success the same way as in
                                                        // connect; a parse failure passes its own Error
                                                        // through.
                                                        GooglePlayBillingClientReflector.BillingResult.parse(args[0]).voidFold(
                                                                parseError -> future.complete(android.util.Pair.create(Optional.of(client), Either.left(parseError))),
                                                                billingResult -> {
                                                                    if (billingResult.isSuccess()) {
                                                                        // Received the country code from Google so unwrapping the `BillingConfig` object's content
                                                                        try {
                                                                            // A successful result can still arrive with a null
                                                                            // config, which is reported with its own message.
                                                                            final Object billingConfig = args[1];
                                                                            if (billingConfig != null) {
                                                                                // getCountryCode is looked up on the BillingConfig
                                                                                // class found by create, not on the runtime class of
                                                                                // the argument.
                                                                                final Method getCountryCodeMethod = billingConfigClass.getMethod("getCountryCode");

                                                                                final Object countryCode = getCountryCodeMethod.invoke(billingConfig);
                                                                                // Anything other than a String, including null,
                                                                                // completes with a type error; otherwise the country
                                                                                // code becomes the Right value.
                                                                                if (!(countryCode instanceof String)) {
                                                                                    future.complete(android.util.Pair.create(
                                                                                            Optional.of(client),
                                                                                            Either.left(Error.of("Unexpected 'BillingConfig.getCountryCode' method return type"))));
                                                                                } else {
                                                                                    future.complete(android.util.Pair.create(Optional.of(client), Either.right((String) countryCode)));
                                                                                }
                                                                            } else {
                                                                                future.complete(android.util.Pair.create(
                                                                                        Optional.of(client),
                                                                                        Either.left(Error.of("'BillingConfig' is unavailable (not supported or Google Play Store is too old)"))
                                                                                ));
                                                                            }
                                                                        } catch (Exception e) {
                                                                            // Reflection failures while reading the config still
                                                                            // carry the client, so it is disconnected.
                                                                            future.complete(android.util.Pair.create(
                                                                                    Optional.of(client),
                                                                                    Either.left(Error.of(e, "Failed retrieving information from 'BillingConfig'"))
                                                                            ));
                                                                        }
                                                                    } else {
                                                                        future.complete(android.util.Pair.create(
                                                                                Optional.of(client),
                                                                                Either.left(Error.of("Failed to retrieve the Google Play store country code"))
                                                                        ));
                                                                    }
                                                                }
                                                        );
                                                    }
                                                });

                                        // Asynchronously querying for Google Play Store's country code
                                        final Method getBillingConfigAsyncMethod =
                                                reflector.getBillingClientClasses().getBillingClientClass().getMethod(
                                                        "getBillingConfigAsync",
                                                        getBillingConfigParamsClass,
                                                        billingConfigResponseListenerClass
                                                );
                                        // Invoked on the wrapped library object, not on the Client
                                        // wrapper; the answer arrives later through the listener
                                        // proxy.
                                        getBillingConfigAsyncMethod.invoke(client.getBillingClient(), params,
                                                billingConfigResponseListenerInstance);
                                    } catch (Exception e) {
                                        // Covers missing classes or methods and null builders or
                                        // params before the query is sent.
                                        future.complete(android.util.Pair.create(
                                                Optional.of(client),
                                                Either.left(Error.of(e, "Failed to query Google Play's country code"))
                                        ));
                                    }
                                })
                            )
                    );
        }

        // Runs once the future completes by any path: the client is disconnected first, then the
        // callback is posted to the main thread with only the Either.
        FutureUtils.ifCompleted(future, clientErrorEitherPair -> {
            clientErrorEitherPair.first.ifPresent(GooglePlayBillingClientReflector.Client::disconnect);

            MainThreadScheduler.schedule(() -> callback.onQueryGooglePlayCountryCode(clientErrorEitherPair.second));
        });
    }
}
