/*
 * Wraps HTTPS calls to the login, store, payment-status and event services; each returns a future
 * of Either whose Left carries an Error. A call builds a request and hands it to sendRequest on
 * one shared OkHttpClient. The completed Response is then mapped through parseResponseBody
 * (markEventAsync only closes the body) and a status-code check into a typed result. Bodies of
 * failed calls that carry an error object become messages through parseErrorResponse. The client
 * redirects requests to another base URL when the privonor.server.url system property is set, and
 * the last method chains the social-token-to-code call into the code-to-token exchange.
 */
package com.privonor.android.mobile;

import android.net.Uri;

import com.privonor.android.payments.data.AccessToken;
import com.privonor.android.payments.entity.response.InvoicesDataResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static calls to the Privonor HTTP services. Each result is a future of Either, with failures
 * carried as Left.
 */
final class Server {
  /**
   * Holds an authorization code read from a social login URL; authCodeToAuthTokenAsync exchanges
   * it for tokens.
   */
  public static final class AuthCode {
    private final String code;

    public AuthCode(String code) {
      this.code = code;
    }

    public final String getCode() {
      return code;
    }
  }

  /**
   * Parsed order content: the SKUs of the items read by parseJson, in item order.
   */
  public static final class OrderDetails {
    private final List<NonEmptyString> skus;

    public OrderDetails(List<NonEmptyString> skus) {
      this.skus = skus;
    }

    /**
     * Any item whose sku is missing or empty, and any missing content or items key, turns the
     * whole parse into a Left that holds the raw JSON text.
     */
    public static Either<Error, OrderDetails> parseJson(JSONObject jsonBody, int limitItems) {
      try {
        JSONArray items = jsonBody.getJSONObject("content").getJSONArray("items");
        // Reads at most max(limitItems, 1) items and never more than exist; for example,
        // limitItems 0 with three items reads one, and an empty items array gives an empty list.
        int itemsLength = Math.min(Math.max(limitItems, 1), items.length());
        List<NonEmptyString> skus = new ArrayList<>(items.length());
        for (int i = 0; i < itemsLength; ++i) {
          JSONObject item = items.getJSONObject(i);
          Optional<NonEmptyString> sku = NonEmptyString.of(item.getString("sku"));
          if (sku.isPresent()) {
            skus.add(sku.get());
          }
          else {
            // Thrown only to reach the catch below, which replaces it with the generic parse
            // error.
            throw new Exception(
                String.format(Locale.getDefault(), "Invalid SKU (item_index=%d)", i));
          }
        }
        return Either.right(new OrderDetails(skus));
      } catch (Exception e) {
        return Either.left(Error.of("Failed to parse order details from JSON:\n%s", jsonBody.toString()));
      }
    }

    public List<NonEmptyString> getSkus() {
      return skus;
    }
  }

  /**
   * Status of the first invoice in a payment-status response; completedOrderId is null when no
   * order id came back.
   */
  public static final class OrderStatusInfo {
    private final InvoicesDataResponse.Status status;
    private final long invoiceId;
    private final Long completedOrderId;

    public OrderStatusInfo(
        InvoicesDataResponse.Status status,
        long invoiceId,
        Long completedOrderId) {
      this.status = status;
      this.invoiceId = invoiceId;
      this.completedOrderId = completedOrderId;
    }

    /**
     * Parses the status info from
     * https://secure.privonor.com/paystation2/api/payments/status endpoint's response.
     */
    public static Either<Error, Server.OrderStatusInfo> parse(JSONObject jsonStatus) {
      try {
        JSONArray invoicesArray = jsonStatus.optJSONArray("invoices_data");
        // A missing or empty invoices_data array gives a Left; after this check only the first
        // invoice is read.
        if (invoicesArray == null || invoicesArray.length() == 0) {
          return Either.left(Error.forMessage("No invoices found in the response."));
        }

        JSONObject firstInvoiceData = invoicesArray.getJSONObject(0);

        // optLong yields -1 when the key is absent or not a number, so -1 also serves as the
        // missing marker.
        long invoiceId = firstInvoiceData.optLong("invoice_id", -1);
        if (invoiceId == -1) {
          return Either.left(Error.forMessage("Missing or invalid `invoice_id`."));
        }

        // The status code is 1-based: 1 maps to the first Status constant and 2 to the second.
        // Zero, negatives, values past the constant count and a missing key (-1) all give empty.
        int statusResponseValue = firstInvoiceData.optInt("status", -1);
        Optional<InvoicesDataResponse.Status> status =
            statusResponseValue >= 1
                && statusResponseValue <= InvoicesDataResponse.Status.values().length
                ? Optional.of(InvoicesDataResponse.Status.values()[statusResponseValue - 1])
                : Optional.empty();

        if (!status.isPresent()) {
          return Either.left(
              Error.forMessage("Invalid or missing status value: " + statusResponseValue));
        }

        // A negative or absent order_id means there is no completed order, and it is stored as
        // null.
        long completedOrderIdValue = firstInvoiceData.optLong("order_id", -1);
        Long completedOrderId = completedOrderIdValue >= 0 ? completedOrderIdValue : null;

        return Either.right(
            new OrderStatusInfo(
                status.get(),
                invoiceId,
                completedOrderId
            )
        );
      } catch (Exception e) {
        return Either.left(Error.forThrowable("Error parsing OrderStatusInfo", e));
      }
    }

