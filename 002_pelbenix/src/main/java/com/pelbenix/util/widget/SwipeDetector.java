/*
 * The plainest detector, with no list to manage. A drag past 10 px calls onRightSwipe when the
 * finger moves right and onLeftSwipe when it moves left, once per press. A release within 10 px of
 * the start calls onClick.
 */
package com.pelbenix.util.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.pelbenix.util.logging.LLog;

public class SwipeDetector implements OnTouchListener {

	public interface Listener {
		public void onRightSwipe();
		public void onLeftSwipe();
		public void onClick();
	}
	
	private float downX, upX;
	private boolean mayAct = false;
	private static final int MIN_MOVE = 10;
	private final Listener listener; 
	
	public SwipeDetector(Listener listener) {
		this.listener = listener;
	}
	
	public boolean onTouch(View v, MotionEvent event){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			downX = event.getX();
			LLog.d("down X = " + downX);
			mayAct = true;
			return true;
		case MotionEvent.ACTION_CANCEL: 
			// Returns false and leaves mayAct as it is; the next down arms it again.
			return false;
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			float deltaX = Math.abs(upX - downX);
			// Judged on the net offset, so down 100, a move to 115 that swipes right, then up at
			// 104 gives 4 and also calls onClick.
			if (deltaX <= MIN_MOVE) {
				if (listener != null) listener.onClick();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			upX = event.getX();
			deltaX = upX - downX;
			LLog.d("up X = " + upX + ", delta = " + deltaX);

			if (mayAct) {
				if (deltaX > MIN_MOVE) {
					listener.onRightSwipe();
					mayAct = false;
				} else if (deltaX < -MIN_MOVE) {
					listener.onLeftSwipe();
					mayAct = false;
				} 
			}

			return true;
		default:
			return true;
		}
	}
}
