/*
 * Turns event JSON objects into typed events. parse reads notification_type and hands the node to
 * parseEventOrderPaid, parseEventPayment or parseEventRefund, and wraps any other type as Custom;
 * the parsers report failures as a left Error instead of a value. An order_paid event is reshaped
 * in place into the payment layout, parsed by parseEventPayment and wrapped as OrderPaid, which
 * forwards its accessors to that Payment. A payment whose purchase has no order becomes
 * PaymentMangled, and Payment.toPurchase maps a parsed payment, its custom parameters and a
 * generated signature into a Purchase. Each event keeps its numeric id and the JSON node it was
 * read from.
 */
package com.privonor.android.mobile;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class PrivonorEvent {
    // Fallback for any notification_type other than order_paid, payment and refund; it carries
    // only the id and the raw node, so unknown types are not treated as errors.
    public static final class Custom extends PrivonorEvent {
        Custom(int id, JSONObject json) {
            super(id, json);
        }
    }

    // Shares the id and JSON of the Payment built from a reshaped order_paid node, and each
    // accessor forwards to that Payment, so both event kinds expose the same item, order and
    // invoice data.
    public static final class OrderPaid extends PrivonorEvent {
        OrderPaid(Payment event) {
            super(event.getId(), event.getJson());

            this.event = event;
        }

        public List<Payment.Item> getAdditionalItems() {
            return event.getAdditionalItems();
        }

        public Map<String, String> getCustomParams() {
            return event.getCustomParams();
        }

        Payment getEvent() {
            return event;
        }

        public Optional<Long> getInvoiceId() {
            return event.getInvoiceId();
        }

        public Payment.Item getItem() {
            return event.getItem();
        }

        public long getOrderId() {
            return event.getOrderId();
        }

        public Either<Error, Purchase> toPurchase() {
            return event.toPurchase();
        }

        private final Payment event;
    }

    // A validated payment: the first line item is kept as item and the rest as additionalItems, in
    // their original order.
    public static final class Payment extends PrivonorEvent {
        public static final class Item {

            /**
             * The parsers create items only after checking that the SKU is non-empty and the
             * quantity is at least 1.
             */
            Item(NonEmptyString sku, int quantity) {
                skuNe = sku;
                this.quantity = quantity;
            }

            public int getQuantity() {
                return quantity;
            }

            public String getSku() {
                return skuNe.getString();
            }

            final NonEmptyString skuNe;
            private final int quantity;
        }

        /**
         * In the shown code only parseEventPayment calls this constructor: invoiceId is null when
         * the transaction had no id, and customParams holds only the keys whose values passed the
         * non-empty check.
         */
        private Payment(int id, JSONObject json, Item item, List<Item> additionalItems, long orderId, Long invoiceId, Map<String, String> customParams) {
            super(id, json);

            this.item = item;
            this.additionalItems = additionalItems;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
            this.customParams = customParams;
        }

        public List<Item> getAdditionalItems() {
            return additionalItems;
        }

        /**
         * Builds a new list on each call with the primary item first, so callers can change it
         * without touching the event; for example, item A with additional [B, C] gives [A, B, C].
         */
        public List<Item> getAllItems() {
            List<Item> items = new ArrayList<>(1 + additionalItems.size());

            items.add(item);
            items.addAll(additionalItems);

            return items;
        }

        public Map<String, String> getCustomParams() {
            return customParams;
        }

        /**
         * A null invoiceId, which the parser uses for a missing or -1 transaction id, becomes an
         * empty Optional.
         */
        public Optional<Long> getInvoiceId() {
            return Optional.ofNullable(invoiceId);
        }

        public Item getItem() {
            return item;
        }

        public long getOrderId() {
            return orderId;
        }

        /**
         * Builds a Purchase from the primary item's SKU, the signature, the invoice and order ids,
         * five known custom parameters and the event id. A billing failure and a null signature
         * both come back as a left Error.
         */
        public Either<Error, Purchase> toPurchase() {
            String customEtid;
            String customOaid;
            String customOpid;
            String customPayload;
            String customTid;

            // With an empty map every custom field stays null; in a non-empty map, a key that is
            // absent also yields null from get.
            if (!customParams.isEmpty()) {
                Function<String,String> getCustomParam = key -> customParams.get(key);

                customPayload = getCustomParam.apply("custom_payload");
                customEtid = getCustomParam.apply("custom_etid");
                customOaid = getCustomParam.apply("custom_oaid");
                customOpid = getCustomParam.apply("custom_opid");
                customTid = getCustomParam.apply("custom_tid");
            } else {
                customPayload = null;
                customEtid = null;
                customOaid = null;
                customOpid = null;
                customTid = null;
            }

            // Without an invoice id, the hash of the concatenated SKUs seeds the signature instead
            UUID signature = Purchase.generateSignature(
                    getInvoiceId().orElseGet(() -> (long)getAllItems().stream().map(Item::getSku).collect(Collectors.joining()).hashCode()), getOrderId());

            // Worked seed for the case with no invoice id: SKUs "a" and "b" join to "ab", whose
            // hashCode 97*31+98 = 3105 is widened to a long and paired with the order id.
            if (signature != null) {
                Either<BillingResult,Purchase> result = Purchase.createForPrivonor(
                        item.skuNe,
                        signature,
                        getInvoiceId().orElse(null),
                        getOrderId(),
                        customPayload,
                        customEtid,
                        customOaid,
                        customOpid,
                        customTid,
                        getId());

                // This log runs on every non-null-signature path, whether or not creating the
                // Purchase succeeded.
                Logger.debug(String.format(Locale.getDefault(), "Generated purchase event signature (event_id=%d): %s", getId(), signature));

                // A BillingResult on the left becomes an Error carrying its debug message; a
                // Purchase on the right passes through unchanged.
                return result.mapLeft(billingResult -> Error.forMessage(billingResult.getDebugMessage()));
            }
            // Reached only when signature generation returned null; the message names the event
            // id, the primary SKU, the invoice id (or n/a) and the order id.
            return Either.left(Error.of("Failed to generate a signature for purchase event (id=%d sku=%s invoice_id=%s order_id=%d)",
                    getId(), getItem().getSku(), getInvoiceId().map(String::valueOf).orElse("n/a"), getOrderId()));
        }

        private final Item item;
        private final List<Item> additionalItems;
        private final long orderId;
        private final Long invoiceId;
        private final Map<String, String> customParams;
    }

    // Returned for a payment whose purchase object has no order; only the id and the raw node are
    // kept, for the caller to handle.
    public static final class PaymentMangled extends PrivonorEvent {
        PaymentMangled(int id, JSONObject json) {
            super(id, json);
        }
    }

    // Unlike Payment, a refund requires transaction.id, so invoiceId is a primitive long that is
    // never absent.
    public static final class Refund extends PrivonorEvent {
        /**
         * A separate type from Payment.Item, built under the same SKU and quantity checks.
         */
        public static final class Item {

            Item(NonEmptyString sku, int quantity) {
                skuNe = sku;
                this.quantity = quantity;
            }

            public int getQuantity() {
                return quantity;
            }

            public String getSku() {
                return skuNe.getString();
            }

            final NonEmptyString skuNe;
            private final int quantity;
        }

        private Refund(int id, JSONObject json, Item item, List<Item> additionalItems, long orderId, long invoiceId, Map<String, String> customParams) {
            super(id, json);

            this.item = item;
            this.additionalItems = additionalItems;
            this.orderId = orderId;
            this.invoiceId = invoiceId;
            this.customParams = customParams;
        }

        public List<Item> getAdditionalItems() {
            return additionalItems;
        }

        public Map<String, String> getCustomParams() {
            return customParams;
        }

        public long getInvoiceId() {
            return invoiceId;
        }

        public Item getItem() {
            return item;
        }

        public long getOrderId() {
            return orderId;
        }

        private final Item item;
        private final List<Item> additionalItems;
        private final long orderId;
        private final long invoiceId;
        private final Map<String, String> customParams;
    }

    // Stores the event id and the node it came from; getJson returns that same object, including
    // any later in-place changes.
    PrivonorEvent(int id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    // A node with no notification_type throws JSONException, which becomes a left Error that holds
    // the whole node.
    static Either<Error, PrivonorEvent> parse(int id, JSONObject eventNode) {
        try {
            String notificationType = eventNode.getString("notification_type");

            Logger.debug(String.format(Locale.getDefault(), "Parsing event (id=%d type=%s): %s", id, notificationType, eventNode));

            switch (notificationType) {
                case "order_paid":
                    // mapRight(event -> event) only widens OrderPaid to PrivonorEvent so that
                    // every branch matches the declared return type.
                    return parseEventOrderPaid(id, eventNode).mapRight(event -> event);
                case "payment":
                    // PaymentMangled and Payment are both PrivonorEvents, so fold collapses the
                    // inner Either into a single event.
                    return parseEventPayment(id, eventNode).mapRight(either -> either.fold(mangled -> mangled, event -> event));
                case "refund":
                    return parseEventRefund(id, eventNode).mapRight(event -> event);
                default:
                    return Either.right(new Custom(id, eventNode));
            }
        } catch (JSONException exc) {
            return Either.left(Error.of(exc, "Failed to parse an event (id=%d):\n%s", id, eventNode.toString()));
        }
    }

    // Mutates eventNode: it adds purchase and transaction keys so parseEventPayment can read the
    // node, and removes them again after a Payment is built. One branch handles nodes that have a
    // billing object; the other handles nodes that carry only order and items.
    static Either<Error, OrderPaid> parseEventOrderPaid(final int id, JSONObject eventNode) {
        try {
            JSONObject billing = eventNode.optJSONObject("billing");
            Either<Error, Pair<JSONObject,Runnable>> result;

            // Reshape the event into the `payment` layout; the runnable strips the temporary fields afterwards
            if (billing != null) {
                JSONObject purchase = billing.getJSONObject("purchase");
                JSONObject transaction = billing.getJSONObject("transaction");
                JSONArray items = eventNode.getJSONArray("items");
                JSONObject order = eventNode.getJSONObject("order");

                // In this branch the existing order object is reused, so the cleanup must also
                // strip the lineitems added to it, and the order added to the billing purchase.
                order.put("lineitems", items);
                purchase.put("order", order);
                eventNode.put("purchase", purchase);
                eventNode.put("transaction", transaction);

                result = Either.right(Pair.create(eventNode, (Runnable) () -> {
                    try {
                        eventNode.remove("purchase");
                        eventNode.remove("transaction");

                        purchase.remove("order");
                        order.remove("lineitems");
                    } catch (Exception exc) {
                        // A cleanup failure is only logged and does not change the parse result.
                        Logger.errorD(Error.of(exc, "Failed to remove transient JSON fields"));
                    }
                }));
            } else {
                // Without billing, new purchase and transaction objects are built, so the original
                // order object is not changed and the cleanup only has to remove the two top-level
                // keys.
                JSONObject order = eventNode.getJSONObject("order");
                int orderId = order.getInt("id");
                // -1 marks a missing invoice_id; the transaction then stays empty, which
                // parseEventPayment reads as no invoice id and logs as free.
                long invoiceId = order.optLong("invoice_id", -1);
                JSONArray items = eventNode.getJSONArray("items");

                JSONObject normalizedOrder = new JSONObject();

                normalizedOrder.put("id", orderId);
                normalizedOrder.put("lineitems", items);

                JSONObject purchase = new JSONObject();

                purchase.put("order", normalizedOrder);

                JSONObject transaction = new JSONObject();

                if (invoiceId != -1) {
                    transaction.put("id", invoiceId);
                }
                eventNode.put("purchase", purchase);
                eventNode.put("transaction", transaction);

                result = Either.right(Pair.create(eventNode, (Runnable) () -> {
                    try {
                        eventNode.remove("purchase");
                        eventNode.remove("transaction");
                    } catch (Exception exc) {
                        Logger.errorD(Error.of(exc, "Failed to remove transient JSON fields"));
                    }
                }));
            }
            // A mangled result means the order was not found, so it becomes an Error here. The
            // cleanup runs inside mapRight, after the Payment is built and before it is wrapped;
            // because the Payment holds this same node, its JSON no longer contains the temporary
            // keys.
            return result.flatMapRight(pair -> parseEventPayment(id, pair.first)
                    .flatMapRight(either -> either.mapLeft(mangled -> Error.of("Failed to convert 'order_paid' event into 'payment' (id=%d):\n%s", id, eventNode)))
                    .mapRight(payment -> {
                        pair.second.run();
                        return new OrderPaid(payment);
                    }));
        } catch (Exception exc) {
            // Also catches the JSONException thrown when billing's purchase or transaction, or the
            // order or items, are missing.
            return Either.left(Error.of(exc, "Failed to parse an `order_paid` event (id=%d):\n%s", id, eventNode));
        }
    }

    // An outer left is a parse failure, an inner left is a payment without purchase.order, and an
    // inner right is a validated Payment. A missing purchase object throws and becomes an outer
    // left.
    static Either<Error, Either<PaymentMangled, Payment>> parseEventPayment(final int id, JSONObject eventNode) {
        try {
            JSONObject order = eventNode
                    .getJSONObject("purchase")
                    .optJSONObject("order");

            if (order == null) {
                return Either.right(Either.left(new PaymentMangled(id, eventNode)));
            }
            JSONObject transaction = eventNode.getJSONObject("transaction");
            JSONArray items = order.getJSONArray("lineitems");
            long orderId = order.getLong("id");
            // -1 stands for a missing transaction id and is turned into null, so a literal id of
            // -1 in the data is also treated as absent.
            Long invoiceId = transaction.optLong("id", -1L);
            if (invoiceId == -1) {
                invoiceId = null;
            }
            List<Payment.Item> parsedItems = new ArrayList<>(items.length());

            // Every line item needs a non-empty SKU and a quantity of at least 1, and the first
            // bad item stops the whole parse; for example, a second item of three with quantity 0
            // is reported as (2/3).
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                Optional<NonEmptyString> sku = NonEmptyString.of(item.getString("sku"));

                if (!sku.isPresent()) {
                    throw new Exception(String.format(Locale.getDefault(), "Item has an invalid SKU (%d/%d)", i + 1, items.length()));
                }
                int quantity = item.getInt("quantity");
                if (quantity <= 0) {
                    throw new Exception(String.format(Locale.getDefault(), "Item has an invalid quantity (%d/%d; sku=%s)", i + 1, items.length(), sku));
                }
                parsedItems.add(new Payment.Item(sku.get(), quantity));
            }
            // An empty lineitems array is rejected because the first item becomes the primary
            // item, and the log and constructor below read parsedItems.get(0).
            if (parsedItems.isEmpty()) {
                throw new Exception("No items found");
            }
            Map<String, String> customParams = new HashMap<>();
            JSONObject customParamsObj = eventNode.optJSONObject("custom_parameters");
            if (customParamsObj != null) {
                // Keys whose optString value NonEmptyString.of rejects are left out; the others
                // are stored as the NonEmptyString's toString.
                Function<String, String> getParamValue = key -> NonEmptyString.of(customParamsObj.optString(key))
                        .map(NonEmptyString::toString)
                        .orElse(null);

                customParamsObj.keys().forEachRemaining(key -> {
                    String value = getParamValue.apply(key);

                    if (value != null) {
                        customParams.put(key, value);
                    }
                });
            }
            // skip(1) removes the primary item, so the additional list is empty for a single-item
            // order.
            List<Payment.Item> additionalItems = parsedItems.stream().skip(1).collect(Collectors.toList());

            Logger.debug(String.format(Locale.getDefault(), "Payment event (id=%d order_id=%d invoice_id=%s sku=%s quantity=%d free=%b)\n%s",
                    id,
                    orderId,
                    invoiceId != null ? invoiceId : "n/a",
                    parsedItems.get(0).getSku(),
                    parsedItems.get(0).getQuantity(),
                    invoiceId == null,
                    customParams.entrySet().stream()
                            .map(paramPair -> "\t" + paramPair.getKey() + "=" + paramPair.getValue())
                            .collect(Collectors.joining("\n"))));

            return Either.right(Either.right(new Payment(id, eventNode, parsedItems.get(0), additionalItems, orderId, invoiceId, customParams)));
        } catch (Exception exc) {
            return Either.left(Error.of(exc, "Failed to parse a `payment` event (id=%d):\n%s", id, eventNode));
        }
    }

    // Stricter than parseEventPayment: purchase.order and transaction.id are both required, so a
    // missing one throws and gives a left Error rather than a mangled event. The item and
    // custom-parameter rules are the same.
    static Either<Error, Refund> parseEventRefund(final int id, JSONObject eventNode) {
        try {
            JSONObject purchase = eventNode.getJSONObject("purchase");
            JSONObject transaction = eventNode.getJSONObject("transaction");
            JSONObject order = purchase.getJSONObject("order");
            JSONArray items = order.getJSONArray("lineitems");
            long orderId = order.getLong("id");
            long invoiceId = transaction.getLong("id");

            List<Refund.Item> parsedItems = new ArrayList<>(items.length());

            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                Optional<NonEmptyString> sku = NonEmptyString.of(item.getString("sku"));

                if (!sku.isPresent()) {
                    throw new Exception(String.format(Locale.getDefault(), "Item has an invalid SKU (%d/%d)", i + 1, items.length()));
                }
                int quantity = item.getInt("quantity");
                if (quantity <= 0) {
                    throw new Exception(String.format(Locale.getDefault(), "Item has an invalid quantity (%d/%d; sku=%s)", i + 1, items.length(), sku));
                }
                parsedItems.add(new Refund.Item(sku.get(), quantity));
            }
            if (parsedItems.isEmpty()) {
                throw new Exception("No items found");
            }
            Map<String, String> customParams = new HashMap<>();
            JSONObject customParamsObj = eventNode.optJSONObject("custom_parameters");
            if (customParamsObj != null) {
                Function<String, String> getParamValue = key -> NonEmptyString.of(customParamsObj.optString(key))
                        .map(NonEmptyString::toString)
                        .orElse(null);

                customParamsObj.keys().forEachRemaining(key -> {
                    String value = getParamValue.apply(key);

                    if (value != null) {
                        customParams.put(key, value);
                    }
                });
            }
            List<Refund.Item> additionalItems = parsedItems.stream().skip(1).collect(Collectors.toList());

            Logger.debug(String.format(Locale.getDefault(), "Refund event (id=%d order_id=%d invoice_id=%d sku=%s quantity=%d)\n%s",
                    id,
                    orderId,
                    invoiceId,
                    parsedItems.get(0).getSku(),
                    parsedItems.get(0).getQuantity(),
                    customParams.entrySet().stream()
                            .map(paramPair -> "\t" + paramPair.getKey() + "=" + paramPair.getValue())
                            .collect(Collectors.joining("\n"))));

            return Either.right(new Refund(id, eventNode, parsedItems.get(0), additionalItems, orderId, invoiceId, customParams));
        } catch (Exception exc) {
            return Either.left(Error.of(exc, "Failed to parse a `refund` event (id=%d):\n%s", id, eventNode));
        }
    }

    public int getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }

    private final int id;
    private final JSONObject json;
}
