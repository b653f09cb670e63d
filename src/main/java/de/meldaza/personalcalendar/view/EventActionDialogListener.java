/*
 * Opens the event editor for one event, with 3 as the editor argument, whichever dialog button was
 * pressed. The dialog is dismissed first. The main activity uses openEventEditor with the shared
 * selected calendar and the search activity uses launchEditor; any other context only dismisses.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.DialogInterface;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.SearchActivity;

import unnamed.CalendarEvent;

final class EventActionDialogListener implements DialogInterface.OnClickListener {

	private Context context;
	private CalendarEvent event;

	EventActionDialogListener(final Context context, final CalendarEvent event) {
		super();
		// initializing variables
		this.context = context;
		this.event = event;
	}

	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		if (this.context instanceof PersonalCalendarMain) {
			((PersonalCalendarMain) this.context).openEventEditor(this.event,
					CalendarView.selectedCalendar, 3);
		}
		if (this.context instanceof SearchActivity) {
			((SearchActivity) this.context).launchEditor(this.event, 3);
		}
	}

}
