package de.meldaza.personalcalendar.view;

import android.widget.ScrollView;

/**
 * ScrollToTimeRunnable to scroll the day view to the given hour.
 */
final class ScrollToTimeRunnable implements Runnable {
	private DayView dayView; private ScrollView scrollView; private int hour;
	ScrollToTimeRunnable(DayView dayView, ScrollView scrollView, int hour) {
		this.dayView = dayView; this.scrollView = scrollView; this.hour = hour;
	} // <init>
	public final void run() {
		scrollView.scrollTo( 0, hour * scrollView.getHeight() / (dayView.endHour - dayView.startHour) );
	}
}
