package com.privonor.android.standin;

import android.content.Intent;

import com.privonor.android.payments.entity.response.InvoicesDataResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Privonor's HTTP services: the login service, the store, the pay station and the
 * event service. One loopback HTTP server that holds, in memory, the catalog it is given, the
 * orders, the issued tokens and codes, the consumed quantities and the processed event ids, and
 * answers from that state and the request. Paths are those Server.java builds (the hosts collapse
 * onto this server) plus those the SDK stand-ins request:
 * <pre>
 * POST /api/login/device/android?projectId=UUID&amp;with_logout=0|1  {"device","device_id"} -> {"token"}
 * POST /api/social/{provider}/login_with_token?projectId=UUID      {"access_token"} -> {"token"}
 * POST /api/oauth2/social/{provider}/login_with_token?client_id&amp;state&amp;redirect_uri&amp;response_type=code
 *                                                            {"access_token"} -> {"login_url": redirect_uri?code&amp;state}
 * POST /api/oauth2/token  form grant_type=authorization_code (code, client_id, redirect_uri)
 *                         or refresh_token (refresh_token, client_id) -> {"access_token","refresh_token","expires_in"}
 * GET  /api/v2/project/{project}/order/{order}  (order's payment token or owner's JWT) -> {"order_id","status","content":{"items"}}
 * GET  /paystation2/api/payments/status?access_token=T  -> {"invoices_data":[{"invoice_id","status"[,"order_id"]}]}; 404 if unknown
 * GET  /events?project_id=N  (JWT) -> {"events":[{"id","data":{order_paid event}}]}
 * POST /events/{id}/processed  (JWT) -> {}
 * GET  /api/v2/project/{project}/items/virtual_items?limit&amp;offset  (JWT) -> {"items","has_more"}
 * POST /api/v2/project/{project}/payment/item/{sku}  (JWT) {"quantity","options"} -> {"order_id","token"}
 * GET  /api/v2/project/{project}/user/inventory/items?limit&amp;offset  (JWT) -> {"items","has_more"}
 * POST /api/v2/project/{project}/user/inventory/item/consume  (JWT) {"sku","quantity"} -> {}
 * GET  /paystation?access_token=T   the pay station page  -> {"result_code","extras":{"status","invoice_id"}}
 * GET  /login/widget?login_id&amp;client_id[&amp;user]  the login widget page -> {"result_code","extras":{"code"}}
 * </pre>
 * Errors answer {"error":{"code","description"}} with a 4xx status. {@link PageResult#visit} plays
 * the browser on the two pages.
 *
 * <p>Assumptions this stand-in makes (the calling code does not reveal them):
 * <ul>
 * <li>InvoicesDataResponse.Status is declared CREATED, AUTHORIZED, PROCESSING, DONE, CANCELED, and
 * its wire code is ordinal + 1 (CREATED = 1 ... CANCELED = 5).</li>
 * <li>Users: device login names user "device:LOGIN:DEVICE_ID"; a social login names user
 * "social:PROVIDER:TOKEN" for every non-blank social token, and rejects a blank or missing one
 * with 401 (so a test picks the user by its token and the failure by a blank one); the widget
 * page names "widget:LOGIN:USER" (USER from its "user" parameter, else "player").
 * with_logout=1 revokes the user's earlier tokens.</li>
 * <li>JWTs (device, social and OAuth2 access tokens) are HS256-signed with a per-server key and carry
 * sub, iat and exp (lifetime {@link #setTokenLifetimeSeconds}, default one hour); a request with
 * an unknown or expired one answers 401. Codes are single-use; refresh tokens rotate.</li>
 * <li>An order is created "new" with its payment token and its invoice id, and stays unpaid: only a
 * test's own code calls {@link #setOrderStatus}. Pay-station statuses: new -> CREATED,
 * authorized -> AUTHORIZED, processing -> PROCESSING, paid/done -> DONE (with order_id),
 * canceled -> CANCELED. The store's order status is new, paid, done or canceled.</li>
 * <li>Owned items (inventory) are the quantities of the user's paid or done orders less what was
 * consumed; order_paid events are one per paid or done order (its id given when first paid),
 * until marked processed.</li>
 * <li>The pay station page answers COMPLETED (RESULT_OK) for a paid order, CANCELLED
 * (RESULT_CANCELED) for a new or canceled one (the payer left without paying), UNKNOWN (RESULT_OK)
 * while authorized or processing.</li>
 * </ul>
 */
public final class StandInServer implements AutoCloseable {
    private static final int RESULT_OK = -1;
    private static final int RESULT_CANCELED = 0;

    /** A failed request: its HTTP status and the error object's code and description. */
    private static final class Fail extends Exception {
        final int status;
        final String code;

        Fail(int status, String code, String description) {
            super(description);
            this.status = status;
            this.code = code;
        }
    }

    private static final class Token {
        final String user;
        final long exp;

        Token(String user, long exp) {
            this.user = user;
            this.exp = exp;
        }
    }

    private static final class Grant {
        final String user;
        final String clientId;
        final String redirectUri;

        Grant(String user, String clientId, String redirectUri) {
            this.user = user;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
        }
    }

    private static final class Order {
        final long id;
        final int project;
        final String user;
        final String sku;
        final long quantity;
        final String token;
        final long invoiceId;
        final JSONObject options;
        String status = "new";
        int eventId;

        Order(long id, int project, String user, String sku, long quantity, String token, long invoiceId, JSONObject options) {
            this.id = id;
            this.project = project;
            this.user = user;
            this.sku = sku;
            this.quantity = quantity;
            this.token = token;
            this.invoiceId = invoiceId;
            this.options = options;
        }

        boolean isPaid() {
            return status.equals("paid") || status.equals("done");
        }
    }

    /**
     * Plays the browser for tests and the example: loads the page an ACTION_VIEW intent (the pay
     * station's or the login widget's) shows, and gives its answer as the activity result to hand
     * back (result code, and a data intent holding the page's extras as strings).
     */
    public static final class PageResult {
        public final int resultCode;
        public final Intent data;

        private PageResult(int resultCode, Intent data) {
            this.resultCode = resultCode;
            this.data = data;
        }

        /**
         * @throws IOException when the page cannot be loaded or answers an error
         */
        public static PageResult visit(Intent pageIntent) throws IOException, JSONException {
            try (Response response = new OkHttpClient().newCall(
                new Request.Builder().url(String.valueOf(pageIntent.getData())).build()).execute()) {
                final String body = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    throw new IOException("The page answered " + response.code() + ": " + body);
                }
                final JSONObject page = new JSONObject(body);
                final JSONObject extras = page.getJSONObject("extras");
                final Intent data = new Intent();
                for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    data.putExtra(key, extras.getString(key));
                }
                return new PageResult(page.getInt("result_code"), data);
            }
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final byte[] key = new byte[32];
    private final Map<String, JSONObject> catalog = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<String, Long> consumed = new HashMap<>();
    private final Set<Integer> processedEventIds = new HashSet<>();
    private final List<String> requestLog = new ArrayList<>();
    private long tokenLifetimeSeconds = 3600;
    private long nextOrderId = 1001;
    private long nextInvoiceId = 500001;
    private int nextEventId = 1;

    private StandInServer(HttpServer http, JSONArray catalog) {
        this.http = http;
        random.nextBytes(key);
        try {
            for (int i = 0; i < catalog.length(); ++i) {
                final JSONObject item = catalog.getJSONObject(i);
                this.catalog.put(item.getString("sku"), item);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Catalog items need a sku", e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "StandInServer");
            thread.setDaemon(true);
            return thread;
        }));
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) holding the given catalog. */
    public static StandInServer start(int port, JSONArray catalog) throws IOException {
        final StandInServer server = new StandInServer(
            HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), catalog);
        server.http.start();
        return server;
    }

    /** Starts a server from a catalog JSON file (an array of items) and an optional port. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: StandInServer CATALOG.json [PORT]");
            System.exit(2);
        }
        final JSONArray catalog = new JSONArray(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        final StandInServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, catalog);
        System.out.println("StandInServer listening on " + server.getBaseUrl() + " (set -D" + StandInHttp.PROPERTY + "=" + server.getBaseUrl() + ")");
        Thread.currentThread().join();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override public void close() {
        http.stop(0);
    }

    /**
     * Test-only: sets an order's status ("paid", "done", "canceled", or the pay-station states
     * "authorized", "processing", "new"). The server itself never calls it.
     */
    public synchronized void setOrderStatus(long orderId, String status) {
        final Order order = orders.get(orderId);
        if (order == null || !Set.of("new", "authorized", "processing", "paid", "done", "canceled").contains(status)) {
            throw new IllegalArgumentException("Unknown order or status: " + orderId + " " + status);
        }
        order.status = status;
        if (order.isPaid() && order.eventId == 0) {
            order.eventId = nextEventId++;
        }
    }

    /** Test lookup: the id of the order whose payment token this is. */
    public synchronized long orderIdForToken(String accessToken) {
        return orders.values().stream().filter(o -> o.token.equals(accessToken)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No order for token " + accessToken)).id;
    }

    /** Test setting: the lifetime of JWTs issued from now on (may be negative: already expired). */
    public synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** Test lookup: one "METHOD /path?rawQuery" per request received, in arrival order. */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                final String query = exchange.getRequestURI().getRawQuery();
                requestLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + (query != null ? "?" + query : ""));
                answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    decodePairs(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (Fail f) {
            status = f.status;
            answer = errorBody(f.code, f.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = errorBody("bad_request", String.valueOf(e));
        }
        final byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> query, String authorization, String body) throws Exception {
        String[] groups;
        if ((groups = match(method, path, "POST", "/api/login/device/android")) != null) {
            final JSONObject json = new JSONObject(body);
            final String login = uuid(query.get("projectId"));
            final String user = "device:" + login + ":" + required(json.optString("device_id"), "device_id");
            if ("1".equals(query.get("with_logout"))) {
                tokens.values().removeIf(t -> t.user.equals(user));
            }
            return new JSONObject().put("token", issueJwt(user));
        }
        if ((groups = match(method, path, "POST", "/api/social/([^/]+)/login_with_token")) != null) {
            uuid(query.get("projectId"));
            return new JSONObject().put("token", issueJwt(socialUser(groups[0], body)));
        }
        if ((groups = match(method, path, "POST", "/api/oauth2/social/([^/]+)/login_with_token")) != null) {
            if (!"code".equals(query.get("response_type"))) {
                throw new Fail(400, "unsupported_response_type", "response_type must be code");
            }
            final String redirectUri = required(query.get("redirect_uri"), "redirect_uri");
            final String code = issueCode(socialUser(groups[0], body), clientId(query.get("client_id")), redirectUri);
            return new JSONObject().put("login_url", redirectUri + "?code=" + code
                + "&state=" + URLEncoder.encode(String.valueOf(query.get("state")), StandardCharsets.UTF_8));
        }
        if ((groups = match(method, path, "POST", "/api/oauth2/token")) != null) {
            return token(decodePairs(body));
        }
        if ((groups = match(method, path, "GET", "/api/v2/project/(\\d+)/order/(\\d+)")) != null) {
            final Order order = orders.get(Long.parseLong(groups[1]));
            if (order == null || order.project != Integer.parseInt(groups[0])) {
                throw new Fail(404, "order_not_found", "No order " + groups[1] + " in project " + groups[0]);
            }
            final String bearer = bearer(authorization);
            if (!order.token.equals(bearer) && !order.user.equals(userOfToken(bearer))) {
                throw new Fail(401, "unauthorized", "The token gives no access to order " + order.id);
            }
            return new JSONObject().put("order_id", order.id).put("status", storeStatus(order))
                .put("content", new JSONObject().put("items", orderItems(order)));
        }
        if ((groups = match(method, path, "GET", "/paystation2/api/payments/status")) != null) {
            final Order order = orderOfPaymentToken(query.get("access_token"));
            final JSONObject invoice = new JSONObject().put("invoice_id", order.invoiceId).put("status", invoiceStatus(order).ordinal() + 1);
            if (order.isPaid()) {
                invoice.put("order_id", order.id);
            }
            return new JSONObject().put("invoices_data", new JSONArray().put(invoice));
        }
        if ((groups = match(method, path, "GET", "/events")) != null) {
            final String user = user(authorization);
            final int project = Integer.parseInt(required(query.get("project_id"), "project_id"));
            final JSONArray events = new JSONArray();
            for (Order order : orders.values()) {
                if (order.isPaid() && order.user.equals(user) && order.project == project && !processedEventIds.contains(order.eventId)) {
                    events.put(new JSONObject().put("id", order.eventId).put("data", new JSONObject()
                        .put("notification_type", "order_paid")
                        .put("order", new JSONObject().put("id", order.id).put("invoice_id", order.invoiceId).put("status", order.status))
                        .put("items", orderItems(order))
                        .put("custom_parameters", order.options.optJSONObject("custom_parameters"))));
                }
            }
            return new JSONObject().put("events", events);
        }
        if ((groups = match(method, path, "POST", "/events/(\\d+)/processed")) != null) {
            final String user = user(authorization);
            final int eventId = Integer.parseInt(groups[0]);
            if (orders.values().stream().noneMatch(o -> o.isPaid() && o.eventId == eventId && o.user.equals(user))) {
                throw new Fail(404, "event_not_found", "No event " + eventId);
            }
            if (!processedEventIds.add(eventId)) {
                throw new Fail(409, "event_processed", "Event " + eventId + " is already processed");
            }
            return new JSONObject();
        }
        if ((groups = match(method, path, "GET", "/api/v2/project/(\\d+)/items/virtual_items")) != null) {
            user(authorization);
            final List<JSONObject> items = new ArrayList<>();
            for (JSONObject item : catalog.values()) {
                items.add(new JSONObject(item.toString()));
            }
            return page(items, query);
        }
        if ((groups = match(method, path, "POST", "/api/v2/project/(\\d+)/payment/item/([^/]+)")) != null) {
            final String user = user(authorization);
            if (!catalog.containsKey(groups[1])) {
                throw new Fail(404, "item_not_found", "No item with sku " + groups[1]);
            }
            final JSONObject json = new JSONObject(body);
            final long quantity = json.optLong("quantity", 1);
            if (quantity < 1) {
                throw new Fail(422, "invalid_quantity", "Quantity must be at least 1");
            }
            final Order order = new Order(nextOrderId++, Integer.parseInt(groups[0]), user, groups[1], quantity,
                randomString(), nextInvoiceId++, json.optJSONObject("options") != null ? json.getJSONObject("options") : new JSONObject());
            orders.put(order.id, order);
            return new JSONObject().put("order_id", order.id).put("token", order.token);
        }
        if ((groups = match(method, path, "GET", "/api/v2/project/(\\d+)/user/inventory/items")) != null) {
            final String user = user(authorization);
            final int project = Integer.parseInt(groups[0]);
            final Map<String, JSONObject> owned = new TreeMap<>();
            for (Order order : orders.values()) {
                if (order.isPaid() && order.user.equals(user) && order.project == project) {
                    final long quantity = owned.containsKey(order.sku) ? owned.get(order.sku).getLong("quantity") : 0;
                    owned.put(order.sku, new JSONObject().put("sku", order.sku).put("quantity", quantity + order.quantity)
                        .put("order_id", order.id).put("invoice_id", order.invoiceId));
                }
            }
            final List<JSONObject> items = new ArrayList<>();
            for (JSONObject item : owned.values()) {
                final long left = item.getLong("quantity") - consumed.getOrDefault(user + "|" + project + "|" + item.getString("sku"), 0L);
                if (left > 0) {
                    items.add(item.put("quantity", left));
                }
            }
            return page(items, query);
        }
        if ((groups = match(method, path, "POST", "/api/v2/project/(\\d+)/user/inventory/item/consume")) != null) {
            final String user = user(authorization);
            final int project = Integer.parseInt(groups[0]);
            final JSONObject json = new JSONObject(body);
            final String sku = required(json.optString("sku"), "sku");
            final long quantity = json.optLong("quantity", 1);
            final String consumedKey = user + "|" + project + "|" + sku;
            final long owned = orders.values().stream()
                .filter(o -> o.isPaid() && o.user.equals(user) && o.project == project && o.sku.equals(sku))
                .mapToLong(o -> o.quantity).sum() - consumed.getOrDefault(consumedKey, 0L);
            if (quantity < 1 || quantity > owned) {
                throw new Fail(422, "not_enough_items", "Cannot consume " + quantity + " of " + sku + " (owned " + owned + ")");
            }
            consumed.put(consumedKey, consumed.getOrDefault(consumedKey, 0L) + quantity);
            return new JSONObject();
        }
        if ((groups = match(method, path, "GET", "/paystation")) != null) {
            final Order order = orderOfPaymentToken(query.get("access_token"));
            final boolean pending = order.status.equals("authorized") || order.status.equals("processing");
            final String status = order.isPaid() ? "COMPLETED" : pending ? "UNKNOWN" : "CANCELLED";
            return new JSONObject().put("result_code", order.isPaid() || pending ? RESULT_OK : RESULT_CANCELED)
                .put("extras", new JSONObject().put("status", status).put("invoice_id", String.valueOf(order.invoiceId)));
        }
        if ((groups = match(method, path, "GET", "/login/widget")) != null) {
            final String login = uuid(query.get("login_id"));
            final String user = "widget:" + login + ":" + query.getOrDefault("user", "player");
            final String code = issueCode(user, clientId(query.get("client_id")), required(query.get("redirect_uri"), "redirect_uri"));
            return new JSONObject().put("result_code", RESULT_OK).put("extras", new JSONObject().put("code", code));
        }
        throw new Fail(404, "not_found", method + " " + path + " is not served");
    }

    /** The OAuth2 token endpoint: exchanges a code or a refresh token for a new token pair. */
    private JSONObject token(Map<String, String> form) throws Exception {
        final String clientId = clientId(form.get("client_id"));
        final Grant grant;
        switch (String.valueOf(form.get("grant_type"))) {
            case "authorization_code":
                grant = codes.remove(String.valueOf(form.get("code")));
                if (grant == null || !grant.clientId.equals(clientId) || !grant.redirectUri.equals(form.get("redirect_uri"))) {
                    throw new Fail(400, "invalid_grant", "Unknown, used or mismatched authorization code");
                }
                break;
            case "refresh_token":
                grant = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
                if (grant == null || !grant.clientId.equals(clientId)) {
                    throw new Fail(400, "invalid_grant", "Unknown, used or mismatched refresh token");
                }
                break;
            default:
                throw new Fail(400, "unsupported_grant_type", "Unsupported grant_type " + form.get("grant_type"));
        }
        final String refreshToken = randomString();
        refreshTokens.put(refreshToken, grant);
        return new JSONObject().put("access_token", issueJwt(grant.user)).put("token_type", "bearer")
            .put("refresh_token", refreshToken).put("expires_in", tokenLifetimeSeconds);
    }

    private JSONObject page(List<JSONObject> items, Map<String, String> query) throws Fail, JSONException {
        final int limit = Integer.parseInt(query.getOrDefault("limit", "0"));
        final int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        if (limit < 1 || limit > 50 || offset < 0) {
            throw new Fail(422, "invalid_paging", "limit must be 1..50 and offset at least 0");
        }
        final JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(items.size(), offset + limit); ++i) {
            page.put(items.get(i));
        }
        return new JSONObject().put("items", page).put("has_more", offset + limit < items.size());
    }

    private String socialUser(String provider, String body) throws Fail, JSONException {
        final String socialToken = body.isEmpty() ? "" : new JSONObject(body).optString("access_token").trim();
        if (socialToken.isEmpty()) {
            throw new Fail(401, "invalid_social_token", "The " + provider + " token is missing or blank");
        }
        return "social:" + provider + ":" + socialToken;
    }

    private String issueJwt(String user) throws Exception {
        final long now = System.currentTimeMillis() / 1000L;
        final String header = base64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8));
        final String payload = base64(new JSONObject().put("sub", user).put("iat", now).put("exp", now + tokenLifetimeSeconds)
            .put("jti", randomString()).toString().getBytes(StandardCharsets.UTF_8));
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        final String token = header + "." + payload + "." + base64(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
        tokens.put(token, new Token(user, now + tokenLifetimeSeconds));
        return token;
    }

    private String issueCode(String user, String clientId, String redirectUri) {
        final String code = randomString();
        codes.put(code, new Grant(user, clientId, redirectUri));
        return code;
    }

    /** The user of a valid (issued, unexpired) JWT, else null. */
    private String userOfToken(String jwt) {
        final Token token = jwt != null ? tokens.get(jwt) : null;
        return token != null && token.exp > System.currentTimeMillis() / 1000L ? token.user : null;
    }

    private String user(String authorization) throws Fail {
        final String user = userOfToken(bearer(authorization));
        if (user == null) {
            throw new Fail(401, "unauthorized", "Missing, unknown or expired token");
        }
        return user;
    }

    private Order orderOfPaymentToken(String token) throws Fail {
        return orders.values().stream().filter(o -> o.token.equals(token)).findFirst()
            .orElseThrow(() -> new Fail(404, "invoice_not_found", "No payment for this access token"));
    }

    private static InvoicesDataResponse.Status invoiceStatus(Order order) {
        switch (order.status) {
            case "authorized": return InvoicesDataResponse.Status.AUTHORIZED;
            case "processing": return InvoicesDataResponse.Status.PROCESSING;
            case "paid":
            case "done": return InvoicesDataResponse.Status.DONE;
            case "canceled": return InvoicesDataResponse.Status.CANCELED;
            default: return InvoicesDataResponse.Status.CREATED;
        }
    }

    private static String storeStatus(Order order) {
        return order.status.equals("authorized") || order.status.equals("processing") ? "new" : order.status;
    }

    private static JSONArray orderItems(Order order) throws JSONException {
        return new JSONArray().put(new JSONObject().put("sku", order.sku).put("quantity", order.quantity));
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    private static String uuid(String value) throws Fail {
        try {
            return UUID.fromString(required(value, "login project id")).toString();
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "invalid_project", "Not a login project UUID: " + value);
        }
    }

    private static String clientId(String value) throws Fail {
        try {
            return String.valueOf(Integer.parseInt(required(value, "client_id")));
        } catch (NumberFormatException e) {
            throw new Fail(400, "invalid_client", "Not an OAuth2 client id: " + value);
        }
    }

    private static String required(String value, String name) throws Fail {
        if (value == null || value.isEmpty()) {
            throw new Fail(400, "invalid_request", name + " is missing");
        }
        return value;
    }

    private static String[] match(String method, String path, String wantMethod, String regex) {
        final Matcher m = Pattern.compile(regex).matcher(path);
        if (!method.equals(wantMethod) || !m.matches()) {
            return null;
        }
        final String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; ++i) {
            groups[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
        }
        return groups;
    }

    private static Map<String, String> decodePairs(String text) {
        final Map<String, String> pairs = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                final int eq = pair.indexOf('=');
                pairs.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return pairs;
    }

    private static JSONObject errorBody(String code, String description) {
        final JSONObject error = new JSONObject();
        try {
            error.put("error", new JSONObject().put("code", code).put("description", description));
        } catch (JSONException e) {
            // Keys and values are never null here.
        }
        return error;
    }

    private String randomString() {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return base64(bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
