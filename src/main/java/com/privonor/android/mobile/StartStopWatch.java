package com.privonor.android.mobile;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Times from its creation. stop reports the label with the elapsed time and leaves the watch
 * running, so one watch can be stopped several times.
 */
final class StartStopWatch {
    private long startNanos = System.nanoTime();

    void stop(String label, Consumer<String> sink) {
        stop(false, label, sink);
    }

    /**
     * With restart set, the next stop measures from this one.
     */
    void stop(boolean restart, String label, Consumer<String> sink) {
        final long now = System.nanoTime();
        sink.accept(String.format(Locale.getDefault(), "%s: %.3f ms", label, (now - startNanos) / 1e6));
        if (restart) {
            startNanos = now;
        }
    }
}
