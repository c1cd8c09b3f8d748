/*
 * Posts runnables to the main looper through one shared Handler, which the nested holder class
 * creates only on the first call to schedule.
 */
package com.privonor.android.mobile;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the Android main thread.
 */
final class MainThreadScheduler {
    private static final class HandlerHolder {
        static final Handler instance = new Handler(Looper.getMainLooper());
    }

    private MainThreadScheduler() {
    }

    static boolean schedule(Runnable runnable) {
        return HandlerHolder.instance.post(runnable);
    }
}
