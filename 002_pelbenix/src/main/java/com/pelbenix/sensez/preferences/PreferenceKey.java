/*
 * Declares each stored preference once as a constant that bundles its storage name, default value
 * and value class, so readers and writers share one name and default per setting.
 */
package com.pelbenix.sensez.preferences;

import com.pelbenix.util.preferences.PreferenceKeyElements;

/**
 * The app's preferences, each stored under its own name with its default.
 */
public class PreferenceKey {
    /**
     * Each default is boxed to the class given beside it (0L as Long, 0 as Integer, 0.0 as
     * Double), so a changed default must keep that type.
     */
    public static final PreferenceKeyElements TOTAL_TIME = new PreferenceKeyElements("TOTAL_TIME", 0L, Long.class, 0);
    public static final PreferenceKeyElements ANTPLUS_INSTALL_CANCELED = new PreferenceKeyElements("ANTPLUS_INSTALL_CANCELED", 0, Integer.class, 0);
    /**
     * In metres.
     */
    public static final PreferenceKeyElements WHEEL_CIRCUMFERENCE = new PreferenceKeyElements("WHEEL_CIRCUMFERENCE", 2.096, Double.class, 0);
    public static final PreferenceKeyElements EXPLAIN_PARAMS = new PreferenceKeyElements("EXPLAIN_PARAMS", true, Boolean.class, 0);
    public static final PreferenceKeyElements TOTAL_DISTANCE = new PreferenceKeyElements("TOTAL_DISTANCE", 0.0, Double.class, 0);
    public static final PreferenceKeyElements LAST_LOCATION_LAT = new PreferenceKeyElements("LAST_LOCATION_LAT", 0.0, Double.class, 0);
    public static final PreferenceKeyElements LAST_LOCATION_LONG = new PreferenceKeyElements("LAST_LOCATION_LONG", 0.0, Double.class, 0);
    public static final PreferenceKeyElements VERBOSE = new PreferenceKeyElements("VERBOSE", false, Boolean.class, 0);
}
