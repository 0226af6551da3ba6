/*
 * Drives the swipe detectors through a plain View's touch listener with synthetic DOWN, MOVE and
 * UP events. It records the listener calls and every requestDisallowInterceptTouchEvent call the
 * ListView receives. The first test finds the swipe and click thresholds of SwipeDetector and
 * SimpleListViewSwipeDetector and checks a long press. The second shows how ListViewSwipeDetector
 * and ListViewSwipeDetector2 show and hide row buttons, and when they still report a click.
 */
package com.pelbenix.util.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.pelbenix.sensez.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeDetectorsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final List<Boolean> locks = new ArrayList<>();
    /**
     * Each lock (true) or release (false) that a detector asks of the list is recorded before the
     * normal handling runs.
     */
    private final ListView list = new ListView(context) {
        @Override
        public void requestDisallowInterceptTouchEvent(boolean disallow) {
            locks.add(disallow);
            super.requestDisallowInterceptTouchEvent(disallow);
        }
    };
    private final View row = new View(context);

    /** DOWN at x 100, MOVE to x 100 + dx, UP there, as the row's touch listener sees them. */
    private void touch(float dx) {
        float[] xs = {100, 100 + dx, 100 + dx};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Events are 10 ms apart at y 50 with no meta state, and each is recycled after
            // dispatch.
            MotionEvent event = MotionEvent.obtain(0, i * 10, actions[i], xs[i], 50, 0);
            // Fails unless the listener consumes every event.
            assertTrue(row.dispatchTouchEvent(event));
            event.recycle();
        }
    }

    private View button(boolean maySwipe) {
        View button = new View(context);
        // Buttons start GONE; in the tests below, a swipe only revealed a button carrying the
        // R.id.maySwipe tag.
        button.setVisibility(View.GONE);
        if (maySwipe) button.setTag(R.id.maySwipe, 1);
        return button;
    }

    @Test
    public void swipesAndClicksReachTheListener() throws InterruptedException {
        row.setOnTouchListener(new SwipeDetector(new SwipeDetector.Listener() {
            public void onRightSwipe() { calls.add("right"); }
            public void onLeftSwipe() { calls.add("left"); }
            public void onClick() { calls.add("click"); }
        }));
        // SwipeDetector reports 11 px as a swipe in that direction and 10 px as a click, so its
        // threshold lies between them.
        touch(11);
        touch(-11);
        touch(10);
        assertEquals(List.of("right", "left", "click"), calls);

        calls.clear();
        row.setOnTouchListener(new SimpleListViewSwipeDetector(list, new SimpleListViewSwipeDetector.Listener() {
            public void onRightSwipe() { calls.add("right"); }
            public void onLeftSwipe() { calls.add("left"); }
            public void onClick() { calls.add("click"); }
            public void onLongClick() { calls.add("long"); }
        }));
        // Here a rightward 21 px reports onLeftSwipe and a leftward 40 px reports onRightSwipe,
        // while 20 px is still a click.
        touch(21);
        touch(-40);
        touch(20);
        assertEquals(List.of("left", "right", "click"), calls);
        // Only the 40 px move locked the list, and each UP released it.
        assertEquals(List.of(false, true, false, false), locks);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // A real 1.2 s wait and event times 1200 ms apart separate DOWN and UP; with only 5 px of
        // movement this becomes the fourth call, a long click.
        Thread.sleep(1200);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1200, MotionEvent.ACTION_UP, 105, 50, 0));
        assertEquals("long", calls.get(3));
    }

    @Test
    public void swipesToggleRowButtons() {
        View left = button(true), right = button(false);
        ListViewSwipeDetector.Listener click = () -> calls.add("click");
        row.setOnTouchListener(new ListViewSwipeDetector(list, left, right, click));
        // With the right button untagged, a 40 px left swipe leaves it hidden; the right swipe
        // then shows the tagged left button, and the next left swipe hides it again.
        touch(-40);
        assertEquals(View.GONE, right.getVisibility());
        touch(40);
        assertEquals(View.VISIBLE, left.getVisibility());
        touch(-40);
        assertEquals(View.GONE, left.getVisibility());
        // Once tagged, the right button is shown by an 11 px left swipe and hidden by an 11 px
        // right swipe, so 11 px already counts as a swipe here.
        right.setTag(R.id.maySwipe, 1);
        touch(-11);
        assertEquals(View.VISIBLE, right.getVisibility());
        touch(11);
        assertEquals(View.GONE, right.getVisibility());
        touch(5);
        // Only the 5 px move reached the listener, and the last lock call released the list.
        assertEquals(List.of("click"), calls);
        assertFalse(locks.get(locks.size() - 1));

        calls.clear();
        View button = button(false);
        row.setOnTouchListener(new ListViewSwipeDetector2(list, button, new ListViewSwipeDetector2.Listener() {
            public void onRightSwipe() { calls.add("right"); }
            public void onClick() { calls.add("click"); }
        }));
        // An 11 px right swipe shows the button and reports onRightSwipe; 11 px left hides it with
        // no listener call, a second left swipe adds nothing, and 3 px gives the click.
        touch(11);
        assertEquals(View.VISIBLE, button.getVisibility());
        touch(-11);
        assertEquals(View.GONE, button.getVisibility());
        touch(-11);
        touch(-3);
        assertEquals(List.of("right", "click"), calls);
    }
}
