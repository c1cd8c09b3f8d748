/*
 * Opens URLs from Android code in two ways. The openUrl overload that returns a value builds a Uri
 * with query parameters and schedules an ACTION_VIEW intent on the main thread. The callback and
 * handler overloads go through openUrlInternal, which needs an Activity, opens ProxyActivity and
 * launches a custom trusted web activity from it; it returns a CompletableFuture that completes
 * when setup fails or the proxy closes, and openUrl passes that outcome to the caller's handlers
 * on the main thread. QueryParam keeps parameter names non-empty.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.ImageView;

import com.privonor.android.payments.caching.PayStationCache;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

@SuppressWarnings({"unused"})
final class WebUtils {
    public interface IOpenUrlCallback {
        void onOpenUrl(Either<Error, QueryResult> result);
    }

    // Exposes the result code and intent data that ProxyActivity reported when it closed.
    public static final class QueryResult {
        QueryResult(ProxyActivity.Result result) {
            this.result = result;
        }

        public int getCode() {
            return result.getCode();
        }

        public Intent getData() {
            return result.getData();
        }

        private final ProxyActivity.Result result;
    }

    public static final class QueryParam {
        private QueryParam(NonEmptyString name, String value) {
            nameNE = name;
            this.value = value;
        }

        /**
         * An empty name gives a left Error instead of a parameter.
         */
        public static Either<Error, QueryParam> create(String name, String value) {
            return Either.ofOptional(NonEmptyString.of(name).map(nameNE -> create(nameNE, value)),
                    () -> Error.forMessage("Query parameter name is empty."));
        }

        public static QueryParam create(NonEmptyString name, String value) {
            return new QueryParam(name, value);
        }

        /**
         * Expects a non-empty name, because an empty string makes charAt(0) throw; a null value is
         * stored as an empty string.
         */
        static QueryParam of(String nameString, String value) {
            NonEmptyString name = NonEmptyString.of(nameString.charAt(0), nameString.substring(1));

            return new QueryParam(name, value != null ? value : "");
        }

        public NonEmptyString getName() {
            return nameNE;
        }

        public String getValue() {
            return value;
        }

        private final NonEmptyString nameNE;
        private final String value;
    }

    // Appends the parameters in list order to the parsed URL, adds none for a null list, and turns
    // any exception into a left Error that lists the parameters or [].
    private static Either<Error, Uri> buildUri(String url, List<QueryParam> queryParams) {
        try {
            Uri.Builder builder = Uri.parse(url).buildUpon();

            if (queryParams != null) {
                for (QueryParam qp : queryParams) {
                    builder.appendQueryParameter(qp.getName().toString(), qp.getValue());
                }
            }
            return Either.right(builder.build());
        } catch (Exception exc) {
            return Either.left(Error.of(exc, "Failed to build an URL (url=%s params=%s)",
                    url, queryParamsToString(queryParams).orElse("[]")));
        }
    }

    // Returns right once the intent can be resolved and has been scheduled, so a failure inside
    // the later startActivity is only logged and not returned.
    public static Either<Error, Void> openUrl(
            Context context, String url, List<WebUtils.QueryParam> queryParams) {
        return buildUri(url, queryParams).flatMapRight(uri -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                Logger.debug(String.format(Locale.getDefault(), "[WebUtils][OpenURL] Opening URL: uri=%s", uri.toString()));

                // Fails early when no installed activity can handle ACTION_VIEW for this uri.
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    return Either.left(Error.of("Tried to open the URL, but there's no browser available on the device (uri=%s)", uri.toString()));
                }
                MainThreadScheduler.schedule(() -> {
                    try {
                        startActivitySafely(context, intent);
                    } catch (Exception exc) {
                        Logger.error(Error.of(exc, "Failed to start an activity for the `ACTION_VIEW` intent: %s", uri.toString()));
                    }
                });

                return Either.rightUnit();
            } catch (Exception exc) {
                return Either.left(Error.of(exc, "Failed to open the URL (uri=%s)", uri.toString()));
            }
        });
    }

    // Wraps each outcome in an Either so a single callback method receives both success and error.
    public static void openUrl(Context context, String url, List<WebUtils.QueryParam> queryParams, IOpenUrlCallback callback) {
        openUrl(context, url, queryParams, result -> callback.onOpenUrl(Either.right(result)), error -> callback.onOpenUrl(Either.left(error)));
    }

    // A null errorHandler means errors are dropped; completionHandler receives null when the proxy
    // closed without a result. Both handlers run on the main thread.
    public static void openUrl(Context context, String url, List<QueryParam> queryParams, Consumer<QueryResult> completionHandler, Consumer<Error> errorHandler) {
        FutureUtils.ifCompleted(openUrlInternal(context, url, queryParams),
                outcome -> outcome.voidFold(
                    error -> {
                        if (errorHandler != null) {
                            MainThreadScheduler.schedule(() -> errorHandler.accept(error));
                        }
                    },
                    result -> MainThreadScheduler.schedule(() -> completionHandler.accept(result.orElse(null)))));
    }

    // All setup runs on the main thread. The future completes left if the context is not an
    // Activity or the URL cannot be built, and right when the proxy activity closes.
    static CompletableFuture<Either<Error,Optional<QueryResult>>> openUrlInternal(Context context, String url, List<QueryParam> queryParams) {
        CompletableFuture<Either<Error,Optional<QueryResult>>> future = new CompletableFuture<>();

        MainThreadScheduler.schedule(() -> Either.right(context)
                .flatMapRight(ctx -> Either.ofNullable(ctx instanceof Activity ? (Activity)ctx : null, () -> Error.of("The supplied context is not an activity")))
                .flatMapRight(activity -> buildUri(url, queryParams).mapRight(uri -> Pair.create(activity, uri)))
                .voidFold(
                    error -> FutureUtils.completeAsLeft(future, error),
                    params -> {
                        Activity activity = params.first;
                        Uri uri = params.second;

                        try {
                            ProxyActivity.open(activity, new ProxyActivity.IListener() {
                                // The web activity is launched from the proxy's own activity,
                                // using the cached session that PayStationCache holds for that
                                // activity.
                                @Override
                                public void onProxyActivityOpened(Activity executingActivity) {
                                    Logger.debug("[WebUtils] Opening URL='" + url + "' (query_params=[" + queryParamsToString(queryParams).orElse("") + "])");
                                    CustomTrustedWebActivity.getInstance().launch(
                                            new CustomTrustedWebActivity.Request(
                                                    executingActivity,
                                                    uri.toString(),
                                                    7,
                                                    new CustomTrustedWebActivity.SplashScreen(
                                                            CustomTrustedWebActivityImageRef.getEmpty(),
                                                            ImageView.ScaleType.CENTER,
                                                            R.color.privonor_open_url_background,
                                                            100)),
                                            PayStationCache.Companion.getInstance(executingActivity).getCachedSession());
                                }

                                @Override
                                public void onProxyActivityClosed(ProxyActivity.Result result) {
                                    // A null proxy result becomes an empty Optional, not an error.
                                    future.complete(Either.right(Optional.ofNullable(result).map(QueryResult::new)));
                                }
                            });
                        } catch (Exception exc) {
                            // An exception while opening the proxy is logged, then passed to
                            // FutureUtils.completeAsError with the URL and parameters in its
                            // message.
                            Logger.error("[WebUtils] Failed to open an URL", exc);

                            FutureUtils.completeAsError(future, "Failed to open an URL (url='" + url + "', query_params=[" + queryParamsToString(queryParams).orElse("") + "])", exc);
                        }
                    }));

        return future;
    }

    // Returns an empty Optional for a null list, so each caller chooses its own placeholder, "[]"
    // or "".
    private static Optional<String> queryParamsToString(List<QueryParam> queryParams) {
        return Optional.ofNullable(queryParams).map(qps -> ListUtils.reduceToString(qps, queryParam -> queryParam.getName() + "=" + queryParam.getValue()));
    }

    // Does nothing for a null intent; otherwise starts it on the given context on the caller's
    // thread, which openUrl makes the main thread.
    public static void startActivitySafely(Context context, Intent intent) {
        com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
