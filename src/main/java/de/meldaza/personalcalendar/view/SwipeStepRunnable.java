/*
 * Finishes a swipe by paging the main activity and stepping the shared day offset by one.
 */
package de.meldaza.personalcalendar.view;

import de.meldaza.personalcalendar.PersonalCalendarMain;

final class SwipeStepRunnable implements Runnable {
		    	
    private ScrollTimerTask swipeState;

    SwipeStepRunnable(ScrollTimerTask swipeStateRef) {
    	swipeState = swipeStateRef;
    }
    
    public final void run() {
		
		// Integer division: a 1080-pixel-wide view gives a threshold of 108, at or below which the
		// page moves forward and the offset is decremented.
		if(swipeState.scrollY <= swipeState.dayView.getWidth() / 10) {
			--DayView.dragDayOffsetMillis;
			((PersonalCalendarMain) swipeState.dayView.context).nextPage();
		}
		else {
			++DayView.dragDayOffsetMillis;
			((PersonalCalendarMain) swipeState.dayView.context).previousPage();
		}
	}
}
