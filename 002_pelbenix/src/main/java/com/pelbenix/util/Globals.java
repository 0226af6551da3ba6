package com.pelbenix.util;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * App-wide state: the application context, the activity in front and whether the app still runs.
 */
public class Globals {
    private static Context appContext = null;
    /**
     * Weak, so a destroyed activity is not kept alive here.
     */
    private static WeakReference<Activity> visibleActivity = null;

    public static final RunMode runMode = new RunMode();

    /**
     * True from start until the app closes; loops and scans stop once it turns false.
     */
    public static class RunMode {
        private volatile boolean run = true;

        public boolean isRun() {
            return run;
        }

        public void setRun(boolean run) {
            this.run = run;
        }
    }

    /**
     * Null until setAppContext is called.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the application context of the given context, so an activity is never held.
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            appContext = null;
            return;
        }
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static Activity getVisibleActivity() {
        return visibleActivity == null ? null : visibleActivity.get();
    }

    public static void setVisibleActivity(Activity activity) {
        visibleActivity = activity == null ? null : new WeakReference<>(activity);
    }
}
