/*
 * Feeds gestures on the year column view back to it. A long press clears the view's tap count and
 * a fling clears CalendarView's shared count. Neither double taps nor flings are consumed.
 */
package de.meldaza.personalcalendar.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class YearColumnGestureListener extends GestureDetector.SimpleOnGestureListener {

	private YearColumnView yearColumnView;

	private YearColumnGestureListener(final YearColumnView yearColumnView) {
		super();
		this.yearColumnView = yearColumnView;
	}

	YearColumnGestureListener(final YearColumnView yearColumnView, final byte b) {
		this(yearColumnView);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public final void onLongPress(final MotionEvent e) {
		// The view's own reset is used here, while onFling writes the static count directly.
		yearColumnView.resetTapCount();
		super.onLongPress(e);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(android.view.MotionEvent)
	 */
	@Override
	public final boolean onDoubleTap(final MotionEvent e) {
		return super.onDoubleTap(e);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float,
	 * float) */
	@Override
	public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
			final float velocityY) {
		CalendarView.tapCount = 0;
		// Returning false reports the fling as not handled.
		return false;
	}

}
