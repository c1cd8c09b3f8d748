package com.privonor.android.mobile;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

final class ListUtils {
    private ListUtils() {
    }

    /**
     * Joins the items with the separator between them.
     */
    static String reduceToString(List<String> items, String separator) {
        return String.join(separator, items);
    }

    /**
     * Joins the mapped items with ", " between them.
     */
    static <T> String reduceToString(List<T> items, Function<? super T, String> toString) {
        return reduceToString(items, toString, ", ");
    }

    static <T> String reduceToString(List<T> items, Function<? super T, String> toString, String separator) {
        return items.stream().map(toString).collect(Collectors.joining(separator));
    }
}
