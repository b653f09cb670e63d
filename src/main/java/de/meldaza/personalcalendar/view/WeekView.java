/*
 * Wraps the week layout: every constructor ends in the four-argument one, which inflates
 * week_layout into this view. In widget mode it walks each page of WeekViewSwitcher and finds that
 * page's DayView and WeekCaptionView by tag. It sets widgetMode on both and then calls
 * resetDayCalendar on them.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import unnamed.CalendarStore;
import unnamed.ResourceIds;
import unnamed.ViewIds;

public class WeekView extends LinearLayout 
{
	public WeekView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, false, null);
	}	
	
	public WeekView(Context context, AttributeSet attrs, boolean widget) 
	{
		// Passes widget as false, so only the four-argument constructor and the (context, widget,
		// events) constructor can turn widget mode on.
		this(context, attrs, false, null);
	}
	
	public WeekView(Context context, AttributeSet attrs, boolean widget, CalendarStore events) 
	{
		super(context, attrs);

		LayoutInflater inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
		{
			inflater.inflate(ResourceIds.week_layout, this);
		}
		
		if (widget)
		{
			// Assumes the inflated layout holds the flipper and that every page contains views
			// tagged "DayView" and "WeekCaptionView"; if one is missing, the code ends in a cast
			// or null-reference error.
			ViewFlipper flipper = (ViewFlipper)findViewById(ViewIds.WeekViewSwitcher);
			for (int ix=0; ix<flipper.getChildCount(); ix++)
			{
				DayView panel = (DayView)flipper.getChildAt(ix).findViewWithTag("DayView");
				panel.widgetMode = true;
				panel.resetDayCalendar();
				
				WeekCaptionView caption = (WeekCaptionView)flipper.getChildAt(ix).findViewWithTag("WeekCaptionView");
				caption.widgetMode = true;				
				caption.resetDayCalendar();
			}
		}
	}	

	public WeekView(Context context) 
	{
		this(context, null, false, null);
	}
	
	public WeekView(Context context, boolean widget, CalendarStore events) 
	{
		this(context, null, widget, events);
	}
}
