package com.pelbenix.util.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Patterns are those of SimpleDateFormat.
 */
public class TimeUtil {

    /**
     * In the device's time zone.
     */
    public static String formatTime(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    public static String formatTimeUTC(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * Reads the text as UTC and gives milliseconds since the epoch, or -1 when it does not match
     * the pattern.
     */
    public static long parseTimeUTC(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