    /**
     * Empty only when completedOrderId is null; the 404 path in getOrderStatusAsync stores -1,
     * which comes back present.
     */
    public Optional<Long> getCompletedOrderId() {
      return Optional.ofNullable(completedOrderId);
    }

    public long getInvoiceId() {
      return invoiceId;
    }

    public InvoicesDataResponse.Status getStatus() {
      return status;
    }
  }

  /**
   * Owns the single OkHttpClient, whose interceptor runs redirect on every outgoing request before
   * it is sent.
   */
  private static class Impl {
    private final OkHttpClient httpClient;

    public Impl() {
      this.httpClient =
          new OkHttpClient.Builder()
              .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
              .build();
    }

    /**
     * When the system property privonor.server.url is set (read per request), sends the request to
     * that base URL: scheme, host and port are replaced, path and query kept.
     */
    private static Request redirect(Request request) throws IOException {
      // The property is read on every request, so setting or clearing it takes effect on the next
      // call without rebuilding the client.
      final String base = System.getProperty("privonor.server.url");
      if (base == null) {
        return request;
      }
      // A base that does not parse fails the call with IOException, which OkHttp reports through
      // the callback's onFailure.
      final HttpUrl baseUrl = HttpUrl.parse(base);
      if (baseUrl == null) {
        throw new IOException("Invalid privonor.server.url: " + base);
      }
      return request.newBuilder()
          .url(request.url().newBuilder()
              .scheme(baseUrl.scheme())
              .host(baseUrl.host())
              .port(baseUrl.port())
              .build())
          .build();
    }

    public OkHttpClient getHttpClient() {
      return httpClient;
    }
  }

  /**
   * Holder idiom: Impl, and with it the client, is built on the first getImpl call, and JVM class
   * initialisation makes that happen once across threads.
   */
  private static class InstanceHolder {
    public static final Impl impl = new Impl();
  }

  /**
   * Posts the code as a form to the OAuth2 token endpoint, with the same redirect_uri that the
   * social code request sends. A 200 body must hold access_token, refresh_token and expires_in; a
   * missing one throws and becomes a Left, as does an access token that AuthToken.of rejects.
   * Other status codes give a Left built from the body's error object.
   */
  public static CompletableFuture<Either<Error, LoginInfo>> authCodeToAuthTokenAsync(
      AuthCode authCode,
      OAuth2ClientId oauth2ClientId,
      ExecutorService executor) {
    RequestBody requestBody =
        new FormBody.Builder()
            .add("code", authCode.getCode())
            .add("grant_type", "authorization_code")
            .add("client_id", String.valueOf(oauth2ClientId.toInteger()))
            .add("redirect_uri", "https://login.privonor.com/api/blank")
            .build();
    HttpUrl requestUrl =
        new HttpUrl.Builder()
            .scheme("https")
            .host("login.privonor.com")
            .addPathSegments("api/oauth2/token")
            .build();
    // The mapping function receives the Either from sendRequest, so both the transport outcome and
    // the parsed body pass through the same chain.
    return FutureUtils.map(
        sendRequest(
            new Request.Builder()
                .url(requestUrl)
                .post(requestBody)
                .build(),
            "AuthCodeToAuthToken"),
        resultResponse -> resultResponse.flatMapRight(
            httpResponse -> parseResponseBody(httpResponse, "AuthCodeToAuthToken").flatMapRight(
                httpResponseBody -> {
                  if (httpResponse.code() == 200) {
                    try {
                      String accessTokenValue = httpResponseBody.getString("access_token");
                      String refreshTokenValue = httpResponseBody.getString("refresh_token");
                      int expiresInSecondsValue = httpResponseBody.getInt("expires_in");
                      return AuthToken.of(accessTokenValue).mapRight(
                          authToken -> LoginInfo.create(
                              authToken,
                              refreshTokenValue,
                              expiresInSecondsValue));
                    } catch (Exception e) {
                      return Either.left(
                          Error.of(
                              e,
                              "Failed to parse the authentication code to login information " +
                                  "response"));
                    }
                  } else {
                    return Either.left(
                        parseErrorResponse(
                            httpResponseBody,
                            "Failed to exchange the authentication code for login information",
                            httpResponse.code()));
                  }
                })),
        executor);
  }

