package com.privonor.android.mobile;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * What a billing client implementation is built from: the app's context, the config, the
 * purchases-updated listener and the client's own thread pool.
 */
final class BillingClientImplArgsBase<T extends ConfigWithoutIntegration> {
    private final @NonNull Context context;
    private final @NonNull T config;
    private final @NonNull PurchasesUpdatedListener listener;
    private final @NonNull ThreadPool threadPool;

    BillingClientImplArgsBase(@NonNull Context context, @NonNull T config, @NonNull PurchasesUpdatedListener listener, @NonNull ThreadPool threadPool) {
        this.context = context;
        this.config = config;
        this.listener = listener;
        this.threadPool = threadPool;
    }

    Context getContext() {
        return context;
    }

    T getConfig() {
        return config;
    }

    PurchasesUpdatedListener getListener() {
        return listener;
    }

    ThreadPool getThreadPool() {
        return threadPool;
    }
}
