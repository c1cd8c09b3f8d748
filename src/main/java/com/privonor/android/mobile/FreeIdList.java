package com.privonor.android.mobile;

/**
 * Hands out the ids 1 to capacity; 0 means none is free.
 */
final class FreeIdList {
    private final boolean[] used;

    FreeIdList(int capacity) {
        used = new boolean[capacity];
    }

    synchronized int alloc() {
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return i + 1;
            }
        }
        return 0;
    }

    synchronized void free(int id) {
        used[id - 1] = false;
    }
}