  /**
   * Builds, for example, 'Failed to query events (code=401)' followed by indented code,
   * description and details lines when the body has an error object. Fields missing from that
   * object show n/a, and without an error object the suffix is empty.
   */
  private static Error parseErrorResponse(
      JSONObject jsonResponse,
      String description,
      int code) {
    return Error.forMessage(
        String.format(
            Locale.getDefault(),
            "%s (code=%d)%s",
            description,
            code,
            Optional.ofNullable(jsonResponse.optJSONObject("error"))
                .map(
                    error -> String.format(
                        Locale.getDefault(),
                        ":\n" +
                            "  code=%s\n" +
                            "  description=%s\n" +
                            "  details=%s\n",
                        error.optString("code", "n/a"),
                        error.optString("description", "n/a"),
                        error.optString("details", "n/a")))
                .orElse("")));
  }

  /**
   * Reads the whole body as text and parses it as a JSON object. A missing body, a read failure or
   * text that is not a JSON object (such as an empty string or an array) becomes a Left.
   */
  private static Either<Error, JSONObject> parseResponseBody(Response response, String description) {
    try {
      if (response.body() == null) {
        Logger.errorD(String.format(Locale.getDefault(), "[%s] Response is empty", description));
        return Either.left(Error.forMessage("Response body is missing"));
      }
      String responseBody = response.body().string();
      // The body may carry tokens, so only its size is logged.
      Logger.debug(
          String.format(
              Locale.getDefault(),
              "[%s] Response body received (length=%d)",
              description,
              responseBody.length()));
      // code() stays readable on the Response after the body is closed, and the callers rely on
      // that when they check the status.
      response.body().close();
      return Either.right(new JSONObject(responseBody));
    } catch (Exception e) {
      Logger.errorD(
          String.format(
              Locale.getDefault(),
              "[%s] Failed to parse response body:\n%s",
              description,
              e));
      return Either.left(Error.forThrowable("Failed to parse response body", e));
    }
  }

  private static Impl getImpl() {
    return InstanceHolder.impl;
  }

  /**
   * Fetches one order from the store API with the payments token as a Bearer header; the project
   * and order ids fill the path. Only the first item's SKU is kept, because the limit passed is 1.
   * A non-200 reply still needs a JSON body, or the parse error is returned instead; otherwise it
   * gives a Left naming the order id.
   */
  public static CompletableFuture<Either<Error, OrderDetails>> getOrderDetailsAsync(
      int orderId,
      ProjectId projectId,
      AccessToken paymentsAccessToken,
      ExecutorService executor,
      boolean isSandbox) {
    HttpUrl requestUrl =
        new HttpUrl.Builder()
            .scheme("https")
            .host("store.privonor.com")
            .addPathSegments(
                String.format(
                    Locale.getDefault(),
                    "api/v2/project/%d/order/%d",
                    projectId.value,
                    orderId))
            .build();
    return FutureUtils.map(
        sendRequest(
            new Request.Builder()
                .url(requestUrl)
                .addHeader("Authorization", "Bearer " + paymentsAccessToken.getToken())
                .build(),
            "GetOrderDetailsAsync"),
        resultResponse -> resultResponse.flatMapRight(
            httpResponse -> parseResponseBody(httpResponse, "GetOrderDetailsAsync").flatMapRight(
                httpResponseBody -> {
                  if (httpResponse.code() == 200) {
                    return OrderDetails.parseJson(httpResponseBody, 1);
                  } else {
                    return Either.left(
                        Error.of("Failed to retrieve order details (order_id=%d)", orderId));
                  }
                })),
        executor);
  }

