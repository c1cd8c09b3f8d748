/*
 * Converts between the token string and its three fields; parse undoes deflate step by step in
 * reverse order. Both directions return an Either instead of throwing, so any failure, from bad
 * base64 to a missing array element, reaches the caller as an Error naming the input.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A Privonor purchase token: the product, the order id and the original order id, in that order,
 * as a JSON array, deflated and base64url-encoded.
 */
final class DecodedPurchaseTokenPrivonor extends DecodedPurchaseToken {
    @NonNull private final NonEmptyString sku;
    @Nullable private final Long orderId;
    @Nullable private final Long originalOrderId;

    DecodedPurchaseTokenPrivonor(@NonNull NonEmptyString sku, @Nullable Long orderId, @Nullable Long originalOrderId) {
        this.sku = sku;
        this.orderId = orderId;
        this.originalOrderId = originalOrderId;
    }

    static Either<Error, DecodedPurchaseTokenPrivonor> parse(String purchaseToken) {
        try {
            final Inflater inflater = new Inflater();
            inflater.setInput(Base64.getUrlDecoder().decode(purchaseToken));
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[256];
            while (!inflater.finished()) {
                final int n = inflater.inflate(buffer);
                // Zero bytes while the inflater still wants input means the data ended before the
                // deflate end marker; without this return the loop would spin forever.
                if (n == 0 && inflater.needsInput()) {
                    return Either.left(Error.of("Truncated purchase token (purchaseToken=%s)", purchaseToken));
                }
                out.write(buffer, 0, n);
            }
            inflater.end();
            final JSONArray fields = new JSONArray(out.toString(StandardCharsets.UTF_8.name()));
            // getString throws when index 0 is missing, and the catch below turns that into a
            // Left. The ids are read only once the product has passed NonEmptyString.of.
            return Either.ofOptional(NonEmptyString.of(fields.getString(0)),
                    () -> Error.of("Purchase token has no product (purchaseToken=%s)", purchaseToken))
                .mapRight(sku -> new DecodedPurchaseTokenPrivonor(sku, optLong(fields, 1), optLong(fields, 2)));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to decode a purchase token (purchaseToken=%s)", purchaseToken));
        }
    }

    private static Long optLong(JSONArray fields, int index) {
        // isNull is true both for a JSON null and for an index past the end, so a shorter array
        // gives null ids: ["coins",42] yields orderId 42 and originalOrderId null.
        return fields.isNull(index) ? null : fields.optLong(index);
    }

    @Override
    Either<Error, String> deflate() {
        try {
            // Absent ids are written as JSON null, not left out, so each token holds exactly three
            // elements: sku coins, orderId 42 and no original give ["coins",42,null].
            final byte[] input = new JSONArray()
                    .put(sku.getString())
                    .put(orderId != null ? orderId : org.json.JSONObject.NULL)
                    .put(originalOrderId != null ? originalOrderId : org.json.JSONObject.NULL)
                    .toString().getBytes(StandardCharsets.UTF_8);
            final Deflater deflater = new Deflater();
            deflater.setInput(input);
            // finish marks the input as complete; without it finished would never turn true and
            // the loop below wouldn't end.
            deflater.finish();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[256];
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();
            // Padding is dropped; the java.util.Base64 URL decoder that parse uses accepts
            // unpadded input.
            return Either.right(Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray()));
        } catch (Exception e) {
            return Either.left(Error.of(e, "Failed to encode a purchase token (sku=%s)", sku));
        }
    }

    @NonNull
    NonEmptyString getSku() {
        return sku;
    }

    Optional<Long> getOrderId() {
        return Optional.ofNullable(orderId);
    }

    Optional<Long> getOriginalOrderId() {
        return Optional.ofNullable(originalOrderId);
    }

    @NonNull
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "sku=%s orderId=%s originalOrderId=%s", sku, orderId, originalOrderId);
    }
}
