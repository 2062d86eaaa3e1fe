package ca.norrivan.agendacore;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a drag into a swipe direction once it passes a threshold. Read getAction or swipeDetected
 * after the touch events.
 */
public class SwipeDetector implements View.OnTouchListener {

	public static enum Action {
		LR, // Left to Right
		RL, // Right to Left
		TB, // Top to bottom
		BT, // Bottom to Top
		None // when no action was detected
	}

	private static final String logTag = "SwipeDetector";
	private static final int MIN_DISTANCE = 300;
	/**
	 * Reset on every touch to 40% of the view width, for example 432 px on a 1080 px view.
	 * Vertical swipes always use the fixed 300.
	 */
	int min_swipe_dist = MIN_DISTANCE;
	private float downX, downY, upX, upY, oldDeltaX, oldDeltaY;
	private Action mSwipeDetected = Action.None;

	public boolean swipeDetected() {
		return mSwipeDetected != Action.None;
	}

	public Action getAction() {
		return mSwipeDetected;
	}

	/**
	 * Horizontal progress toward the threshold, capped at 1, for example 216 px of 432 gives 0.5.
	 */
	public float getSwipePercentageX() {
		float deltaX = Math.abs(downX - upX);
		return (deltaX > min_swipe_dist) ? 1.0f : deltaX / min_swipe_dist;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		min_swipe_dist = (int) (v.getWidth() * 0.4);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				mSwipeDetected = Action.None;
				return false; // allow other events like Click to be processed
			}
			case MotionEvent.ACTION_MOVE: {
				upX = event.getX();
				upY = event.getY();

				// A negative delta means the finger moved right or down from where it went down.
				float deltaX = downX - upX;
				float deltaY = downY - upY;

				// horizontal swipe detection
				if (Math.abs(deltaX) > min_swipe_dist) {
					// left or right
					if (deltaX < 0) {
						mSwipeDetected = Action.LR;
						return true;
					}
					if (deltaX > 0) {
						mSwipeDetected = Action.RL;
						return true;
					}
				} else

				// vertical swipe detection
				if (Math.abs(deltaY) > MIN_DISTANCE) {
					// top or down
					if (deltaY < 0) {
						mSwipeDetected = Action.TB;
						// Vertical swipes return false, so the event still reaches the view.
						return false;
					}
					if (deltaY > 0) {
						mSwipeDetected = Action.BT;
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
}