  public static CompletableFuture<Either<Error, OrderStatusInfo>> getOrderStatusAsync(
      AccessToken paymentsAccessToken,
      boolean isSandbox,
      ExecutorService executor) {
    // Sandbox requests go to a separate host, and the token travels as a query parameter rather
    // than a header.
    String host = isSandbox ? "sandbox-secure.privonor.com" : "secure.privonor.com";
    HttpUrl requestUrl =
        new HttpUrl.Builder()
            .scheme("https")
            .host(host)
            .addPathSegments("paystation2/api/payments/status")
            .addQueryParameter("access_token", paymentsAccessToken.getToken())
            .build();
    return FutureUtils.map(
        sendRequest(
            new Request.Builder()
                .url(requestUrl)
                .build(),
            "GetOrderStatusAsync"),
        resultResponse -> resultResponse.flatMapRight(
            httpResponse -> parseResponseBody(httpResponse, "GetOrderStatusAsync").flatMapRight(
                httpResponseBody -> {
                  // A 404 counts as a cancelled order rather than an error, with -1 for both
                  // invoice and order ids. Its body must still parse as JSON, because
                  // parseResponseBody runs first. Every other code, error codes included, goes to
                  // OrderStatusInfo.parse.
                  if (httpResponse.code() == 404) {
                    return Either.right(new OrderStatusInfo(InvoicesDataResponse.Status.CANCELED, -1, -1L));
                  } else {
                    return OrderStatusInfo.parse(httpResponseBody);
                  }
                })),
        executor);
  }

  /**
   * Posts an empty body to events/{eventId}/processed (eventId 42 gives /events/42/processed) and
   * yields the event id on 200. The body is closed unread because only the status matters; a
   * non-200 reply gives a Left holding the Response's text form.
   */
  public static CompletableFuture<Either<Error, Integer>> markEventAsync(
      AuthToken authToken,
      int eventId,
      ExecutorService executor) {
    HttpUrl requestUrl =
        new HttpUrl.Builder()
            .scheme("https")
            .host("getupdate.privonor.com")
            .addPathSegments("events")
            .addPathSegments(String.valueOf(eventId))
            .addPathSegments("processed")
            .build();
    return FutureUtils.map(
        sendRequest(
            new Request.Builder()
                .url(requestUrl)
                .post(RequestBody.create(new byte[0]))
                .addHeader(
                    "Authorization",
                    "Bearer " + authToken.getToken())
                .build(),
            "MarkEvent"),
        resultResponse -> resultResponse.flatMapRight(
            httpResponse -> {
              ResponseBody responseBody = httpResponse.body();
              if (responseBody != null) {
                responseBody.close();
              }
              if (httpResponse.code() == 200) {
                return Either.right(eventId);
              } else {
                return Either.left(Error.of(httpResponse.toString()));
              }
            }),
        executor);
  }

  /**
   * Lists the project's events. A non-200 reply gives a Left with the error details, while a 200
   * body with no events array yields an empty array rather than a failure.
   */
  public static CompletableFuture<Either<Error, JSONArray>> queryEventsAsync(
      ProjectId projectId,
      AuthToken authToken,
      ExecutorService executor) {
    HttpUrl requestUrl =
        new HttpUrl.Builder()
            .scheme("https")
            .host("getupdate.privonor.com")
            .addPathSegments("events")
            .addQueryParameter("project_id", String.valueOf(projectId.value))
            .build();
    return FutureUtils.map(
        sendRequest(
            new Request.Builder()
                .url(requestUrl)
                .addHeader(
                    "Authorization",
                    "Bearer " + authToken.getToken())
                .build(),
            "QueryEvents"),
        resultResponse -> resultResponse.flatMapRight(
            response -> parseResponseBody(response, "QueryEvents").flatMapRight(
                httpResponseBody -> {
                  if (response.code() != 200) {
                    return Either.left(parseErrorResponse(httpResponseBody, "Failed to query events", response.code()));
                  }
                  try {
                    return Either.right(httpResponseBody.getJSONArray("events"));
                  } catch (Exception e) {
                    return Either.right(new JSONArray());
                  }
                })),
        executor);
  }

