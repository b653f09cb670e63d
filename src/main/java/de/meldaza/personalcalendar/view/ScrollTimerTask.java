/*
 * Bridges a timer tick to the UI thread by handing a swipe step to the main activity.
 */
package de.meldaza.personalcalendar.view;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.util.TimerTask;

/**
 * ScrollTimerTask for scroll position.
 */
final class ScrollTimerTask extends TimerTask {
	/**
	 * Both fields are package-visible and final so the swipe step built from this task can read
	 * them.
	 */
	final DayView dayView; final float scrollY;
	ScrollTimerTask( DayView dayView, float scrollY) {
		super();
		this.dayView = dayView;this.scrollY = scrollY;
	}
	/**
	 * This runs on the timer's thread, so the step is posted with runOnUiThread; the context must
	 * be the main activity.
	 */
	public final void run() {
		((PersonalCalendarMain) dayView.context).runOnUiThread(new SwipeStepRunnable(this));
	}
}
