/*
 * Clears the calendar view's dialogShowing flag whenever the attached dialog is dismissed, by any
 * route, so the view can tell that no dialog is open any more.
 */
package de.meldaza.personalcalendar.view;

import android.content.DialogInterface;

final class CalendarViewDismissListener implements DialogInterface.OnDismissListener {
	private CalendarView calendarView;

	CalendarViewDismissListener(final CalendarView calendarView) {
		super();
		this.calendarView = calendarView;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public final void onDismiss(final DialogInterface dialog) {
		calendarView.dialogShowing = false;
	}

}
