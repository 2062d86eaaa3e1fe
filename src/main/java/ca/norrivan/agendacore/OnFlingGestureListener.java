/*
 * Turns raw touches on a view into tap, long-press and four-direction swipe callbacks by feeding
 * every event to a GestureDetector; subclasses supply the six handlers.
 */
package ca.norrivan.agendacore;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnFlingGestureListener implements View.OnTouchListener {

	private final GestureDetector gdt;

	public OnFlingGestureListener() {
		gdt = new GestureDetector(new GestureListener());
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent motionEvent) {
		return gdt.onTouchEvent(motionEvent);
	}

	public abstract boolean handleTap(MotionEvent e);
	public abstract void handleLongPress(MotionEvent e);
	public abstract void onRightToLeft();
	public abstract void onLeftToRight();
	public abstract void onBottomToTop();
	public abstract void onTopToBottom();

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 60;
		private static final int SWIPE_THRESHOLD_VELOCITY = 10;

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event is what lets the detector go on to report flings, taps and
			// long presses for the same gesture.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			// Horizontal swipes are tested before vertical ones; each needs more than 60 px travel
			// and more than 10 px/s speed on that axis. Moving from x 300 to x 200 at 500 px/s
			// calls onRightToLeft.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				onRightToLeft();
				result = true;
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				onLeftToRight();
				result = true;
			} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				onBottomToTop();
				result = true;
			} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				onTopToBottom();
				result = true;
			}
			return result;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			handleLongPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The tap counts as handled only when handleTap returns true.
			return handleTap(e);
		}
	}
}
