/*
 * Two helpers: a random float scaled by a bound, and a connection-state error message.
 */
package com.privonor.android.mobile;

import java.util.concurrent.ThreadLocalRandom;

final class MiscUtils {
    private MiscUtils() {
    }

    /**
     * A random value in [0, max].
     */
    static float randomInclusive(float max) {
        return ThreadLocalRandom.current().nextFloat() * max;
    }

    /**
     * The state comes from actual's toString(), giving text such as "X state 'A' (expected 'B')".
     */
    static String buildWrongConnectionStateErrorMessage(String context, String expectedStateName, IBillingConnectionState actual) {
        return context + " state '" + actual + "' (expected '" + expectedStateName + "')";
    }
}
