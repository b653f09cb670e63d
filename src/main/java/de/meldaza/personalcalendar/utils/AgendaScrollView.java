/*
 * A ScrollView that reports drags past its top or bottom edge to the CalendarView found among its
 * descendants by the tag "CalendarView", passing true for the top and false for the bottom, while
 * keeping the normal overscroll handling.
 */
package de.meldaza.personalcalendar.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import de.meldaza.personalcalendar.view.CalendarView;

public class AgendaScrollView extends ScrollView {
	private CalendarView calendarView;
	
	public AgendaScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		calendarView = (CalendarView)findViewWithTag("CalendarView");
	}
	public AgendaScrollView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public AgendaScrollView(Context context){
		this(context, null, 0);
	}
	  
	
	/*
	 * Notify the calendar view when overscrolling past the top or the bottom
	 */
	@TargetApi(9)
	@Override 
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent){
		// Looked up on each call because the constructor runs before inflated children are
		// attached, so the lookup there can find nothing.
		calendarView = (CalendarView)findViewWithTag("CalendarView");
		
		// The threshold scales with CalendarView.density: with a factor of 2, a pull at
		// scrollY 0 must have deltaY below -20 to count.
		if (calendarView != null && scrollY == 0 && (deltaY < (-10.0F * CalendarView.density))){
			calendarView.onFilterChanged(true);
		}
		else if (calendarView != null && scrollY == scrollRangeY && (deltaY > (10.0F * CalendarView.density))){
			calendarView.onFilterChanged(false);
		}
		
		// The superclass call is always made, so the view still scrolls and clamps normally.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@TargetApi(9)
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {		
		 super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}
}
