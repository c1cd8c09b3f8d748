/*
 * Tracks, through activity lifecycle callbacks, whether one chosen activity is currently paused.
 * The first activity to report an event while no live activity is held becomes the main one, and
 * only its events move the paused marker: resume and start clear it, while pause and destroy set
 * it. The state is an immutable pair of weak references that is swapped whole inside an
 * AtomicReference, so the monitor does not keep activities alive and isPaused always reads a
 * matched pair. Monitoring begins when the constructor registers the instance with the
 * application.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

final class FocusMonitor implements Application.ActivityLifecycleCallbacks {
    private static final class State {
        /**
         * Weak references let finished activities be garbage collected; a cleared main reference
         * counts as having no main activity.
         */
        private final WeakReference<Activity> mainActivity;
        private final WeakReference<Activity> pausedActivity;

        private State(WeakReference<Activity> mainActivity, WeakReference<Activity> pausedActivity) {
            this.mainActivity = mainActivity;
            this.pausedActivity = pausedActivity;
        }

        public WeakReference<Activity> getMainActivity() {
            return mainActivity;
        }

        public WeakReference<Activity> getPausedActivity() {
            return pausedActivity;
        }
    }

    private final AtomicReference<State> state = new AtomicReference<>();

    FocusMonitor(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Paused means both references resolve to the same object: main A with paused A gives true,
     * and main A with no paused reference gives false. A null state, before any event, gives
     * false. If the main activity has been collected and no paused reference is set, both sides
     * are null and this gives true.
     */
    private static boolean isPaused(State state) {
        if (state == null) {
            return false;
        }

        WeakReference<Activity> mainActivity = state.getMainActivity();
        WeakReference<Activity> pausedActivity = state.getPausedActivity();

        return (mainActivity != null ? mainActivity.get() : null) ==
                (pausedActivity != null ? pausedActivity.get() : null);
    }

    private void updatePausedState(Activity activity, boolean paused) {
        final State currentState = state.get();

        WeakReference<Activity> mainWeakRef = currentState != null ? currentState.getMainActivity() : null;
        WeakReference<Activity> pausedWeakRef = currentState != null ? currentState.getPausedActivity() : null;

        // Adopts the reporting activity as main when none is held or the old one was collected;
        // for example, if main A was collected and then B resumes, B becomes main and is marked
        // not paused.
        if (mainWeakRef == null || mainWeakRef.get() == null) {
            Logger.debug("[FocusMonitor] Updated the main activity to '" + activity.getLocalClassName() + "'");
            mainWeakRef = new WeakReference<>(activity);
        }

        // Only the main activity's events change the paused state; other activities are ignored.
        if (mainWeakRef.get() == activity) {
            if (paused) {
                pausedWeakRef = new WeakReference<>(activity);
            } else {
                pausedWeakRef = null;
            }
        }

        // A fresh State replaces the old one whole; an event from a non-main activity still
        // writes, but it carries over the old pair unchanged.
        final State newState = new State(mainWeakRef, pausedWeakRef);
        state.set(newState);

        // The paused flags are computed only for this debug message, so the comparison is skipped
        // when debug logging is off.
        if (Logger.isAllowed(LogLevel.DEBUG)) {
            boolean oldPaused = isPaused(currentState);
            boolean newPaused = isPaused(newState);
            if (oldPaused != newPaused) {
                Logger.debug(String.format(
                        Locale.getDefault(),
                        "[FocusMonitor] Paused state changed '%s' -> '%s'",
                        oldPaused,
                        newPaused
                ));
            }
        }
    }

    public boolean isPaused() {
        return isPaused(state.get());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Not implemented
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug(String.format(Locale.getDefault(), "[FocusMonitor] Activity destroyed (activity=%s)",
                activity.getLocalClassName()));
        // Destruction is recorded as paused, so a destroyed main activity reads as paused, even
        // after it is collected, until another activity reports an event and becomes main.
        updatePausedState(activity, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug(String.format(Locale.getDefault(), "[FocusMonitor] Activity paused (activity=%s)",
                activity.getLocalClassName()));
        updatePausedState(activity, true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug(String.format(Locale.getDefault(), "[FocusMonitor] Activity resumed (activity=%s)",
                activity.getLocalClassName()));
        updatePausedState(activity, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Not implemented
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug(String.format(Locale.getDefault(), "[FocusMonitor] Activity started (activity=%s)",
                activity.getLocalClassName()));
        // Start is treated like resume and clears the paused marker for the main activity.
        updatePausedState(activity, false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Not implemented
    }
}
