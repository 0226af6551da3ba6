/*
 * Single-button version of the row swipe handling. A rightward drag beyond 10 px shows the button.
 * A leftward drag hides the button if it is showing, and otherwise calls onRightSwipe. Down, up,
 * cancel and the 30 px lock that stops the list from intercepting work as in the two-button
 * detector.
 */
package com.pelbenix.util.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ListView;

import com.pelbenix.util.logging.LLog;

public class ListViewSwipeDetector2 implements OnTouchListener {

	public interface Listener {
		public void onRightSwipe();
		public void onClick();
	}
	
	private final ListView listView;
	/**
	 * Not final: setButton changes which view later moves act on.
	 */
	private View button;
	private float downX, upX;
	private boolean mayAct = false;
	private static final int MIN_MOVE = 10;
	private static final int MIN_LOCK_DISTANCE = 30;
	private final Listener listener; 
	
	public ListViewSwipeDetector2(ListView listView, View button, Listener listener) {
		this.button = button;
		this.listView = listView;
		this.listener = listener;
	}
	private boolean motionInterceptDisallowed = false;


	public void setButton(View button) {
		this.button = button;
	}
	
	public boolean onTouch(View v, MotionEvent event){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			downX = event.getX();
			mayAct = true;
			return true;
		case MotionEvent.ACTION_CANCEL: 
			motionInterceptDisallowed = false;
			return false;
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			float deltaX = Math.abs(upX - downX);
			if (listView != null) {
				listView.requestDisallowInterceptTouchEvent(false);
				motionInterceptDisallowed = false;
			}
			// A release within 10 px of the start x counts as a click, even if a swipe already
			// fired during the press.
			if (deltaX <= MIN_MOVE) {
				if (listener != null) listener.onClick();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			upX = event.getX();
			deltaX = upX - downX;
			if (Math.abs(deltaX) > MIN_LOCK_DISTANCE) {
				if (listView != null && !motionInterceptDisallowed) {
					listView.requestDisallowInterceptTouchEvent(true);
					motionInterceptDisallowed = true;
				}
			}
			if (mayAct) {
				// The first move past 10 px in either direction acts, then the flag blocks further
				// actions until the next down.
				if (deltaX > MIN_MOVE) {
					LLog.d("Button left made visible");
		    		button.setVisibility(View.VISIBLE);
		    		mayAct = false;
				} else if (deltaX < -MIN_MOVE) {
					LLog.d("Right swipe");
					// On a row whose button is open, the first leftward swipe only closes it; a
					// second swipe is needed to reach the listener.
					if (button.getVisibility() == View.VISIBLE) {
						button.setVisibility(View.GONE);

					} else {
						// The listener has no null check here, so one must be supplied before a
						// leftward swipe can happen with the button hidden.
						listener.onRightSwipe();
					}
					mayAct = false;
				} 
			}
			return true;
		default:
			return true;
		}
	}
}
