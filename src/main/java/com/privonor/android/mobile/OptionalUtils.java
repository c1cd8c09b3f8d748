/*
 * Static helpers over java.util.Optional that choose between a present branch and an absent
 * branch; only the chosen branch runs, so the other's work and side effects are skipped.
 */
package com.privonor.android.mobile;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

final class OptionalUtils {
    private OptionalUtils() {
    }

    /**
     * Returns present applied to the value, or absent's result; only one of the two is invoked.
     */
    static <T, U> U fold(Optional<T> optional, Function<? super T, ? extends U> present, Supplier<? extends U> absent) {
        return optional.isPresent() ? present.apply(optional.get()) : absent.get();
    }

    /**
     * The supplier is called only when the condition holds.
     */
    static <T> Optional<T> of(boolean condition, Supplier<? extends T> supplier) {
        return condition ? Optional.of(supplier.get()) : Optional.empty();
    }

    /**
     * Like Optional.or: the supplier is called only when the optional is empty.
     */
    static <T> Optional<T> or(Optional<T> optional, Supplier<Optional<T>> supplier) {
        return optional.isPresent() ? optional : supplier.get();
    }

    /**
     * Side-effect form of fold: it runs either the consumer with the value or the runnable, never
     * both.
     */
    static <T> void voidFold(Optional<T> optional, Consumer<? super T> present, Runnable absent) {
        if (optional.isPresent()) {
            present.accept(optional.get());
        } else {
            absent.run();
        }
    }
}
