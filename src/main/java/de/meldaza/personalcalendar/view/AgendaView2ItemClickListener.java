/*
 * Opens the agenda event at a clicked list row: the position indexes the view's viewTypes list,
 * and that entry becomes the shared selected event and is opened in the view's context.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;
import android.widget.AdapterView;

import unnamed.CalendarEvent;

final class AgendaView2ItemClickListener implements AdapterView.OnItemClickListener {

	private AgendaView2 agendaView2;

	AgendaView2ItemClickListener(final AgendaView2 agendaView2) {
		super();
		this.agendaView2 = agendaView2;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long) */
	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The entry is cast to CalendarEvent and stored in a static field shared with
		// CalendarView; a null entry opens nothing.
		CalendarView.selectedEvent = (CalendarEvent) agendaView2.viewTypes.get(position);
		if (CalendarView.selectedEvent != null) {
			CalendarView.openEvent(CalendarView.selectedEvent, agendaView2.context, -1);
		}
	}

}
