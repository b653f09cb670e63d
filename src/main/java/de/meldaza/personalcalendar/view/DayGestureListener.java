/*
 * Maps flings on the day view to paging and view switches in the main activity; only calendar
 * modes 4 and 6 react, and every path returns false.
 */
package de.meldaza.personalcalendar.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import de.meldaza.personalcalendar.PersonalCalendarMain;

final class DayGestureListener extends GestureDetector.SimpleOnGestureListener {

	private DayView dayView;

	DayGestureListener(DayView dayView) {
		this.dayView = dayView;
	}

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        return super.onDoubleTap(event);
    }
    
    @Override
    public final void onLongPress(MotionEvent event) {
		dayView.resetTapCount();
        
		super.onLongPress(event);
    }


    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, 
    		float velocityX,
    		float velocityY) {
		// Any fling ends a tap sequence.
		CalendarView.tapCount = 0;
		if(dayView.getCalendarMode() == 4 ||
				dayView.getCalendarMode() == 6) {
	    	try {
	    		float distX = Math.abs(e1.getX() - e2.getX());
	    		float distY = Math.abs(e1.getY() - e2.getY());
	    		float diffY = e1.getY() - e2.getY();
	    		float diffX = e1.getX() - e2.getX();
    		
				// Vertical when the fling moved at most 200 pixels sideways and no more sideways
				// than up or down; e.g. from y 500 to y 300 gives diffY 200, past the 120-pixel
				// threshold, and at a speed over 200 it pages back.
				if (distX <= 200.0F && distX <= distY) {
					
					// top or bottom
					if(!PersonalCalendarMain.isFastViewOpen() &&
							CalendarView.flingDirection.equals("vertical")) {
						if (diffY > 120.0F && 
								Math.abs(velocityY) > 200.0F) {
							((PersonalCalendarMain) dayView.context).previousPageAnimated();
						} else if (-diffY > 120.0F && 
								Math.abs(velocityY) > 200.0F) {
							((PersonalCalendarMain) dayView.context).nextPageAnimated();
						}
					}
					return false;
				} else if (distY < 200.0F && distY <= distX) {
				
					// left or right
					if(CalendarView.flingDirection.equals("horizontal")) {
						if (diffX > 120.0F && 
								Math.abs(velocityX) > 200.0F) {
							((PersonalCalendarMain) dayView.context).previousPage();
						} else if (-diffX > 120.0F && 
								Math.abs(velocityX) > 200.0F) {
							((PersonalCalendarMain) dayView.context).nextPage();
						}
					}
					else {
						// With vertical paging configured, a sideways fling switches views
						// instead: leftward to view 1, rightward to the preferred view mode.
						if (diffX > 120.0F && 
								Math.abs(velocityX) > 200.0F) {
							((PersonalCalendarMain) dayView.context).switchToView(1);
						} else if (-diffX > 120.0F && 
								Math.abs(velocityX) > 200.0F) {
							((PersonalCalendarMain) dayView.context).switchToView(CalendarView.preferredViewMode);
						}
					}
					return false;
				}
	    	} catch (Exception e) {
	    		// a failed fling is ignored
	    	}
		}
        return false;
    }

}
