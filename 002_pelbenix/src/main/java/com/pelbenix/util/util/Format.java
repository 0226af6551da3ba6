package com.pelbenix.util.util;

import java.util.Locale;

public class Format {
    /**
     * Rounds half up to the given number of decimals, always with a dot: 1.005 with 2 gives
     * "1.01" and 2.0 with 1 gives "2.0".
     */
    public static String format(double value, int decimals) {
        return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", value);
    }
}
