/*
 * Maps long presses and flings on the month view to view switches and paging in the main activity.
 * Behaviour depends on the shared flingDirection setting and on calendar mode 6.
 */
package de.meldaza.personalcalendar.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

import de.meldaza.personalcalendar.PersonalCalendarMain;

final class MonthGestureListener extends GestureDetector.SimpleOnGestureListener {

	private MonthView monthView;

	MonthGestureListener(MonthView v) {
		this.monthView = v;
	}

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        return super.onDoubleTap(event);
    }
    
    @Override
    public final void onLongPress(MotionEvent event) {
		monthView.resetTapCount();

		// With vertical paging, a long press toggles between views 1 and 2 after measuring event
		// times for the selected calendar; with horizontal paging it opens the preferred view on
		// the pressed day.
		if(CalendarView.flingDirection.equals("vertical")) {
			monthView.measureEventTime(CalendarView.selectedCalendar);
			int moveTo = (monthView.getCalendarMode() == 1 ? 2 : 1);
			((PersonalCalendarMain) monthView.context).switchToView(moveTo);
		}
		else {
			// open the preferred view for the selected date
			if(!(monthView.cellDates[0] == 0 && monthView.cellDates[1] == 0)) {
				// Skipped when the first two cell dates are both 0, which leaves the selected date
				// and the view unchanged.
				CalendarView.setSelectedDate(monthView.cellDates[monthView.selectedIndex]);
		           
				((PersonalCalendarMain) monthView.context).switchToView(CalendarView.preferredViewMode);
			}
		}
        
		super.onLongPress(event);
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, 
    		float velocityX,
    		float velocityY) {
		// Any fling ends a tap sequence.
		CalendarView.tapCount = 0;
        
    	try {
    		float distX = Math.abs(e1.getX() - e2.getX());
    		float distY = Math.abs(e1.getY() - e2.getY());
    		float diffY = e1.getY() - e2.getY();
    		float diffX = e1.getX() - e2.getX();
    		// Same split as the day view: vertical when sideways movement is at most 200 pixels
    		// and no larger than vertical; a move needs more than 120 pixels and a speed above 200
    		// to page.
    		if (distX <= 200.0F && distX <= distY) {
				
				// Vertical flings do nothing in mode 6 or while the fast view is open; with
				// horizontal paging, any vertical fling, even a short one, switches to view 7.
				if(monthView.getCalendarMode() != 6 &&
						!PersonalCalendarMain.isFastViewOpen()) {
					// top or bottom
					if(CalendarView.flingDirection.equals("vertical")) {
						if (diffY > 120.0F && 
								Math.abs(velocityY) > 200.0F) {
							((PersonalCalendarMain) monthView.context).previousPageAnimated();
						} else if (-diffY > 120.0F && 
								Math.abs(velocityY) > 200.0F) {
							((PersonalCalendarMain) monthView.context).nextPageAnimated();
						}
					}
					else {
						((PersonalCalendarMain) monthView.context).switchToView(7);
					}
				}
			} else if (distY < 200.0F && distY <= distX) {
				
				// In mode 6, sideways flings page by 7; e.g. a leftward fling of 150 pixels at
				// speed 300 calls previousPageBy(7).
				if(monthView.getCalendarMode() == 6) {
					if (diffX > 120.0F && 
							Math.abs(velocityX) > 200.0F) {
						((PersonalCalendarMain) monthView.context).previousPageBy(7);
					} else if (-diffX > 120.0F && 
							Math.abs(velocityX) > 200.0F) {
						((PersonalCalendarMain) monthView.context).nextPageBy(7);
					}
				}
				else {
					if(CalendarView.flingDirection.equals("horizontal")) {
						if (diffX > 120.0F && 
								Math.abs(velocityX) > 200.0F) {
							((PersonalCalendarMain) monthView.context).previousPage();
						} else if (-diffX > 120.0F && 
								Math.abs(velocityX) > 200.0F) {
							((PersonalCalendarMain) monthView.context).nextPage();
						}
					}
					else {
						// With vertical paging, a leftward fling opens the preferred view and a
						// rightward one view 6, both on the selected cell's date.
						if (diffX > 120.0F && 
								Math.abs(velocityX) > 200.0F) {
							CalendarView.setSelectedDate(monthView.cellDates[monthView.selectedIndex]);
							((PersonalCalendarMain) monthView.context).switchToView(CalendarView.preferredViewMode);
						} else if (-diffX > 120.0F && 
								Math.abs(velocityX) > 200.0F) {
							CalendarView.setSelectedDate(monthView.cellDates[monthView.selectedIndex]);
							((PersonalCalendarMain) monthView.context).switchToView(6);
						}
					}
				}
			}
    	} catch (Exception e) {
    		// a failed fling is ignored
    	}
        return false;
    }

}
