/*
 * Exercises PreferenceKeyElements against Robolectric's default shared preferences, with the app
 * context set in Globals before the test. It checks typed getters and setters with their defaults,
 * and that set tells whether the value changed. It covers semicolon-separated string lists, a key
 * read through an unset marker with a fallback, and string sets. It ends with an int key flagged
 * as a list array, which is stored as text.
 */
package com.pelbenix.util.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.pelbenix.util.Globals;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceKeyElementsTest {

    @Before
    public void setUp() {
        Globals.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void typedValuesDefaultsListsSetsAndListArrayInts() {
        PreferenceKeyElements total = new PreferenceKeyElements("total", 5L, Long.class, 0);
        PreferenceKeyElements wheel = new PreferenceKeyElements("wheel", 2.096, Double.class, 0);
        PreferenceKeyElements explain = new PreferenceKeyElements("explain", true, Boolean.class, 0);
        PreferenceKeyElements count = new PreferenceKeyElements("count", 3, Integer.class, 0);
        assertEquals(5L, total.getLong());
        assertEquals(2.096, wheel.getDouble(), 0);
        assertTrue(explain.isTrue());
        // set(3) matches the default and answers false, while set(4) below answers true, so the
        // result tells whether the stored value changed.
        assertFalse(count.set(3));
        total.set(7L);
        wheel.set(1.5);
        explain.set(false);
        assertTrue(count.set(4));
        assertEquals(7L, total.getLong());
        assertEquals(1.5, wheel.getDouble(), 0);
        assertFalse(explain.getBoolean());
        assertEquals(4, count.getInt());
        wheel.setDefault();
        count.setDefault();
        assertEquals(2.096, wheel.getDouble(), 0);
        assertEquals(3, count.getInt());

        PreferenceKeyElements names = new PreferenceKeyElements("names", "a;b", String.class, 0);
        assertEquals("b", names.getString(1));
        // Stores "a;b"; setString at index 3 then fills the missing index 2 with an empty entry,
        // giving a, b, empty, d.
        names.set("a;b");
        names.setString(3, "d");
        assertEquals(List.of("a", "b", "", "d"), names.getStringList());
        PreferenceKeyElements user = new PreferenceKeyElements("user", PreferenceDefaults.DEFAULTTPUSER, "guest", String.class, 0);
        // While the key still holds the marker passed in, getStringCheckUnset returns "guest";
        // after set("ann") it returns the stored text.
        assertEquals("guest", user.getStringCheckUnset(PreferenceDefaults.DEFAULTTPUSER));
        user.set("ann");
        assertEquals("ann", user.getStringCheckUnset(PreferenceDefaults.DEFAULTTPUSER));

        PreferenceKeyElements tags = new PreferenceKeyElements("tags", Set.of("x"), String.class, PreferenceDefaults.FLAG_ISSTRINGSET);
        assertEquals(Set.of("x"), tags.getStringSet());
        tags.set(Set.of("b", "a"));
        // addStringToSet answers true only for a string not yet present, so the second "c" answers
        // false.
        assertTrue(tags.addStringToSet("c"));
        assertFalse(tags.addStringToSet("c"));
        tags.deleteStringFromSet("b");
        assertEquals(Set.of("a", "c"), tags.getStringSet());
        // After b is removed the set is {a, c}, and the test expects c at index 1, which ties it
        // to the order getStringFromSet uses.
        assertEquals("c", tags.getStringFromSet(1));
        // On a key without FLAG_ISSTRINGSET, adding answers false and reading by index gives null.
        assertFalse(names.addStringToSet("c"));
        assertNull(names.getStringFromSet(0));

        // A list-array int is kept as the text a ListPreference stores.
        PreferenceKeyElements mode = new PreferenceKeyElements("mode", 2, Integer.class, PreferenceDefaults.FLAG_ISARRAY);
        assertEquals(2, mode.getInt());
        assertTrue(mode.set(5));
        // The raw store holds the string "5" rather than an int, and getInt parses it back to 5.
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("mode", null));
        assertEquals(5, mode.getInt());
    }
}
