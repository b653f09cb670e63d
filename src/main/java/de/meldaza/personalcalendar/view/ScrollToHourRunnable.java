package de.meldaza.personalcalendar.view;

import android.widget.ScrollView;

/**
 * ScrollToHourRunnable to scroll the day view to a fixed hour.
 */
final class ScrollToHourRunnable implements Runnable {
	private DayView dayView; private ScrollView scrollView;

	ScrollToHourRunnable(DayView dayView, ScrollView scrollView) {
		this.dayView = dayView; this.scrollView = scrollView;
	}// <init>

	public final void run() {
		scrollView.scrollTo(0, 15 * scrollView.getHeight() / (dayView.endHour - dayView.startHour));
	}
}
