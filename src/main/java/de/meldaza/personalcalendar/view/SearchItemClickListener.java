/*
 * Opens a tapped search result: it looks up the live event matching the result and either shows it
 * in a dialog or hands it to the editor.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import de.meldaza.personalcalendar.SearchActivity;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.StringResources;

final class SearchItemClickListener implements AdapterView.OnItemClickListener {
	
	private SearchView2 searchView;

	SearchItemClickListener(SearchView2 searchView) {
		this.searchView = searchView;
	}

    public final void onItemClick(AdapterView parent, View v, int position, long id) {
    	
        CalendarEvent ce = (CalendarEvent) searchView.viewTypes.get(position);
       
        // Null entries are ignored; a negative eventId only shows a short toast.
        if (ce != null) {
            if (ce.eventId < 0) {
                Toast noInstanceFoundDialog = 
                		Toast.makeText(searchView.getContext(), StringResources.V, Toast.LENGTH_SHORT);
                noInstanceFoundDialog.show();
            } else {
                long begin = ce.getStartMillis();
                long end = ce.getEndMillis();
                CalendarStore eventSrc = searchView.calendarService;
				// The range covering the result's start and end is ensured in the calendar store
				// before findMatchingEvent searches it.
				CalendarView.ensureEventRange(begin, end, eventSrc);
				CalendarView.selectedEvent = searchView.calendarService.findMatchingEvent(ce);
		           
		        // No match leaves selectedEvent null and nothing opens; a selected event gets the
		        // dialog, any other event goes to the editor with -1.
		        if(CalendarView.selectedEvent != null) {
			        if(CalendarView.selectedEvent.getSelected()) {
						CalendarView.showEventDialog(searchView.context, CalendarView.selectedEvent);
			        }
			        else {
				        ((SearchActivity) searchView.context).launchEditor(CalendarView.selectedEvent, 
				        		-1);
			        }
		        }
            }
        }
    }
}
