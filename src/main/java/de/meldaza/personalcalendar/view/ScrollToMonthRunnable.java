/*
 * Scrolls a horizontal scroll view to the column of the given date's month, using the year column
 * view's column width and the screen density.
 */
package de.meldaza.personalcalendar.view;

import android.widget.HorizontalScrollView;

import java.util.Calendar;

final class ScrollToMonthRunnable implements Runnable {

	private HorizontalScrollView horizontalScrollView;
	private YearColumnView yearColumnView;
	private Calendar calendar;

	ScrollToMonthRunnable(final YearColumnView yearColumnView, final Calendar calendar,
			final HorizontalScrollView horizontalScrollView) {
		super();
		this.yearColumnView = yearColumnView;
		this.calendar = calendar;
		this.horizontalScrollView = horizontalScrollView;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		final int scrollMonth = calendar.get(Calendar.MONTH);
		// Calendar.MONTH counts from 0, so January scrolls to 0; March (2) with a column width of
		// 100 and a density of 2 gives 2 × 100 × 2 = 400 pixels.
		horizontalScrollView.scrollTo((int) ((scrollMonth * yearColumnView.columnWidthPx) * CalendarView.density), 0);
	}

}
