/*
 * Long-press handler that resets a CalendarView's tap count and returns false, leaving the long
 * click unconsumed.
 */
package de.meldaza.personalcalendar;

import android.view.View;

import de.meldaza.personalcalendar.view.CalendarView;

final class LongClickListener implements View.OnLongClickListener{
	
	LongClickListener(PersonalCalendarMain activity){		
	}
	
	@Override
	public final boolean onLongClick(View view) {
		if(view instanceof CalendarView){
			((CalendarView)view).resetTapCount();
		}
		return false;
	}	
}
