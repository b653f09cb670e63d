/*
 * Handles a click in the dialog's event list: highlights the row, finds the event whose TreeMap
 * key sits at the clicked position, opens it and closes the dialog.
 */
package de.meldaza.personalcalendar.view;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;

import java.util.TreeMap;

import unnamed.CalendarEvent;

final class CalendarViewEventItemClickListener implements AdapterView.OnItemClickListener {

	private CalendarView calendarView;
	private Dialog dialog;
	private TreeMap eventMap;

	CalendarViewEventItemClickListener(final CalendarView calendarView, final TreeMap eventMap, final Dialog dialog) {
		super();
		this.calendarView = calendarView;
		this.eventMap = eventMap;
		this.dialog = dialog;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long) */
	@Override
	public final void onItemClick(final AdapterView a, final View v, final int pos, final long lng) {
		calendarView.dialogShowing = false;
		// Alpha 128 of 255 draws the highlight about half transparent over the row.
		v.setBackgroundColor(Color.argb(128, 38, 174, 223));
		// Keys are taken in the TreeMap's ascending order, so the list rows must follow that
		// order; position 2 picks the third smallest key.
		final long mapLocation = (Long) eventMap.keySet().toArray()[pos];
		CalendarView.selectedEvent = (CalendarEvent) eventMap.get(Long.valueOf(mapLocation));
		CalendarView.openEvent(CalendarView.selectedEvent, this.calendarView.context, -1);
		this.dialog.dismiss();

	}

}
