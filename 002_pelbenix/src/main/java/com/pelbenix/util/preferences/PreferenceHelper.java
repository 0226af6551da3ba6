package com.pelbenix.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelbenix.util.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Typed access to the app's default shared preferences. Without an app context the getters give
 * their default and the setters do nothing. Doubles are kept as their text, list-array ints as
 * the text of the int (as a ListPreference keeps them), and string lists as one ';'-separated
 * string.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs() {
        Context context = Globals.getAppContext();
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean get(String key, boolean defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    public static int get(String key, int defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
    }

    public static long get(String key, long defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getLong(key, defaultValue);
    }

    /**
     * Stored text that is not a number gives the default.
     */
    public static double get(String key, double defaultValue) {
        String value = get(key, (String) null);
        if (value == null) return defaultValue;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String get(String key, String defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }

    /**
     * The index-th entry of the ';'-separated string (the default string when unset), or null
     * when there is no such entry: "a;b" at 1 gives "b".
     */
    public static String get(String key, int index, String defaultValue) {
        String value = get(key, defaultValue);
        if (value == null || index < 0) return null;
        String[] values = value.split(";", -1);
        return index < values.length ? values[index] : null;
    }

    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getStringSet(key, defaultValue);
    }

    /**
     * The index-th string of the set in sorted order, or null when there is none.
     */
    public static String getStringFromSet(String key, int index) {
        Set<String> set = getStringSet(key, null);
        if (set == null || index < 0 || index >= set.size()) return null;
        return new ArrayList<>(new TreeSet<>(set)).get(index);
    }

    /**
     * @return true when the value was not in the set yet
     */
    public static boolean addToSet(String key, String value) {
        Set<String> old = getStringSet(key, null);
        Set<String> set = old == null ? new HashSet<String>() : new HashSet<>(old);
        if (!set.add(value)) return false;
        setStringSet(key, set);
        return true;
    }

    public static void deleteFromSet(String key, String value) {
        Set<String> old = getStringSet(key, null);
        if (old == null || !old.contains(value)) return;
        Set<String> set = new HashSet<>(old);
        set.remove(value);
        setStringSet(key, set);
    }

    /**
     * The int kept as text; a missing or unreadable value gives the default.
     */
    public static int getFromListArray(String key, int defaultValue) {
        String value = get(key, (String) null);
        if (value == null) return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void setFromListArray(String key, int value) {
        set(key, String.valueOf(value));
    }

    public static void set(String key, boolean value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    public static void set(String key, int value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putInt(key, value).apply();
    }

    public static void set(String key, long value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putLong(key, value).apply();
    }

    public static void set(String key, double value) {
        set(key, String.valueOf(value));
    }

    public static void set(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    /**
     * Sets the index-th entry of the ';'-separated string, adding empty entries up to it:
     * index 2 in "a" gives "a;;value".
     */
    public static void set(String key, int index, String value) {
        if (index < 0) return;
        String old = get(key, "");
        List<String> values = new ArrayList<>(Arrays.asList((old == null ? "" : old).split(";", -1)));
        while (values.size() <= index) values.add("");
        values.set(index, value);
        set(key, String.join(";", values));
    }

    public static void setStringSet(String key, Set<String> value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) prefs.edit().putStringSet(key, value).apply();
    }
}
