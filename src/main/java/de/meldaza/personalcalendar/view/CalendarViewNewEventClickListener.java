/*
 * Starts a new event on the selected day from a dialog button, moving the shared selected calendar
 * to noon and opening the event editor with no existing event.
 */
package de.meldaza.personalcalendar.view;

import android.app.Dialog;
import android.view.View;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.util.Calendar;

final class CalendarViewNewEventClickListener implements View.OnClickListener {

	private CalendarView calendarView;
	private Dialog dialog;

	CalendarViewNewEventClickListener(final CalendarView calendarView, final Dialog dialog) {
		super();
		this.calendarView = calendarView;
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(final View v) {
		calendarView.dialogShowing = false;
		// On a lenient Calendar, AM plus HOUR 12 resolves to hour of day 0 + 12, which is noon;
		// minutes and seconds keep their values, and the static calendar is changed in place.
		CalendarView.selectedCalendar.set(Calendar.AM_PM, Calendar.AM);
		CalendarView.selectedCalendar.set(Calendar.HOUR, 12);
		((PersonalCalendarMain) this.calendarView.context).openEventEditor(null, CalendarView.selectedCalendar, -1);
		dialog.dismiss();

	}

}
