/*
 * Opens the event behind a tapped row of the fast view's list.
 */
package de.meldaza.personalcalendar.view;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import java.util.TreeMap;

import unnamed.CalendarEvent;

final class FastItemClickListener implements AdapterView.OnItemClickListener {
	
	private FastView fastView;
	private TreeMap eventMap;
	private Activity activity;

	FastItemClickListener(FastView fastView, TreeMap eventMap, Activity activity) {
		this.fastView = fastView;
		this.eventMap = eventMap;
		this.activity = activity;
	}

    public final void onItemClick(AdapterView parent, View v, int position, long id) {
    	// Rows are matched to keys by position in the TreeMap's ascending key order, so the list
    	// must show events in that same order; position 0 is the smallest key.
    	long key = (Long) eventMap.keySet().toArray()[position];
        CalendarEvent ce = (CalendarEvent) eventMap.get(key);
        CalendarView.selectedEvent = ce;
        CalendarView.openEvent(CalendarView.selectedEvent, activity, -1);
		// Set after the event is opened, in the same way as the fast view's click listener.
		fastView.autoExpanded = true;
    }
}
