package com.pelbenix.util.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Calls each added Watchable on the main thread at its own period until it is removed.
 */
public class Watchdog {

    public interface Watchable {
        /**
         * @param count how many times this watchable has been called, 1 the first time
         */
        void onWatchdogTimer(long count);

        /**
         * Called once when the watchable is removed.
         */
        void onWatchdogClose();
    }

    private static final Map<Watchable, Runnable> ticks = new HashMap<>();

    /**
     * The first call comes one period after adding. Adding a watchable again restarts it with the
     * new period.
     */
    public static void addWatchable(final Watchable watchable, final long periodMs) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            private long count = 0;

            @Override
            public void run() {
                synchronized (ticks) {
                    if (ticks.get(watchable) != this) return;
                }
                handler.postDelayed(this, periodMs);
                watchable.onWatchdogTimer(++count);
            }
        };
        Runnable old;
        synchronized (ticks) {
            old = ticks.put(watchable, tick);
        }
        if (old != null) handler.removeCallbacks(old);
        handler.postDelayed(tick, periodMs);
    }

    /**
     * Stops the calls and tells the watchable; does nothing for one that was not added.
     */
    public static void remove(Watchable watchable) {
        Runnable tick;
        synchronized (ticks) {
            tick = ticks.remove(watchable);
        }
        if (tick == null) return;
        new Handler(Looper.getMainLooper()).removeCallbacks(tick);
        watchable.onWatchdogClose();
    }
}
