/*
 * Scrolls a horizontal scroll view to the last month column of the year column view and forces
 * that view to redraw.
 */
package de.meldaza.personalcalendar.view;

import android.widget.HorizontalScrollView;

final class ScrollToPeriodRunnable implements Runnable {

	private HorizontalScrollView horizontalScrollView;
	private YearColumnView yearColumnView;

	ScrollToPeriodRunnable(final YearColumnView yearColumnView, final HorizontalScrollView horizontalScrollView) {
		super();
		this.yearColumnView = yearColumnView;
		this.horizontalScrollView = horizontalScrollView;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		// With 12 months, a column width of 100 and a density of 1.5, the offset is 11 × 100 × 1.5
		// = 1650 pixels.
		horizontalScrollView.scrollTo((int) (((yearColumnView.monthCount - 1) * yearColumnView.columnWidthPx) * CalendarView.density),
				0);
		// The flag is set before invalidating so it is already true when the next draw runs.
		yearColumnView.needsRedraw = true;
		yearColumnView.invalidate();
	}

}
