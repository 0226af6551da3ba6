/*
 * Shows Android toast messages through the application context from Globals, logging each message
 * text with LLog. Every method returns silently when that context is null. Overloads take a
 * literal string or a string resource id, a long or short duration, and optional gravity and
 * offsets. The short resource-id overloads all route into the four-argument method, and
 * showToastLongSave hands its work to SleepAndWake.runInMain with a label.
 */
package com.pelbenix.util.util;

import android.content.Context;
import android.widget.Toast;

import com.pelbenix.util.Globals;
import com.pelbenix.util.logging.LLog;

public class ToastHelper {


	public static void showToastLong(final String value) {
		final Context ctx = Globals.getAppContext();
		if (ctx == null) return;
		final Toast toast = Toast.makeText(ctx, value, Toast.LENGTH_LONG);
        LLog.d(value);
		toast.show();
	}

    public static void showToastLong(final String value, int gravity) {
        final Context ctx = Globals.getAppContext();
        if (ctx == null) return;
        final Toast toast = Toast.makeText(ctx, value, Toast.LENGTH_LONG);
        LLog.d(value);
        // Gravity is applied with zero x and y offsets.
        toast.setGravity(gravity, 0,0 );
        toast.show();
    }

	public static void showToastLong(final int resId) {
        final Context ctx = Globals.getAppContext();
        if (ctx == null) return;
        final Toast toast = Toast.makeText(ctx, ctx.getString(resId), Toast.LENGTH_LONG);
        LLog.d(ctx.getString(resId));
        toast.show();
    }

    public static void showToastLongSave(final int resId) {
        final Context ctx = Globals.getAppContext();
        if (ctx == null) return;
        // The context is fetched and null-checked before the runnable is posted, and the runnable
        // captures it.
        SleepAndWake.runInMain(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(ctx, ctx.getString(resId), Toast.LENGTH_LONG);
                LLog.d(ctx.getString(resId));
                toast.show();
            }
        }, "ToastHelper.showToastLongSave");
    }

    /**
     * Holds the time of the last accepted showToastShort(String) call. No other method reads or
     * writes it.
     */
    private static long lastShown = 0;

	public static void showToastShort(final String value) {
        // Ignore requests arriving within 500 ms of the previous one
        long time = System.currentTimeMillis();
        if (time - lastShown < 500) return;
        // This is set before the context check, so a call that returns on a null context still
        // blocks the next 500 ms. For example, calls at 1000, 1400 and 1500 ms: the second is
        // dropped (400 < 500) and the third is shown.
        lastShown = time;

		final Context ctx = Globals.getAppContext();
		if (ctx == null) return;
		final Toast toast = Toast.makeText(ctx, value, Toast.LENGTH_SHORT);
        LLog.d(value);
		toast.show();
	}

	public static void showToastShort(final int resId, final int gravity, final int xOffset, final int yOffset) {

		final Context ctx = Globals.getAppContext();
		if (ctx == null) return;
		final Toast toast = Toast.makeText(ctx, ctx.getString(resId), Toast.LENGTH_SHORT);
		// A gravity of -1 keeps the default placement. The single-argument overload passes -1.
		if (gravity != -1)
			toast.setGravity(gravity, xOffset, yOffset);
        LLog.d(ctx.getString(resId));
		toast.show();
	}
    public static void showToastShort(final int resId) {
        showToastShort(resId, -1, 0, 0);
    }

	public static void showToastShort(final int resId, final int gravity) {
		showToastShort(resId, gravity, 0, 0);
	}

}