  /**
   * Logs in a device by posting its name and id as JSON. The login UUID goes in the projectId
   * query parameter and forceLogout is sent as with_logout 1 or 0. A null payload is left out, and
   * a longer one is cut to its first 499 characters, so 600 characters become 499. Non-200 replies
   * give a Left from the error body.
   */
  public static CompletableFuture<Either<Error, JWT>> requestJWTAsync(
      RequestJWTIdentity requestJWTIdentity,
      LoginUuid loginUuid,
      boolean forceLogout,
      String payload,
      ExecutorService executor) {
    try {
      RequestBody requestBody =
          RequestBody.create(
              new JSONObject()
                  .put("device", requestJWTIdentity.deviceName.name)
                  .put("device_id", requestJWTIdentity.deviceId.id)
                  .toString(),
              MediaType.parse("application/json"));

      // Use Optional for building the URL with payload
      HttpUrl requestUrl = Optional.of(new HttpUrl.Builder())
              .map(builder -> builder
                      .scheme("https")
                      .host("login.privonor.com")
                      .addPathSegments("api/login/device/android")
                      .addQueryParameter("projectId", loginUuid.toUuid().toString())
                      .addQueryParameter("with_logout", forceLogout ? "1" : "0")
              )
              .map(builder -> {
                // Process the `payload` using Optional.ofNullable
                return Optional.ofNullable(payload)
                        .map(p -> builder.addQueryParameter("payload", p.substring(0, Math.min(p.length(), 499))))
                        .orElse(builder); // Default to the original builder if payload is null
              })
              .map(HttpUrl.Builder::build)
              .get();

      Logger.debug("JWT request url: " + requestUrl);

      return FutureUtils.map(
              sendRequest(
                      new Request.Builder()
                              .url(requestUrl)
                              .post(requestBody)
                              .build(),
                      "RequestJWTAsync"),
              resultResponse -> resultResponse.flatMapRight(
                      httpResponse -> parseResponseBody(httpResponse, "RequestJWTAsync").flatMapRight(
                              jsonBody -> {
                                if (httpResponse.code() == 200) {
                                  // optString returns an empty string when token is absent, so a
                                  // 200 reply without one still reaches JWT.parse.
                                  return JWT.parse(jsonBody.optString("token"));
                                } else {
                                  return Either.left(
                                          parseErrorResponse(
                                                  jsonBody,
                                                  "JWT request failed",
                                                  httpResponse.code()));
                                }
                              })),
              executor);
    } catch (JSONException e) {
      // A JSONException while building the body is returned as an already-failed future, and
      // nothing is sent.
      return FutureUtils.completedAsLeft(Error.forThrowable("Failed to request a JWT", e));
    }
  }

  /**
   * Enqueues the call on OkHttp's dispatcher and completes the future from its callback. Any HTTP
   * status counts as success here, so callers must check code() and close the body. I/O failures,
   * including a base URL that does not parse, become a Left.
   */
  private static CompletableFuture<Either<Error, Response>> sendRequest(
      Request request, String description) {
    final CompletableFuture<Either<Error, Response>> result = new CompletableFuture<>();
    Server.getImpl().getHttpClient()
        .newCall(request)
        .enqueue(
            new Callback() {
              @Override
              public void onFailure(Call call, IOException e) {
                Logger.errorD(
                    String.format(
                        Locale.getDefault(),
                        "[%s] Sending a request has failed:\n%s",
                        description,
                        e));
                result.complete(Either.left(Error.forThrowable("Sending a request has failed", e)));
              }

              @Override
              public void onResponse(Call call, Response response) {
                Logger.debug(
                    String.format(
                        Locale.getDefault(),
                        "[%s] Received a response from the request (code=%d)",
                        description,
                        response.code()));
                result.complete(Either.right(response));
              }
            });
    return result;
  }

