/*
 * Horizontal scroll view that turns strong horizontal pulls at either end of its range into
 * selection changes on a child CalendarView found by tag. It leaves touch events unhandled itself.
 */
package de.meldaza.personalcalendar.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import de.meldaza.personalcalendar.view.CalendarView;

public class PCalHorizontalScrollView extends HorizontalScrollView {
	
	private CalendarView calendarView = (CalendarView)findViewWithTag("CalendarView");

	

    public PCalHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PCalHorizontalScrollView(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }
        
    public PCalHorizontalScrollView(Context context) {
       this(context, null);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
    protected boolean overScrollBy(int deltaX, int deltaY,
            int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
    	// The view is looked up again on every call, so a CalendarView attached after construction
    	// is found; if no child carries the tag, nothing is triggered.
    	calendarView = (CalendarView)findViewWithTag("CalendarView");
    	// At the left edge the view must be within 3 density units of the start and moving left by
    	// more than 6. With density 2 that means scrollX < 6 and deltaX < -12, which calls
    	// onSelectionChanged(true).
    	if (calendarView != null && scrollX < CalendarView.density * 3 && deltaX < -6 * CalendarView.density) { 
    		calendarView.onSelectionChanged(true);
    	} else if (calendarView != null && scrollX > scrollRangeX - CalendarView.density * 3 && deltaX > 6 * CalendarView.density) {
    		calendarView.onSelectionChanged(false);
    	}
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    		   super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){	
    	// Returning false skips HorizontalScrollView's own drag handling and leaves the event
    	// unconsumed for the parents.
    	return false;
    }
    
 
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) 
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    
}
