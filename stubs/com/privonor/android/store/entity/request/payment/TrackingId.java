package com.privonor.android.store.entity.request.payment;

/**
 * Stand-in for the store SDK's TrackingId: an order's tracking id. Assumed valid: 1 to 32 letters,
 * digits, '-' or '_'.
 */
public final class TrackingId {
    private final String value;

    private TrackingId(String value) {
        this.value = value;
    }

    /**
     * @throws IllegalArgumentException when the text is no valid tracking id
     */
    public static TrackingId parse(String text) {
        if (text == null || !text.matches("[A-Za-z0-9_-]{1,32}")) {
            throw new IllegalArgumentException("Invalid tracking id: " + text);
        }
        return new TrackingId(text);
    }

    public String getValue() {
        return value;
    }
}
