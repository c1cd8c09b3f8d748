package com.privonor.android.standin;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Stand-in for the networking layer inside Privonor's client SDKs (store, inventory, login,
 * payments): sends their requests over OkHttp to the base URL in the system property
 * {@code privonor.server.url} (the {@link StandInServer}), read per request. Every failure, an
 * unset property included, reaches the reply's {@code onError}; nothing here throws.
 */
public final class StandInHttp {
    /** The system property holding the base URL, e.g. "http://127.0.0.1:8080". */
    public static final String PROPERTY = "privonor.server.url";

    /** Turns a successful response body into the value handed to the reply. */
    public interface Parser<T> {
        T parse(JSONObject body) throws Exception;
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private StandInHttp() {
    }

    /**
     * Gives a builder of a URL on the stand-in server's base URL.
     *
     * @throws IllegalStateException when the property is unset or no URL
     */
    public static HttpUrl.Builder url() {
        final String base = System.getProperty(PROPERTY);
        final HttpUrl baseUrl = base != null ? HttpUrl.parse(base) : null;
        if (baseUrl == null) {
            throw new IllegalStateException("The system property " + PROPERTY + " holds no base URL: " + base);
        }
        return baseUrl.newBuilder();
    }

    /**
     * Sends a request to the stand-in server: GET without a body, POST with one. A 2xx answer is
     * parsed and handed to {@code onSuccess}; any other answer gives {@code onError} with the
     * message "[code] description" of the body's "error" object (or the HTTP status). Exactly one
     * of the two is called, once.
     */
    public static <T> void send(UnaryOperator<HttpUrl.Builder> url, String bearerToken, RequestBody body,
                                Parser<T> parser, Consumer<T> onSuccess, BiConsumer<Throwable, String> onError) {
        final Request request;
        try {
            final Request.Builder builder = new Request.Builder().url(url.apply(url()).build());
            if (bearerToken != null) {
                builder.header("Authorization", "Bearer " + bearerToken);
            }
            if (body != null) {
                builder.post(body);
            }
            request = builder.build();
        } catch (Exception e) {
            onError.accept(e, "Failed to build a request: " + e.getMessage());
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                onError.accept(e, "Request failed: " + e.getMessage());
            }

            @Override public void onResponse(Call call, Response response) {
                final T value;
                try (response) {
                    final String text = response.body() != null ? response.body().string() : "";
                    final JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                    if (!response.isSuccessful()) {
                        final JSONObject error = json.optJSONObject("error");
                        final String message = error != null
                            ? "[" + error.optString("code") + "] " + error.optString("description")
                            : "HTTP " + response.code();
                        onError.accept(new IOException(message), message);
                        return;
                    }
                    value = parser.parse(json);
                } catch (Exception e) {
                    onError.accept(e, "Failed to read the response: " + e.getMessage());
                    return;
                }
                onSuccess.accept(value);
            }
        });
    }
}
