package com.privonor.android.store.entity.request.payment;

/**
 * Stand-in for the store SDK's Solution: the pay station's payment solution; only the buy button
 * is used.
 */
public abstract class Solution {
    private final String name;

    private Solution(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    /** The buy-button solution. */
    public static final class BuyButton extends Solution {
        public static final BuyButton INSTANCE = new BuyButton();

        private BuyButton() {
            super("buy_button");
        }
    }
}
