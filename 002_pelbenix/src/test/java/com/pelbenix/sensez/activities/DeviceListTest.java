/*
 * Opens MainActivity and checks the device list rows of the phone's sensors. It covers their
 * labels and icon, the add and remove buttons with the explanation dialog behind add, the detail
 * panel toggled by the icon, and the clock's live time and LED. Rows are found among the
 * ListView's laid-out children after the main looper is idled, and each row maps back to its
 * ScannedDevice through its list position. Time moves only when a test idles the looper.
 */
package com.pelbenix.sensez.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbenix.sensez.R;
import com.pelbenix.sensez.device.ScannedDevice;
import com.pelbenix.sensez.preferences.PreferenceKey;
import com.pelbenix.util.util.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The device list with the phone's own sensors. */
@RunWith(RobolectricTestRunner.class)
// Instrumented so the app's System.currentTimeMillis reads the looper's clock (SystemClock.uptimeMillis).
@Config(instrumentedPackages = "com.pelbenix")
public class DeviceListTest {
    private ActivityController<MainActivity> controller;
    private ListView list;

    @Before
    public void setUp() {
        // setup runs create, start and resume; idling then runs the work posted meanwhile, so the
        // list is filled before it is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        list = controller.get().findViewById(R.id.deviceList);
    }

    @After
    public void tearDown() {
        // Ends the activity's lifecycle after each test, since setUp builds a new one every time.
        controller.pause().stop().destroy();
    }

    /** The shown row of the device with that name, after the pending redraws. */
    private View row(String name) {
        // Idling first lets posted redraws apply, so a row fetched right after a click already
        // shows the new state.
        ShadowLooper.idleMainLooper();
        // Only children currently laid out are searched, unlike building fresh views from the
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.deviceName).equals(name)) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ScannedDevice device(View row) {
        // Maps the view back to its adapter position to get the device behind the row.
        return (ScannedDevice) list.getItemAtPosition(list.getPositionForView(row));
    }

    @Test
    public void listsThePhoneSensors() {
        View clock = row("Clock");
        // Phone sensors hide the address but show a type label and the phone icon.
        assertFalse(shown(clock, R.id.deviceAddress));
        assertTrue(shown(clock, R.id.deviceType));
        assertEquals("Phone sensor", text(clock, R.id.deviceType));
        ImageView icon = clock.findViewById(R.id.deviceTypeIcon);
        assertEquals(R.mipmap.ic_phone, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Battery sensor", text(row("Battery sensor"), R.id.deviceName));
        assertEquals("Gps", text(row("Gps"), R.id.deviceName));
        // Not selected yet, so add is shown and the detail panel is hidden.
        assertTrue(shown(clock, R.id.addDevice));
        assertFalse(shown(clock, R.id.deviceDetail));
    }

    @Test
    public void addWarnsUntilNoIsAnswered() {
        row("Clock").findViewById(R.id.addDevice).performClick();
        // Adding marks the device selected and swaps the row's add button for remove.
        assertTrue(device(row("Clock")).isSelected());
        assertTrue(shown(row("Clock"), R.id.removeDevice));
        // The first add asks through a dialog; answering yes keeps EXPLAIN_PARAMS true.
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(first);
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceKey.EXPLAIN_PARAMS.isTrue());

        // With the preference still true, adding another device asks again, with a new dialog.
        row("Battery sensor").findViewById(R.id.addDevice).performClick();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        // Answering no turns the preference off.
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceKey.EXPLAIN_PARAMS.isTrue());

        row("Battery sensor").findViewById(R.id.removeDevice).performClick();
        row("Battery sensor").findViewById(R.id.addDevice).performClick();
        // Removing and adding again opens no dialog, so the latest dialog is still the second one.
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rowFollowsItsDeviceAndIcon() {
        // Turned off first, so adding opens no dialog.
        PreferenceKey.EXPLAIN_PARAMS.set(false);
        row("Clock").findViewById(R.id.addDevice).performClick();
        // Clicking the type icon of a selected device shows its detail panel.
        row("Clock").findViewById(R.id.deviceTypeIcon).performClick();
        assertTrue(shown(row("Clock"), R.id.deviceDetail));

        // 2.1 s of looper time passes, letting the clock publish values into the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        View clock = row("Clock");
        assertTrue(text(clock, R.id.deviceDetailNames).contains("Clock"));
        // The row's time matches the looper clock, because the instrumentation noted on the class
        // makes the app's clock read it.
        assertEquals(TimeUtil.formatTime(SystemClock.uptimeMillis(), "HH:mm:ss"), text(clock, R.id.deviceTime));
        boolean ledOn = shown(clock, R.id.led_on);
        // One of the two LED views must be shown, and one second later led_on must have flipped.
        assertTrue(ledOn || shown(clock, R.id.led_off));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(!ledOn, shown(row("Clock"), R.id.led_on));

        // A second click on the icon hides the panel again.
        row("Clock").findViewById(R.id.deviceTypeIcon).performClick();
        assertFalse(shown(row("Clock"), R.id.deviceDetail));
        // Removing deselects the device and brings back the add button.
        row("Clock").findViewById(R.id.removeDevice).performClick();
        assertFalse(device(row("Clock")).isSelected());
        assertTrue(shown(row("Clock"), R.id.addDevice));
        ledOn = shown(row("Clock"), R.id.led_on);
        // With the device removed, led_on is expected to be unchanged 3 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(ledOn, shown(row("Clock"), R.id.led_on));
    }
}
