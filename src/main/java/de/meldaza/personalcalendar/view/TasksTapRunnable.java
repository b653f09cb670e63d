/*
 * Runs 300 ms after the first tap on a task row and uses childCounter to tell a single tap from
 * several.
 */
package de.meldaza.personalcalendar.view;

import android.widget.Toast;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import unnamed.CalendarEvent;
import unnamed.GoogleTaskStore;

final class TasksTapRunnable implements Runnable {

    public final void run() {
        if(TasksLayout.dragCounter == 1) {
        	CalendarEvent ce = null;
    		// Source type 1 looks the task up in GoogleTaskStore by taskId and type 3 in the event
    		// store; other types leave ce null, so nothing opens.
    		switch(TasksLayout.lastLayout.sourceType) {
		    	case 1 : 
		    		ce = (CalendarEvent) GoogleTaskStore.
		    			tasksBySyncId.get(TasksLayout.lastLayout.taskId);
		    		break;
		    	case 3 : 
		    		ce = (CalendarEvent) 
				    	PersonalCalendarMain.eventStore.
				    	eventsByKey.get(TasksLayout.lastLayout.taskId);
				    break;
    		}
    		
    		CalendarView.selectedEvent = ce;
	        if(ce != null) {
		    	CalendarView.openEvent(ce, TasksLayout.lastLayout.context, -1);
	        }
        }
        else {
        	Toast.makeText(TasksLayout.lastLayout.getContext(), "Double tap", 
        			Toast.LENGTH_SHORT).show();
        }
        // Resetting both fields makes the next tap start a new sequence.
        TasksLayout.dragCounter = 0;
        TasksLayout.lastLayout = null;
    }
}
