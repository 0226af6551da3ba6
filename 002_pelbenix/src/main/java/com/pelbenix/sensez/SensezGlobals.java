/*
 * Shared static values: a minimum sensor interval and the last known location.
 */
package com.pelbenix.sensez;

import android.location.Location;

public class SensezGlobals {
    public final static long SENSOR_MIN_INTERVAL = 1000;
    public static Location lastLocation = null;
}
