/*
 * Decides what a finished tap sequence on the calendar does: if the view is not pressed, one tap
 * hides the calendar and two or more open the events dialog.
 */
package de.meldaza.personalcalendar.view;

final class CalendarViewClickRunnable implements Runnable {

	private CalendarView calendarView;

	CalendarViewClickRunnable(final CalendarView calendarView) {
		super();
		this.calendarView = calendarView;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		if (!this.calendarView.pressed) {
			if (CalendarView.tapCount == 1) {
				this.calendarView.onCalendarHidden();
			}
			else if (CalendarView.tapCount > 1) {
				this.calendarView.showEventsDialog();
			}
		}
		// The count is reset in every case, even while pressed, so the next sequence starts from
		// zero.
		CalendarView.tapCount = 0;
	}

}
