/*
 * Round-trips a purchase token: a Purchase built by createForPrivonor gives a token that
 * DecodedPurchaseTokenPrivonor.parse reads back to the same sku, order id and original order id.
 * It also checks that a purchase made without ids decodes with no original order id, and that
 * arbitrary text fails to parse.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTokenTest {
    @Test
    public void tokenOfACreatedPurchaseParsesBackToItsProductAndIds() {
        // 555 is passed as the order id and 12 as the original order id, in the same order given
        // to generateSignature.
        final Purchase purchase = Purchase.createForPrivonor(NonEmptyString.of("sword").get(),
                Purchase.generateSignature(555L, 12L), 555L, 12L, "payload", null, null, null, null, null).getRightOrThrow();

        final DecodedPurchaseTokenPrivonor token = DecodedPurchaseTokenPrivonor.parse(purchase.getPurchaseToken()).getRightOrThrow();

        assertEquals("sword", token.getSku().getString());
        assertEquals(Long.valueOf(555L), token.getOrderId().get());
        assertEquals(Long.valueOf(12L), token.getOriginalOrderId().get());
        assertEquals("sword", purchase.getProducts().get(0));

        // The signature is made from ids 1 and 2 while null ids are passed, yet the token still
        // parses and carries no original order id.
        final Purchase withoutIds = Purchase.createForPrivonor(NonEmptyString.of("shield").get(),
                Purchase.generateSignature(1L, 2L), null, null, null, null, null, null, null, null).getRightOrThrow();
        assertTrue(DecodedPurchaseTokenPrivonor.parse(withoutIds.getPurchaseToken()).getRightOrThrow().getOriginalOrderId().isEmpty());

        assertTrue(DecodedPurchaseTokenPrivonor.parse("not a token").isLeft());
    }
}
