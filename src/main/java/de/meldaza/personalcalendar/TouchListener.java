/*
 * Touch listener that passes each event to a CalendarView's own handler and gesture detector, or,
 * for a ListView, to the gesture detector of the DateView tagged in its parent. It always returns
 * false, so the view still handles the touch itself.
 */
package de.meldaza.personalcalendar;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.DateView;

final class TouchListener implements View.OnTouchListener{
	
	TouchListener(PersonalCalendarMain activity){		
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if(v instanceof CalendarView){
			((CalendarView)v).onTouch(event);
			if(((CalendarView)v).gestureDetector != null){
				((CalendarView)v).gestureDetector.onTouchEvent(event);
			}
		}
		else if(v instanceof ListView){
			// The list's parent must be a RelativeLayout holding a view tagged "DateView", or this
			// cast or lookup fails.
			DateView dateView = (DateView)((RelativeLayout)v.getParent()).findViewWithTag("DateView");
			if(dateView.gestureDetector != null){
				dateView.gestureDetector.onTouchEvent(event);
			}
		}
		
		return false;
	}
	
}
