/*
 * Turns flings on the week grid into navigation in PersonalCalendarMain, chosen by the fling's
 * main axis and by CalendarView.flingDirection. Vertical flings page back or forward on phone
 * layouts in vertical mode. Horizontal flings swipe in horizontal mode and switch views otherwise.
 */
package de.meldaza.personalcalendar.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import de.meldaza.personalcalendar.PersonalCalendarMain;

final class WeekGridFlingListener extends GestureDetector.SimpleOnGestureListener {

	private WeekGridView weekGridView;

	private WeekGridFlingListener(final WeekGridView weekGridView) {
		super();
		this.weekGridView = weekGridView;
	}

	WeekGridFlingListener(final WeekGridView weekGridView, final byte b) {
		this(weekGridView);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public final void onLongPress(final MotionEvent e) {
		weekGridView.resetTapCount();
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
		// A fling ends any tap sequence, so the shared tap count is cleared first.
		CalendarView.tapCount = 0;
		try {
			final float distanceX = Math.abs(e1.getX() - e2.getX());
			final float distanceY = e1.getY() - e2.getY();
			final float absDistanceY = Math.abs(e1.getY() - e2.getY());
			// e1 = previous point ; e2=current point
			final float diff = e1.getX() - e2.getX();
			// Vertical needs at most 200 px sideways travel, no more than the vertical travel;
			// horizontal needs under 200 px vertical travel, no more than the sideways travel.
			// Example: x 500 to 300 and y 400 to 380 gives 200 against 20, so only the horizontal
			// test passes.
			if ((distanceX <= 200f) && (distanceX <= absDistanceY)) {
				// mostly vertical fling
				if (!PersonalCalendarMain.isTabletLayout() && CalendarView.flingDirection.equals("vertical")) {
					// distanceY is positive when the finger moved up, so an upward fling over 120
					// px at more than 200 px/s goes to the previous page.
					if ((distanceY > 120f) && (Math.abs(velocityY) > 200f)) {
						((PersonalCalendarMain) weekGridView.context).previousPage();
					}
					else if ((-distanceY > 120f) && (Math.abs(velocityY) > 200f)) {
						((PersonalCalendarMain) weekGridView.context).nextPage();
					}
				}
			}
			else if ((absDistanceY < 200f) && (absDistanceY <= distanceX)) {
				// mostly horizontal fling
				if (CalendarView.flingDirection.equals("horizontal")) {
					// In the example above diff is 200, past 120, so a fast enough leftward fling
					// calls swipeLeft.
					if ((diff > 120f) && (Math.abs(velocityX) > 200f)) {
						((PersonalCalendarMain) weekGridView.context).swipeLeft();
					}
					else if ((-diff > 120f) && (Math.abs(velocityX) > 200f)) {
						((PersonalCalendarMain) weekGridView.context).swipeRight();
					}
				}
				else if ((diff > 120f) && (Math.abs(velocityX) > 200f)) {
					((PersonalCalendarMain) weekGridView.context).switchToView(6);
				}
				else if ((-diff > 120f) && (Math.abs(velocityX) > 200f)) {
					// On a rightward fling the selected day's start becomes the selected date, if
					// a day is selected, before switching to view 1.
					if (weekGridView.selectedIndex >= 0) {
						CalendarView.setSelectedDate(weekGridView.dayStarts[weekGridView.selectedIndex]);
					}
					((PersonalCalendarMain) weekGridView.context).switchToView(1);
				}
			}
		}
		catch (final Exception e) {
			new StringBuilder("onFling failed (").append(e.getMessage()).append(')');
		}
		// The fling is never reported as consumed, and any exception from the block is caught.
		return false;
	}

}