  /**
   * Exchanges a social provider's access token for an authorization code; the provider name forms
   * part of the path, and each call sends a fresh random state. On 200 the code is read from the
   * code query parameter of the returned login_url.
   */
  public static CompletableFuture<Either<Error, AuthCode>> socialAccessTokenToAuthCodeAsync(
      String provider,
      String providerAccessToken,
      OAuth2ClientId oauth2ClientId,
      ExecutorService executor) {
    HttpUrl requestUrl =
        new HttpUrl.Builder()
            .scheme("https")
            .host("login.privonor.com")
            .addPathSegments("api/oauth2/social")
            .addPathSegments(provider)
            .addPathSegments("login_with_token")
            .addQueryParameter("client_id", String.valueOf(oauth2ClientId.toInteger()))
            .addQueryParameter("state", UUID.randomUUID().toString())
            .addQueryParameter("redirect_uri", "https://login.privonor.com/api/blank")
            .addQueryParameter("response_type", "code")
            .addQueryParameter("scope", "offline")
            .build();
    // In org.json, putting null removes the key, so the two null-valued keys are left out of the
    // body.
    final JSONObject bodyJson;
    try {
      bodyJson = new JSONObject()
          .put("access_token", providerAccessToken)
          .put("access_token_secret", null)
          .put("openid", null);
    } catch (Exception e) {
      return FutureUtils.completedAsLeft(
          Error.of(e, "Failed to create a body for the server request"));
    }
    return FutureUtils.map(
        sendRequest(
            new Request.Builder()
                .url(requestUrl)
                .post(RequestBody.create(bodyJson.toString(), MediaType.parse("application/json")))
                .build(),
            "SocialAccessTokenToAuthCode"),
        resultResponse -> resultResponse.flatMapRight(
            httpResponse -> parseResponseBody(httpResponse, "SocialAccessTokenToAuthCode").flatMapRight(
                httpResponseBody -> {
                  if (httpResponse.code() == 200) {
                    try {
                      String loginUrl = httpResponseBody.getString("login_url");
                      Uri loginUri = Uri.parse(loginUrl);
                      // A login_url without a code parameter gives the Left from the supplier
                      // instead of an AuthCode.
                      return Either.ofNullable(
                          loginUri.getQueryParameter("code"),
                          () -> Error.of("The parsed social token code is invalid"))
                          .mapRight(AuthCode::new);
                    } catch (Exception e) {
                      return Either.left(Error.of(e, "Failed to parse the social token code response"));
                    }
                  } else {
                    return Either.left(parseErrorResponse(
                        httpResponseBody,
                        "Failed to acquire the social token code",
                        httpResponse.code()));
                  }
                })),
        executor);
  }

  /**
   * Logs in through the social endpoint that returns a token directly, so the result has no
   * refresh token or expiry, and both are passed as null.
   */
  public static CompletableFuture<Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
      String provider,
      String providerAccessToken,
      LoginUuid loginUuid,
      ExecutorService executor) {
    HttpUrl requestUrl =
        new HttpUrl.Builder()
            .scheme("https")
            .host("login.privonor.com")
            .addPathSegments("api/social")
            .addPathSegments(provider)
            .addPathSegments("login_with_token")
            .addQueryParameter("projectId", loginUuid.toString())
            .build();
    final JSONObject bodyJson;
    try {
      bodyJson = new JSONObject()
          .put("access_token", providerAccessToken)
          .put("access_token_secret", null)
          .put("openid", null);
    } catch (Exception e) {
      return FutureUtils.completedAsLeft(
          Error.of(e, "Failed to create a body for the server request"));
    }
    return FutureUtils.map(
        sendRequest(
            new Request.Builder()
                .url(requestUrl)
                .post(RequestBody.create(bodyJson.toString(), MediaType.parse("application/json")))
                .build(),
            "SocialAccessTokenToAuthCode(JWT)"),
        resultResponse -> resultResponse.flatMapRight(
            httpResponse -> parseResponseBody(httpResponse, "SocialAccessTokenToAuthCode(JWT)").flatMapRight(
                httpResponseBody -> {
                  if (httpResponse.code() == 200) {
                    try {
                      return AuthToken.of(httpResponseBody.getString("token"))
                          .mapRight(token -> LoginInfo.create(token, null, null));
                    } catch (Exception e) {
                      return Either.left(Error.of(e, "Failed to parse the social token JWT response"));
                    }
                  } else {
                    return Either.left(parseErrorResponse(
                        httpResponseBody,
                        "Failed to acquire the social token JWT",
                        httpResponse.code()));
                  }
                })),
        executor);
  }

  /**
   * Two-step login: the auth code from socialAccessTokenToAuthCodeAsync is exchanged by
   * authCodeToAuthTokenAsync under the same client id.
   */
  public static CompletableFuture<Either<Error, LoginInfo>> socialAccessTokenToLoginInfoAsync(
      String provider,
      String providerAccessToken,
      OAuth2ClientId oauth2ClientId,
      ExecutorService executor) {
    return FutureUtils.flatMapRight(
        socialAccessTokenToAuthCodeAsync(
            provider,
            providerAccessToken,
            oauth2ClientId,
            executor),
        authCode -> authCodeToAuthTokenAsync(authCode, oauth2ClientId, executor),
        executor);
  }
}
