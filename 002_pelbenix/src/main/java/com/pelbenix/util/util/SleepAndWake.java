package com.pelbenix.util.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread, now or later, or on a new thread.
 */
public class SleepAndWake {

    /**
     * Cancels a posted runnable that has not run yet.
     */
    public static class Stopper {
        private final Handler handler;
        private final Runnable runnable;

        Stopper(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        public void stop() {
            handler.removeCallbacks(runnable);
        }
    }

    public static Stopper runInMain(Runnable runnable) {
        return runInMain(runnable, 0, null);
    }

    public static Stopper runInMain(Runnable runnable, String name) {
        return runInMain(runnable, 0, name);
    }

    /**
     * Posts the runnable to the main looper, to run after delayMs.
     */
    public static Stopper runInMain(Runnable runnable, long delayMs, String name) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, delayMs);
        return new Stopper(handler, runnable);
    }

    /**
     * Starts the runnable on a new thread with the given name.
     */
    public static Thread runInNewThread(Runnable runnable, String name) {
        Thread thread = name != null ? new Thread(runnable, name) : new Thread(runnable);
        thread.start();
        return thread;
    }
}
