/*
 * Checks how PrivonorEvent.parse turns a notification's JSON into typed events, always with event
 * id 7 through parse unless a left is expected. The order_paid case is fed in two layouts: one
 * with the invoice id under order, one with a billing block. Payment, refund and an unrecognised
 * type cover the other branches, and the last two checks show which inputs come back as a left.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivonorEventTest {
    /**
     * Unwraps only the right side, so checks that expect a left call PrivonorEvent.parse directly
     * instead.
     */
    private static PrivonorEvent parse(String json) throws Exception {
        return PrivonorEvent.parse(7, new JSONObject(json)).getRightOrThrow();
    }

    @Test
    public void orderPaidIsReadInBothLayouts() throws Exception {
        // In the flat layout the invoice id is read from order.invoice_id, 900 here, and
        // custom_parameters.custom_payload becomes the developer payload of the purchase built by
        // toPurchase.
        final PrivonorEvent.OrderPaid flat = (PrivonorEvent.OrderPaid) parse("{\"notification_type\":\"order_paid\","
                + "\"order\":{\"id\":31,\"invoice_id\":900},\"items\":[{\"sku\":\"gem\",\"quantity\":2}],"
                + "\"custom_parameters\":{\"custom_payload\":\"p1\"}}");
        assertEquals(31, flat.getOrderId());
        assertEquals(Long.valueOf(900), flat.getInvoiceId().get());
        assertEquals("gem", flat.getItem().getSku());
        assertEquals("p1", flat.toPurchase().getRightOrThrow().getDeveloperPayload());

        // In the billing layout the invoice id is asserted to come from billing.transaction.id,
        // 901. Of the two items, one is counted as additional, and the event's JSON carries no
        // top-level purchase key even though billing.purchase is present.
        final PrivonorEvent.OrderPaid billing = (PrivonorEvent.OrderPaid) parse("{\"notification_type\":\"order_paid\","
                + "\"billing\":{\"purchase\":{},\"transaction\":{\"id\":901}},"
                + "\"order\":{\"id\":32},\"items\":[{\"sku\":\"coin\",\"quantity\":1},{\"sku\":\"gem\",\"quantity\":3}]}");
        assertEquals(32, billing.getOrderId());
        assertEquals(Long.valueOf(901), billing.getInvoiceId().get());
        assertEquals(1, billing.getAdditionalItems().size());
        assertTrue(!billing.getJson().has("purchase"));
    }

    @Test
    public void paymentRefundAndOtherTypes() throws Exception {
        final PrivonorEvent.Payment payment = (PrivonorEvent.Payment) parse("{\"notification_type\":\"payment\","
                + "\"purchase\":{\"order\":{\"id\":40,\"lineitems\":[{\"sku\":\"gem\",\"quantity\":1}]}},"
                + "\"transaction\":{}}");
        assertEquals(40, payment.getOrderId());
        // An empty transaction object gives an empty invoice id rather than a failed parse.
        assertTrue(payment.getInvoiceId().isEmpty());

        // A payment whose purchase has no order still parses, as PaymentMangled rather than a
        // left.
        assertTrue(parse("{\"notification_type\":\"payment\",\"purchase\":{}}") instanceof PrivonorEvent.PaymentMangled);

        final PrivonorEvent.Refund refund = (PrivonorEvent.Refund) parse("{\"notification_type\":\"refund\","
                + "\"purchase\":{\"order\":{\"id\":41,\"lineitems\":[{\"sku\":\"gem\",\"quantity\":1}]}},"
                + "\"transaction\":{\"id\":77}}");
        // Unlike OrderPaid and Payment, the refund's invoice id is compared as a plain number, 77,
        // not as an optional.
        assertEquals(77, refund.getInvoiceId());

        assertTrue(parse("{\"notification_type\":\"user_validation\"}") instanceof PrivonorEvent.Custom);

        // A body without notification_type, and a line item with quantity 0, both give a left.
        assertTrue(PrivonorEvent.parse(8, new JSONObject("{\"order\":{}}")).isLeft());
        assertTrue(PrivonorEvent.parse(9, new JSONObject("{\"notification_type\":\"payment\","
                + "\"purchase\":{\"order\":{\"id\":42,\"lineitems\":[{\"sku\":\"gem\",\"quantity\":0}]}},"
                + "\"transaction\":{}}")).isLeft());
    }
}
