/*
 * Acts on an event picked from a dialog. The dialog closes first. A selected event then opens the
 * event options and an unselected one opens the delete dialog, both with the calendar view's mode
 * and event source.
 */
package de.meldaza.personalcalendar.view;

import android.app.Dialog;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.EventPickListener;

import unnamed.CalendarEvent;

class CalendarViewEventPicker implements EventPickListener {

	private CalendarView calendarView;

	private Dialog dialog;

	CalendarViewEventPicker(final CalendarView calendarView, final Dialog dialog) {
		super();
		// initializing variables
		this.calendarView = calendarView;
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see de.meldaza.personalcalendar.utils.EventPickListener#onEventPicked(unnamed.CalendarEvent) */
	@Override
	public final void onEventPicked(final CalendarEvent event) {
		this.dialog.dismiss();
		if (event.getSelected()) {
			CalendarView.showEventOptions(this.calendarView.context, event, true,
					this.calendarView.getCalendarMode(), this.calendarView.eventSource);
		}
		else {
			// The view's context must be a PersonalCalendarMain, or this cast throws
			// ClassCastException.
			PersonalCalendarMain.showDeleteDialog((PersonalCalendarMain) this.calendarView.context, event,
					this.calendarView.getCalendarMode(), -1, this.calendarView.eventSource);
		}

	}

}
