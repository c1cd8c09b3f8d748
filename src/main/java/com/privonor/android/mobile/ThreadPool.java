package com.privonor.android.mobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One pool per billing client; endConnection shuts it down. Its threads are daemons, so an idle
 * client doesn't keep the process alive.
 */
final class ThreadPool {
    private final ExecutorService executorService = Executors.newFixedThreadPool(4, runnable -> {
        final Thread thread = new Thread(runnable, "PrivonorThreadPool");
        thread.setDaemon(true);
        return thread;
    });

    ExecutorService getExecutorService() {
        return executorService;
    }
}
