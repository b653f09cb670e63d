/*
 * Opens the calendar event behind a clicked list row, first storing it as the shared selected
 * event.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import unnamed.CalendarEvent;

/**
 * The item OnItemClickListener that opens the clicked event.
 */
final class DateViewItemClickListener implements AdapterView.OnItemClickListener {
	/** reference to DateView */ private DateView dateView; private ArrayList items;

	/**
	 * The items list must be in the same order as the adapter's rows, because the row position
	 * indexes into it directly.
	 */
	DateViewItemClickListener(DateView dateView, ArrayList items) {
		this.dateView = dateView; this.items = items;
	}

	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		// Any element that is not a CalendarEvent fails with a ClassCastException at this cast.
		CalendarView.selectedEvent = (CalendarEvent) items.get(position);
		// The -1 argument is passed on to openEvent together with the date view's context.
		CalendarView.openEvent(CalendarView.selectedEvent, dateView.context, -1);
	}
}
