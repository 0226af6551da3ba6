/*
 * Turns horizontal drags on a list row into showing or hiding one of two side buttons, and short
 * taps into a click callback. A down event records the start x and arms a one-shot flag. Each move
 * measures the offset from that start: past 30 px the list is asked to stop intercepting, so its
 * scrolling does not take over the drag, and the first move beyond 10 px acts once per press. Up
 * lets the list intercept again and reports a click when the total offset is at most 10 px.
 */
package com.pelbenix.util.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ListView;

import com.pelbenix.sensez.R;
import com.pelbenix.util.logging.LLog;

public class ListViewSwipeDetector implements OnTouchListener {

	public interface Listener {
		public void onClick();
	}
	
	private final ListView listView;
	private final View buttonLeft, buttonRight;
	private float downX, upX;
	/**
	 * Set on every down and cleared after the first qualifying move, so one drag changes at most
	 * one button.
	 */
	private boolean mayAct = false;
	private static final int MIN_MOVE = 10;
	private static final int MIN_LOCK_DISTANCE = 30;
	private final Listener listener; 
	
	public ListViewSwipeDetector(ListView listView, View buttonLeft, View buttonRight, Listener listener) {
		this.buttonLeft = buttonLeft;
		this.buttonRight = buttonRight;
		this.listView = listView;
		this.listener = listener;
	}
	/**
	 * Records whether requestDisallowInterceptTouchEvent(true) was already sent, so it is sent
	 * only once per drag.
	 */
	private boolean motionInterceptDisallowed = false;

	public boolean onTouch(View v, MotionEvent event){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			downX = event.getX();
			mayAct = true;
			return true;
		case MotionEvent.ACTION_CANCEL: 
			// Cancel only resets the flag; the list is not told here that it may intercept again.
			motionInterceptDisallowed = false;
			return false;
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			float deltaX = Math.abs(upX - downX);
			if (listView != null) {
				listView.requestDisallowInterceptTouchEvent(false);
				motionInterceptDisallowed = false;
			}
			// Down at 100 and up at 108 gives 8, so the click fires; up at 115 counts as a swipe
			// and gives no click.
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
				// Rightward drag: an open right button is hidden first; otherwise the left button
				// opens only when its R.id.maySwipe tag is the Integer 1.
				if (deltaX > MIN_MOVE) {
					if (buttonRight.getVisibility() == View.GONE) {
						if (buttonLeft.getTag(R.id.maySwipe) instanceof Integer && (Integer) buttonLeft.getTag(R.id.maySwipe) == 1) {
							LLog.d("Button left made visible");
				    		buttonLeft.setVisibility(View.VISIBLE);
						}
						
					} else {
						buttonRight.setVisibility(View.GONE);
					}
					mayAct = false;
				} else if (deltaX < -MIN_MOVE) {
					if (buttonLeft.getVisibility() == View.GONE) {
						if (buttonRight.getTag(R.id.maySwipe) instanceof Integer && (Integer) buttonRight.getTag(R.id.maySwipe) == 1) {
							LLog.d("Button right made visible");
				    		buttonRight.setVisibility(View.VISIBLE);
						}

					} else {
						buttonLeft.setVisibility(View.GONE);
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
