/*
 * Binds calendar events to list rows using three lists read in parallel by position: events, row
 * types and per-day data maps. getView reuses rows through a DayViewHolder kept as the view tag
 * and scales every text from one base size. Depending on the row type, it fills the date block
 * either from the event or from the day map, then fills title, time and location, description,
 * colors and icon from the event. Text color preferences are read once in the constructor, while
 * setData and setTextSize replace the lists or the size later.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

public final class EventListAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Read at the same index as rowTypes and dayData. An entry may be null for rows that carry
     * only day data.
     */
    private ArrayList events;
    /**
     * May be null, in which case every row is handled like type 0 and its date block comes from
     * the event.
     */
    private ArrayList rowTypes;
    /**
     * Entries are HashMap<String,String> with the keys weekday, day, month, year and dayColor,
     * where dayColor is a decimal color int.
     */
    private ArrayList dayData;
    
    /**
     * Passed to the event's text and contrast color lookups for the title.
     */
    private CalendarStore colors;

    private boolean automaticTextBlack = false;
    private boolean allTextBlack = false;
	/**
	 * Chooses the two-line layout, but only when a row is first inflated.
	 */
	private boolean twoLine = false;
	
	/**
	 * Base size in sp. The other text sizes in getView are derived from it.
	 */
	private float textSize = 11;
	
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateFormat;
	
	/**
	 * Preferences are read only here, so a later change to them needs a new adapter.
	 */
	public EventListAdapter(final Context context, CalendarStore colors, final ArrayList events, final ArrayList rowTypes, final ArrayList dayData, boolean twoLine) 
	{ 
		super();
		new SimpleDateFormat("MM'/'yyyy");
		this.timeFormat = new SimpleDateFormat("HH:mm");
		this.dateFormat = new SimpleDateFormat("dd.MM.yy");
		this.context = context;
		this.events = events;
		this.rowTypes = rowTypes;
		this.dayData = dayData;
		this.twoLine = twoLine;
		
		this.colors = colors;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.automaticTextBlack =prefs.getBoolean("pref_automaticTextBlack", false);
		this.allTextBlack = prefs.getBoolean("pref_allTextBlack", false);
		Integer.valueOf(prefs.getString("default_timeFormat", "0"));
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must do so after swapping the lists.
	 */
	public final void setData(final ArrayList events, final ArrayList rowTypes, final ArrayList dayData)
	{
	    this.events = events;
	    this.rowTypes = rowTypes;
	    this.dayData = dayData;
	}
	
	@Override
	public final int getCount() 
	{
	    // The row count comes from events alone, so rowTypes, when not null, and dayData must be
	    // at least this long.
	    return this.events.size();
	}
	
	@Override
	public final Object getItem(int pos) 
	{
	    return this.events.get(pos);
	}
	
	@Override
	public final long getItemId(int pos) 
	{
	    // Every row reports id 0.
	    return 0;
	}
	
	public final void setTextSize(final float newSize)
	{
	    this.textSize = newSize;
	    // Triggers a rebind so that rows already on screen pick up the new size.
	    this.notifyDataSetChanged();
	}
	
	@Override
	public final View getView(int position, View convertView, final ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Created on each call because their time zone is set per event below.
		SimpleDateFormat formatterWeek = new SimpleDateFormat("EE");
		SimpleDateFormat formatterMonth = new SimpleDateFormat("MMM");
		
		DayViewHolder holder;
		
		if(convertView == null)
		{
    		// The layout is chosen only here, so a recycled view keeps whichever layout it was
    		// inflated with.
    		convertView = (View)inflater.inflate((this.twoLine  ? ResourceIds.eventListItemTwoLine : ResourceIds.eventListItem), null);

    		holder = new DayViewHolder();
    		holder.weekdayText = (TextView) convertView.findViewById(ViewIds.weekday);
    		holder.dayText = (TextView) convertView.findViewById(ViewIds.day);
    		
    		holder.monthText = (TextView) convertView.findViewById(ViewIds.month);
    		
    		holder.yearText = (TextView) convertView.findViewById(ViewIds.year);
    		
    		holder.titleText = (TextView) convertView.findViewById(ViewIds.title);
    		holder.detailText = (TextView) convertView.findViewById(ViewIds.time);
    		holder.descriptionText = (TextView) convertView.findViewById(ViewIds.description);
    		holder.dayBackground = convertView.findViewById(ViewIds.dayBackground);
    		holder.iconView = (ImageView) convertView.findViewById(ViewIds.eventIcon);
    		holder.calendarColorView = convertView.findViewById(ViewIds.calendarColor);
    		holder.dayColorView = convertView.findViewById(ViewIds.dayColor);
    		convertView.setTag(holder);
		}
		else
		{
			holder = (DayViewHolder)convertView.getTag();
		}
		
		// With a base size of 11: title 14.67, detail and description 11, day number 18.33, and
		// weekday, month and year 9.17.
		holder.titleText.setTextSize(textSize + (textSize / 3));
		holder.detailText.setTextSize(textSize);
		holder.descriptionText.setTextSize(textSize);
		
		holder.dayText.setTextSize(textSize + (textSize * 2/3));
		
		holder.weekdayText.setTextSize(textSize - (textSize / 6));
		holder.monthText.setTextSize(textSize - (textSize / 6));
		holder.yearText.setTextSize(textSize - (textSize / 6));
		
		CalendarEvent event = (CalendarEvent) events.get(position);
		
		// For a row with an event, the color comes from the start day's weekday in the current
		// profile. For a row without one, it is parsed from the day map, which throws if the
		// string is not an integer.
		int dayColor = 0;
		if(event != null)
		{
		    switch(event.getStartCalendar().get(Calendar.DAY_OF_WEEK))
	      	{
		    	case Calendar.SUNDAY:
		    		dayColor = ColorProfile.currentProfile.getSundayColor();
	      			break;

		    	case Calendar.SATURDAY:
		    		dayColor = ColorProfile.currentProfile.getSaturdayColor();
	      			break;

		    	default:
		    		dayColor = ColorProfile.currentProfile.weekday1Color;
	      			break;
		    }
		}
		else
		{
		    dayColor = Integer.valueOf((String) ((HashMap)this.dayData.get(position)).get("dayColor"));
		}
		  
		// Type 0, or no row types at all: the date block is built from the event itself.
		if(rowTypes == null || ((Integer)rowTypes.get(position)) == 0)
		{
		    if(event == null)
		    {
		        // A row without an event returns here, after only its text sizes have been set.
		        return(convertView);
		    }

		    // All-day events are formatted in UTC, and timed events in the event's own zone, so
		    // the weekday and month names match the stored start.
		    if(event.allDay)
		    {
		        formatterWeek.setTimeZone(TimeZone.getTimeZone("UTC"));
		        formatterMonth.setTimeZone(TimeZone.getTimeZone("UTC"));
		    }
		    else
		    {
		        formatterWeek.setTimeZone(event.getTimeZone2());
		        formatterMonth.setTimeZone(event.getTimeZone2());
		    }
		    // The weekday and month names go through the formatters, while day and year are read
		    // directly from the start calendar's fields.
		    holder.weekdayText.setText(formatterWeek.format(event.getStartCalendar().getTime()));
		    holder.dayText.setText(String.valueOf(event.getStartCalendar().get(Calendar.DAY_OF_MONTH)));
		    holder.monthText.setText(formatterMonth.format(event.getStartCalendar().getTime()));
		    holder.yearText.setText(String.valueOf(event.getStartCalendar().get(Calendar.YEAR)));
		    
		    holder.weekdayText.setTextColor(ColorProfile.contrastTextColor(dayColor));
		    holder.dayText.setTextColor(ColorProfile.contrastTextColor(dayColor));
		    holder.monthText.setTextColor(ColorProfile.contrastTextColor(dayColor));
		    holder.yearText.setTextColor(ColorProfile.contrastTextColor(dayColor));
		}
		else
		{
		    // Types 2 and 3 take the date block and background from the day map. Type 2 then
		    // clears the event part below, while type 3 still shows the event.
		    if(((Integer)rowTypes.get(position)) == 2)
		    {
		        HashMap<String, String> item = (HashMap)this.dayData.get(position); 
		        holder.weekdayText.setText(item.get("weekday"));
		        holder.dayText.setText(item.get("day"));
		        holder.monthText.setText(item.get("month"));
		        holder.yearText.setText(item.get("year"));
		        
		        holder.weekdayText.setTextColor(ColorProfile.contrastTextColor(dayColor));
        	    holder.dayText.setTextColor(ColorProfile.contrastTextColor(dayColor));
        	    holder.monthText.setTextColor(ColorProfile.contrastTextColor(dayColor));
        	    holder.yearText.setTextColor(ColorProfile.contrastTextColor(dayColor));
		        holder.dayBackground.setBackgroundColor(Integer.valueOf(item.get("dayColor")));
		    }
		    else if(((Integer)rowTypes.get(position)) == 3)
		    {
		        HashMap<String, String> item = (HashMap)this.dayData.get(position); 
		        holder.weekdayText.setText(item.get("weekday"));
		        holder.dayText.setText(item.get("day"));
		        holder.monthText.setText(item.get("month"));
		        holder.yearText.setText(item.get("year"));
		        
		        holder.weekdayText.setTextColor(ColorProfile.contrastTextColor(dayColor));
        	    holder.dayText.setTextColor(ColorProfile.contrastTextColor(dayColor));
        	    holder.monthText.setTextColor(ColorProfile.contrastTextColor(dayColor));
        	    holder.yearText.setTextColor(ColorProfile.contrastTextColor(dayColor));
		        holder.dayBackground.setBackgroundColor(Integer.valueOf(item.get("dayColor")));
		    }
		    else if(((Integer)rowTypes.get(position)) == 4)
            {
                HashMap<String, String> item = (HashMap)this.dayData.get(position); 
                holder.weekdayText.setText("");
                holder.dayText.setText("");
                holder.monthText.setText("");
                holder.yearText.setText("");
                holder.dayBackground.setBackgroundColor(Integer.valueOf(item.get("dayColor")));
            }
		    else
		    {
		        holder.weekdayText.setText("");
                holder.dayText.setText("");
                holder.monthText.setText("");
                holder.yearText.setText("");
		    }
		}
		
		// The day color strip is set on every row that gets this far, including type 2.
		holder.dayColorView.setBackgroundColor(dayColor);
		
		// Type 2 rows show no event, so every event view is cleared or hidden. Otherwise a
		// recycled row would still show a previous event's content.
		if(rowTypes != null && ((Integer)rowTypes.get(position)) == 2)
        {
            holder.titleText.setText("");
            holder.detailText.setText("");
            holder.descriptionText.setText("");
            holder.calendarColorView.setVisibility(View.INVISIBLE);
            holder.iconView.setImageBitmap(null);
        }
		else
		{
			// Rows of types 3, 4 or others without an event stop here, with no title, details or
			// click listener set.
			if(event == null)
			{
				return(convertView);
			}

			String title = event.getDisplayTitle();
			
			// Fallback order: display title, then a non-empty subtitle, then the no-title string.
			// The subtitle must not be null here.
			if(title == null || title.length() == 0)
			{
				title = event.subtitle.length() > 0 ? event.subtitle : null;
				
				if(title == null)
				{
					title = (String)this.context.getString(StringIds.noTitle);
				}
			}
			
			holder.titleText.setText(title);
			
			String duration = "";

			if(event.allDay)
			{
				// A single-day all-day event gets no time text, only the location if there is one.
				if(event.getDays() > 1)
				{
					// One day is subtracted from the end before it is shown. For a start on 03 and
					// an end on 06, the text reads "03.MM.yy - 05.MM.yy".
					Calendar lastDay = (Calendar)event.getEndCalendar().clone();
                    lastDay.add(Calendar.DAY_OF_YEAR, -1);
					// Cloned so that the shared dateFormat keeps its default time zone for timed
					// events.
					SimpleDateFormat utcDateFormat = (SimpleDateFormat)dateFormat.clone();
					utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					duration = context.getResources().getString(StringIds.allDay)+" ("+utcDateFormat.format(event.getStartCalendar().getTime())+" - "+utcDateFormat.format(lastDay.getTime())+")";
				}
			}
			else
			{
				if(event.getDays() > 1)
				{
					// A multi-day timed event shows, for example, "09:00 - 12.05.24 17:30". The
					// shared formatters use the default time zone.
					duration = timeFormat.format(event.getStartCalendar().getTime())+" - "+dateFormat.format(event.getEndCalendar().getTime())+" "+timeFormat.format(event.getEndCalendar().getTime());
			    }
                else if(event.getDurationSeconds() > 0)
				{
					duration = timeFormat.format(event.getStartCalendar().getTime())+" - "+timeFormat.format(event.getEndCalendar().getTime());
				}
				else
				{
					duration = timeFormat.format(event.getStartCalendar().getTime());
				}
			}
			
			if(event.getLocation().length() > 0)
		    {
		    	// The location is joined with " / ", as in "09:00 - 10:30 / Office", or stands
		    	// alone when there is no time text.
		    	if(duration.length() > 0)
		    	{
		    		duration += " / ";
		    	}
		    	duration += event.getLocation();
		    }
			
			holder.detailText.setText(duration);
			
			holder.descriptionText.setText(event.getDescription());
			
			// Types 3 and 4 already took their background from the day map, so only the other
			// types get dayColor here.
			if(rowTypes == null || (rowTypes != null && ((Integer)rowTypes.get(position)) != 3 && ((Integer)rowTypes.get(position)) != 4))
	        {
	            holder.dayBackground.setBackgroundColor(dayColor);
	        }
			
		    // allTextBlack forces black. Otherwise automaticTextBlack swaps the event's text color
		    // for its contrast color. Only the title is colored this way.
		    int color = (!allTextBlack ? event.getTextColor(colors) : Color.BLACK); //Schriftfarbe 
		    if(automaticTextBlack && !allTextBlack)
			{
		      color = event.getContrastColor(colors, true);
			}
		    
		    holder.titleText.setTextColor(color);
		    
		    holder.calendarColorView.setVisibility(View.VISIBLE);
		    // The event's calendar must be non-null here. The stripe is made visible again because
		    // type 2 rows hide it.
		    holder.calendarColorView.setBackgroundColor(event.calendar.getColor());
		    
		    String iconFilename = event.getIconKey();
 	        int iconSize = event.getIconType();
 	        
 	        holder.iconView.setImageBitmap(CalendarEvent.loadIcon(this.context, iconFilename, iconSize));
 	       
		}
		
		// A new listener is set on every bind, so a recycled view reports its current position.
		convertView.setOnClickListener(new ListItemClickListener(this, parent, position));
		
		return convertView;
	 }
}
