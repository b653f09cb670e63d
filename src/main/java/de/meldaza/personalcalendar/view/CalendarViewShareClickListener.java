/*
 * Pastes PersonalCalendarMain.copiedEvent onto the selected day. The view's event source moves it
 * there, a short toast confirms it, views for the current calendar mode are invalidated and the
 * dialog closes.
 */
package de.meldaza.personalcalendar.view;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import unnamed.StringIds;

final class CalendarViewShareClickListener implements View.OnClickListener {

	private CalendarView calendarView;
	private Dialog dialog;

	CalendarViewShareClickListener(final CalendarView calendarView, final Dialog dialog) {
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
		this.calendarView.eventSource.moveEventToDay(PersonalCalendarMain.copiedEvent,
				CalendarView.getSelectedCalendar());
		Toast.makeText(this.calendarView.context, StringIds.eventPasted, Toast.LENGTH_SHORT).show();
		// Invalidating after the move lets the views redraw with the event on its new day.
		PersonalCalendarMain.invalidateView2(this.calendarView.getCalendarMode());
		dialog.dismiss();
	}

}
