/*
 * Sends messages to the Android log at debug, error and info levels, all under one tag so they can
 * be filtered together.
 */
package com.pelbenix.util.logging;

import android.content.Context;
import android.util.Log;

import com.pelbenix.util.Globals;

/**
 * Logging under one tag.
 */
public class LLog {
    private static final String TAG = "Pelbenix";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    /**
     * Logs the string resource; without an app context only its id is logged.
     */
    public static void d(int resId) {
        Context context = Globals.getAppContext();
        // getString throws for an id that is not a string resource.
        Log.d(TAG, context != null ? context.getString(resId) : "String resource " + resId);
    }

    /**
     * The throwable's stack trace is written after the message.
     */
    public static void d(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
