/*
 * Scrolls a vertical scroll view so the row of the given date's day sits at the top, using the
 * year column view's row height.
 */
package de.meldaza.personalcalendar.view;

import android.widget.ScrollView;

import java.util.Calendar;

final class ScrollToDayRunnable implements Runnable {

	private Calendar calendar;
	private ScrollView scrollView;
	private YearColumnView yearColumnView;

	ScrollToDayRunnable(final YearColumnView yearColumnView, final Calendar calendar, final ScrollView scrollView) {
		super();
		this.yearColumnView = yearColumnView;
		this.calendar = calendar;
		this.scrollView = scrollView;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		final int currentDay = calendar.get(Calendar.DATE);
		// Day 1 maps to offset 0, so day 15 with a row height of 40 gives 14 × 40 = 560 pixels.
		scrollView.scrollTo(0, (int) ((currentDay - 1) * yearColumnView.rowHeight));
	}

}
