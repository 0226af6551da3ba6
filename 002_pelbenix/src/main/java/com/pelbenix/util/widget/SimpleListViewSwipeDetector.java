/*
 * Reports gestures only through callbacks and changes no views. It uses a 20 px move threshold and
 * the same 30 px lock that stops the list from intercepting. The time from down to up tells a long
 * click from a click. A swipe fires at most once per press. Click and long click are decided only
 * at release.
 */
package com.pelbenix.util.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ListView;

import com.pelbenix.util.logging.LLog;

public class SimpleListViewSwipeDetector implements OnTouchListener {

	public interface Listener {
		public void onRightSwipe();
		public void onLeftSwipe();
		public void onClick();
		public void onLongClick();
	}
	
	private final ListView listView;
	private float downX, upX;
	private boolean mayAct = false;
	private static final int MIN_MOVE = 20;
	private static final int MIN_LOCK_DISTANCE = 30;
	private final Listener listener; 
	/**
	 * Wall-clock time of the last down, compared with the time at release.
	 */
	private long startTime = 0;
	
	public SimpleListViewSwipeDetector(ListView listView, Listener listener) {
		this.listView = listView;
		this.listener = listener;
	}
	private boolean motionInterceptDisallowed = false;

	public boolean onTouch(View v, MotionEvent event){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			downX = event.getX();
			mayAct = true;
			startTime = System.currentTimeMillis();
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
			// Down at 100, up at 118, held 1.5 s: the offset 18 is at most 20, so onLongClick
			// fires; held 0.4 s, onClick fires.
			if (deltaX <= MIN_MOVE) {
				if (listener != null)  {
					// a press held longer than 1.1 s counts as a long click
					if (System.currentTimeMillis() - startTime > 1100) listener.onLongClick();
					else listener.onClick();
				}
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
				// A positive offset (finger moved right) calls onLeftSwipe, and a negative one
				// calls onRightSwipe.
				if (deltaX > MIN_MOVE) {
					LLog.d("Left swipe");
		    		// There is no null check on these swipe calls, unlike the click path.
		    		listener.onLeftSwipe();
					mayAct = false;
				} else if (deltaX < -MIN_MOVE) {
					LLog.d("Right swipe");
					listener.onRightSwipe();
					mayAct = false;
				} 
			}

			return true;
		default:
			return true;
		}
	}
}
