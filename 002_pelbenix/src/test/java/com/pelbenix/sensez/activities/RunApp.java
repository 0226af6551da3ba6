/*
 * Builds and resumes MainActivity, then idles the main looper so that posted list updates run. It
 * prints the activity title, then one line per list item with name, address and type joined by " |
 * ", and finally tears the activity down.
 */
package com.pelbenix.sensez.activities;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbenix.sensez.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app: runs the launcher activity in Robolectric, its host here, and prints the rows
 * of its device list.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ListView list = controller.get().findViewById(R.id.deviceList);
        System.out.println(controller.get().getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a view for every adapter item, so items that are not laid out on screen are
            // printed too.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(text(row, R.id.deviceName) + " | " + text(row, R.id.deviceAddress) + " | " + text(row, R.id.deviceType));
        }
        controller.pause().stop().destroy();
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden fields print as empty, so a phone sensor, whose address is hidden, shows an empty
        // middle column.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
