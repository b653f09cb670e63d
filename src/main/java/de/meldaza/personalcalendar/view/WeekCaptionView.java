/*
 * Draws the caption strip above a week or day grid. The strip has one tinted column per day with
 * the formatted date, a highlight on the selected day, and all-day events and local tasks stacked
 * in rows, with multi-day events spanning several columns. onDraw walks the days from weekStart2
 * and collects each day's events from eventSource in three passes (day events, recurring events,
 * end events). It hands each event to drawEvent together with a row and a column. Rows are
 * coordinated through columnItems, which onDraw clears and drawEvent extends, so that a multi-day
 * event's row stays taken in the following columns.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Locale;

import unnamed.CalendarEvent;
import unnamed.ColorProfile;

public class WeekCaptionView extends CalendarView {

	private SimpleDateFormat dayFormat = new SimpleDateFormat("E d.M.");
	private ColorProfile theme;

	/**
	 * Field initializers run after the CalendarView constructor, so the inherited preferences are
	 * already available here.
	 */
	private boolean showColumnTime = preferences.getBoolean("weekView_columnTime", false);

	// Column Handling
	private float labelWidth;

	private Calendar weekStart2;
	
	/**
	 * Static, so the value computed by the most recently constructed instance is shared by all of
	 * them: 4 dp, which is 8 px at density 2.
	 */
	private static int captionHeight;

	public WeekCaptionView(Context context) 
	{
		this(context, null);
	}

	public void setWeekStartDate(Calendar newWeekStart)
	{
		// Copies only the instant, so this view's own Calendar stays independent of the caller's.
		weekStart2.setTimeInMillis(newWeekStart.getTimeInMillis());
	}
	
	@Override
	public final void onCalendarStep(int mode) 
	{
		// Advances one week, whatever mode is passed.
		weekStart2.add(Calendar.WEEK_OF_YEAR,  +1);
	}
	
	@Override
	public final void onScrollChanged(int direction) {
		// Moves back one week, whatever direction is passed.
		weekStart2.add(Calendar.WEEK_OF_YEAR,  -1);
	}
	
	private float fontSize;
	public WeekCaptionView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
			
		if (ColorProfile.contrastTextColor(ColorProfile.currentProfile.weekday1Color) == Color.WHITE){
			this.setBackgroundColor(Color.parseColor("#080808"));
		}
		else{
			this.setBackgroundColor(Color.parseColor("#f9f9f9"));
		}
		theme = ColorProfile.currentProfile;

		
		weekStart2 = Calendar.getInstance();
		
		try{
			// The default is baseTextSize written as text, and a non-numeric stored value also
			// falls back to baseTextSize.
			fontSize = Float.valueOf(preferences.getString("weekCaptionView_fontSize",""+baseTextSize));
		}
		catch(NumberFormatException e){
			fontSize = baseTextSize;
		}
		
		captionHeight = (int) (1 * 4.0f * density);

		
		if (android.os.Build.VERSION.SDK_INT >= 18){
		   	 // From API 18 on, the "EdM" skeleton is turned into the locale's own pattern; older
		   	 // versions keep "E d.M.".
		   	 dayFormat = new SimpleDateFormat (DateFormat.getBestDateTimePattern(Locale.getDefault(),"EdM"));
		}
	}

	@Override
	protected void onDraw(Canvas g) 
	{
		//update the background if the theme has changed
		if (ColorProfile.currentProfile != theme){
			// Compares against the profile captured in the constructor; theme is not reassigned
			// here, so after a profile change the background is recomputed on every draw.
			if (ColorProfile.contrastTextColor(ColorProfile.currentProfile.weekday1Color) == Color.WHITE){
				this.setBackgroundColor(Color.parseColor("#080808"));
			}
			else{
				this.setBackgroundColor(Color.parseColor("#f9f9f9"));
			}
		}

		int numberOfColumns = 1;
		// Mode 4 gives 5 or 7 columns depending on hideWeekend, mode 6 always gives 7, and any
		// other mode gives one column.
		switch (getCalendarMode())
		{
		case 4:
			numberOfColumns = hideWeekend?5:7;
			break;
		case 6:
			numberOfColumns = 7;
			break;
		}

		// Example at density 2 with baseTextSize 12, mode 4 and column time hidden: 0.7*12*2 =
		// 16.8 truncated to 16, plus 24 gives 40. On a 740 px wide view with 7 columns, each
		// column is then (740-40)/7+1 = 101 px.
		labelWidth = (int) ((getCalendarMode() == 4? 
				(0.7f * baseTextSize) : 11.0f) * density);

		if (!showColumnTime){
			labelWidth = labelWidth + (12.0f * density);
		}
		float columnWidth = ((float)(getWidth() - labelWidth) / (float)numberOfColumns) + 1;

		// Mode 6 forces size 14 and stores it in the field.
		fontSize = getCalendarMode() == 6 ? 14 : fontSize;
		Typeface oldTf = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);
		columnItems.clear();
		columnItems.ensureCapacity(7);
		Calendar activeDate = Calendar.getInstance();
		activeDate.setTimeInMillis(weekStart2.getTimeInMillis());
		activeDate.set(Calendar.AM_PM, Calendar.AM);
		activeDate.set(Calendar.HOUR, 0);
		activeDate.set(Calendar.HOUR_OF_DAY, 0);
		activeDate.set(Calendar.MINUTE, 0);
		activeDate.set(Calendar.SECOND, 0);
		// Normalized to midnight so that the exact compareTo with todayCalendar below can match.
		activeDate.set(Calendar.MILLISECOND, 0);

		// Draw back rows
		paint.setAntiAlias(false);
		paint.setStyle(Paint.Style.FILL);
		// The background covers one column per visible day. Today's column takes the
		// active color, and dim mode draws at alpha 32.
		for (int j=0; j<numberOfColumns; j++)
		{
			int backColor = 0;
			switch (activeDate.get(Calendar.DAY_OF_WEEK))
			{
			case Calendar.SUNDAY: 
				backColor = ColorProfile.currentProfile.getSundayColor();
				break;
			case Calendar.SATURDAY: 
				backColor = ColorProfile.currentProfile.getSaturdayColor();
				break;
			default: 
				backColor = ColorProfile.currentProfile.weekday1Color;
				break;
			}
			if (activeDate.compareTo(todayCalendar) == 0){
				backColor = ColorProfile.currentProfile.getActiveColor();					
			}
			paint.setColor(backColor);
			if (dimMode > 0){
				paint.setAlpha(32);
			}
			else{
				paint.setAlpha(255);
			}
			// Each column stops 3 px short of the next one, which leaves a gap between them.
			g.drawRect((float)((j)*columnWidth) + labelWidth,  0, (float)((j+1)*columnWidth) + labelWidth - 3f, getHeight(), paint);
			activeDate.add(Calendar.DAY_OF_MONTH, 1);
		}
		paint.setAlpha(255);
		// draw individual day captions onto back rows
		activeDate.add(Calendar.DAY_OF_MONTH, -numberOfColumns);
		for (int i=0; i<numberOfColumns; i++)
		{
			String dayString = dayFormat.format(activeDate.getTime());
			paint.setTypeface(oldTf);
			paint.setTextSize(baseTextSize * density);
			paint.setStrokeWidth(0);
			paint.setAntiAlias(false);
			int foreColor = 0;
			switch (activeDate.get(Calendar.DAY_OF_WEEK))
			{
			case Calendar.SUNDAY: 
				foreColor = ColorProfile.currentProfile.getSundayColor();
				break;
			case Calendar.SATURDAY: 
				foreColor = ColorProfile.currentProfile.getSaturdayColor();
				break;
			default: 
				foreColor = ColorProfile.currentProfile.weekday1Color;
				break;
			}
			if (activeDate.compareTo(todayCalendar) == 0){
				foreColor = ColorProfile.currentProfile.getActiveColor();									
			}
			if (dimMode > 0){
				// Caption text contrasts with the column color: light grey on dark colors, dark
				// grey on light ones, and plain grey in dim mode.
				paint.setColor(Color.GRAY);
			}
			else{
				if (ColorProfile.contrastTextColor(foreColor) == Color.WHITE){
					paint.setColor(0xffcccccc);
				}
				else{
					paint.setColor(0xff444444);
				}
			}

			// The double line frames the label area only, to the left of the first column.
			if (i == 0 && labelWidth > 0)
			{
				g.drawLine(labelWidth - 1, 0, labelWidth - 1, getHeight(), paint);
				g.drawLine(labelWidth - 0, 0, labelWidth + 0, getHeight(), paint);
			}

			g.drawLine(labelWidth + ((i+1)*columnWidth) - 1,  0,  labelWidth + ((i+1)*columnWidth) - 1, getHeight(), paint);
			paint.setAntiAlias(true);

			paint.setTextAlign(Paint.Align.CENTER);
			if (dimMode > 0){
				if (activeDate.compareTo(todayCalendar) == 0){
					paint.setColor(Color.argb(208, 255, 255, 255));
				}
				else
				{
					paint.setColor(Color.argb(160, 250, 250, 250));
				}
			}
			g.drawText(dayString, labelWidth + (i*columnWidth) + (columnWidth/2), baseTextSize * density * .9f, paint);

			// Draw light-blue vertical bar for selected cell
			if (!widgetMode && activeDate.get(Calendar.DAY_OF_YEAR) == selectedCalendar.get(Calendar.DAY_OF_YEAR) &&
					activeDate.get(Calendar.YEAR) == selectedCalendar.get(Calendar.YEAR))
			{
				paint.setColor(Color.rgb(143, 207, 255));
				paint.setAlpha(96);
				g.drawRect(labelWidth + (i*columnWidth), 0, labelWidth + ((i+1)*columnWidth) - 2f, getHeight(), paint);
				paint.setColor(Color.DKGRAY);
				paint.setStrokeWidth(0);
			}

			ArrayList<Integer> items = null;
			// Reuses the column's list from this draw, including one that drawEvent already
			// created when an earlier span reached this column.
			if (columnItems.size() <= i)
			{
				items = new ArrayList<Integer>();
				columnItems.add(items);
			}
			else
			{
				items = columnItems.get(i);
			}

			int index = 0;
			Collection<ArrayList<CalendarEvent>> list = eventSource.getEventsOnDay(activeDate);
			try {
				for (ArrayList<CalendarEvent> eventList : list) 
				{
					for (CalendarEvent event : eventList) 
					{
						// This pass lets through only non-local all-day events and local tasks for
						// which matchesRepeatRule() is false.
						if (!((event.allDay && !event.localOnly) || 
								(event.localOnly && !event.matchesRepeatRule())))
						{
							continue;
						}
						if (isFilteredHere(event)){
							continue;
						}

						// Calculate row number to draw event in
						if (event.isHiddenIn(eventSource))
						{
							if (items == null)
							{
								items = new ArrayList<Integer>();
								items.add(index);
							}
							else
							{
								while (items.contains(index))
								{
									index++;
								}
								items.add(index);
							}
						}

						drawEvent( event, index, i, activeDate, g);

						// The index moves on only for events that took a row.
						if (event.isHiddenIn(eventSource))
						{
							index++;
						}
					}
				}
			} catch (ConcurrentModificationException cme){
				System.err.println("Concurrent Modication in MonthView");
			}

			// Recurring and end events are drawn in the first column,
			// or in every column when intermediates are shown on top
			if (i == 0 || (i != 0 && DayView.showIntermediatesOnTop))
			{
				Collection<ArrayList<CalendarEvent>> listRecurr = eventSource.getRecurringEventsOnDay(activeDate);
				// Each pass restarts at row 0 and relies on items to step over the rows that
				// earlier passes and spans already took.
				index = 0;
				try {
					for (ArrayList<CalendarEvent> eventList : listRecurr) 
					{
						for (CalendarEvent event : eventList) 
						{
							// All-day events in the first column and unfinished local tasks are drawn directly,
							// others only on the day after their start when intermediates are shown on top
							if ((!event.allDay || event.localOnly || i != 0)
									&& (!event.localOnly || event.matchesRepeatRule()))
							{
								if (event.allDay || !DayView.showIntermediatesOnTop)
								{
									continue;
								}

								int startDay = event.getStartCalendar().get(Calendar.DAY_OF_YEAR);
								int activeDay = activeDate.get(Calendar.DAY_OF_YEAR);

								// In case of a cross-year wrap, explicitly 
								// assign positive value to variable for comparison
								if (startDay > activeDay)
								{
									// Example: an event starting 31 December (day 365 of a 365-day
									// year) seen on 1 January gives activeDay 1+365 = 366, a
									// difference of 1, so it is drawn.
									activeDay += event.getStartCalendar().getActualMaximum(Calendar.DAY_OF_YEAR);
								}
								// Only the day right after the start passes; later days of the
								// event are skipped.
								if ((activeDay - startDay) != 1)
								{
									continue;
								}
							}

							if (isFilteredHere(event)){
								continue;
							}

							if (event.isHiddenIn(eventSource))
							{
								if (items == null)
								{
									items = new ArrayList<Integer>();
									items.add(index);
								}
								else
								{
									while (items.contains(index))
									{
										index++;
									}

									items.add(index);
								}
							}

							drawEvent( event, index, i, activeDate, g);

							if (event.isHiddenIn(eventSource))
							{
								index++;
							}
						}
					}
				} catch (ConcurrentModificationException cme){
					System.err.println("Concurrent Modication in MonthView");
				}

				// End events use the same filter as the first pass and also start again from row
				// 0.
				list = eventSource.getEndEventsOnDay(activeDate);
				index = 0;
				try {
					for (ArrayList<CalendarEvent> eventList : list) 
					{
						for (CalendarEvent event : eventList) 
						{
							if (!((event.allDay && !event.localOnly) || 
									(event.localOnly && !event.matchesRepeatRule())))
							{
								continue;
							}
							if (isFilteredHere(event)){
								continue;
							}

							// Calculate row number to draw event in
							if (event.isHiddenIn(eventSource))
							{
								if (items == null)
								{
									items = new ArrayList<Integer>();
									items.add(index);
								}
								else
								{
									while (items.contains(index))
									{
										index++;
									}
									items.add(index);
								}
							}

							drawEvent( event, index, i, activeDate, g);

							if (event.isHiddenIn(eventSource))
							{
								index++;
							}
						}
					}
				} catch (ConcurrentModificationException cme){
					System.err.println("Concurrent Modication in MonthView");
				}
			}

			activeDate.add(Calendar.DATE, 1);
		}

		// The superclass draws after the captions, so its output lands on top of them.
		super.onDraw(g);
	}

	// Draw cell event 
	private void drawEvent(CalendarEvent event, int row, 
			int column, Calendar dayCal, Canvas g)
	{
		// Turns a row into a y position and a column into an x position, using the same label
		// width and a column width computed like onDraw's. Returns without drawing when isShownIn
		// rejects the event.
		float thisColumnWidth;

		if (!event.isShownIn(context,ignoreImportedContacts,hideFreeEvents,showCancelledEvents,widgetMode,eventSource))
		{
			// we should not have been invoked...
			return; 
		}

		// Counts columns like onDraw: 5 or 7 in mode 4, 7 in mode 6, and one otherwise.
		int numberOfColumns = (getCalendarMode() == 4) ? 
				((hideWeekend) ? 5:7) : ((getCalendarMode() == 6) ? 7 : 1);
		float realColumWidth = ((float)(getWidth() - labelWidth) / (float)(numberOfColumns)) + 1;
		// One row is fontSize+1 dp high, and rows are separated by 1 dp.
		int eventHeight = (int) (1 * (fontSize + 1) * density);
		int alpha = (drawEventTransparent?0x90:0xff);
		int foreColor = allTextBlack?0xff000000:event.resolveColor(eventSource);

		// bottom edge of the caption
		float bottom = getHeight() - captionHeight;
		Typeface oldTf = Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL);
		paint.setTextSize(fontSize * 0.8f * density);
		paint.setTypeface(oldTf);
		paint.setColor(foreColor);
		paint.setStyle(Paint.Style.FILL);

		String eventTitle = event.getDisplayTitle();

		// Example at density 2 with fontSize 9 and baseTextSize 12: captionHeight is 8 and
		// eventHeight 20. Row 0 sits at 8+10.8+20 = 38.8, truncated to 38, and row 1 at 60.8,
		// truncated to 60. Rows whose y plus 2 dp passes bottom get markers instead.
		float eventY = (int)(captionHeight + ((0.9f * baseTextSize) + eventHeight) + (row * (eventHeight + (1.0f * density))));
		float eventX;
		float colWidth;

		eventX = labelWidth + (column * realColumWidth) + 2.0f;
		colWidth = realColumWidth;
		thisColumnWidth = realColumWidth;

		//added duration
		int duration = (int) event.getDayOffset(dayCal); 
		//correct "duration" for special case that regular intermediates are drawn on first day only.
		if(!event.allDay && DayView.showIntermediatesOnTop){
			duration--;
		}
		// For hidden events, reserves this row in each following column the span covers, up to the
		// last visible column, so that later passes in onDraw place other events below it.
		// Example: a 3-day span in row 1 starting at column 2 adds 1 to columns 3 and 4.
		if(event.isHiddenIn(eventSource))
			for (int i=1;i< duration && i<((hideWeekend)?5:7);i++){
				ArrayList<Integer> items = null;
				if (columnItems.size() <= (column + i))
				{
					items = new ArrayList<Integer>();
					columnItems.add(items);
				}
				else
				{
					items = columnItems.get(column + i);
				}
				//get current number of tasks that overlap another, then call parameter row
				if((column+i)<((hideWeekend)?5:7))
					items.add(row);
			}

		// Spans are widened to duration columns, and all covered columns are tinted at alpha 48.
		if(duration>1){
			colWidth = duration*colWidth;

			if (event.hasUsableColor(eventSource))
			{
				paint.setColor(event.resolveColor(eventSource));
				paint.setAlpha(48);
				float offset = labelWidth + (column * realColumWidth) + 1.0f;
				float drawWidth = labelWidth + ((column + duration) * realColumWidth);
				g.drawRect(offset, 0, drawWidth  - 2f, getHeight(), paint);
				paint.setAlpha(255);
			}

			if(event.isHiddenIn(eventSource)){
				// When the row falls below bottom, a small blue triangle near the top right of
				// each covered column stands in for the bar, going from column+duration down to
				// column+1.
				if (eventY + (2.0f*density) > bottom)
				{
					// no room left: draw a small marker at the top of each covered column
					Path p = new Path();
					while(duration>0){
						p.moveTo(labelWidth + ((column+duration)*realColumWidth) - (13.0f*density), captionHeight + (1.0f*density));
						p.lineTo(labelWidth + ((column+duration)*realColumWidth) - (3.0f*density), captionHeight + (1.0f*density));
						p.lineTo(labelWidth + ((column+duration)*realColumWidth) - (8.0f*density), captionHeight + (6.0f*density));
						p.lineTo(labelWidth + ((column+duration)*realColumWidth) - (13.0f*density), captionHeight + (1.0f*density));
						paint.setColor(Color.BLUE);
						g.drawPath(p, paint);
						paint.setColor(event.getContrastColor(eventSource,automaticTextContrast));
						p.reset();
						duration--;
					}
				}
				else
				{
					paint.setColor(foreColor);

					paint.setAlpha(alpha);
					// The bar spans the full widened width minus 3 px and is drawn at alpha 0x90
					// when drawEventTransparent is set.
					g.drawRect( eventX, eventY - (eventHeight - (3.0f*density)), eventX+colWidth-3, eventY+5, paint  );
					paint.setAlpha(255);
					paint.setColor(event.getContrastColor(eventSource,automaticTextContrast));
				}
			}
		}
		else{
			if (event.hasUsableColor(eventSource))
			{
				paint.setColor(event.resolveColor(eventSource));
				paint.setAlpha(48);
				float offset = labelWidth + (column * realColumWidth) + 1.0f;
				float drawWidth = labelWidth + ((column+1) * realColumWidth);
				g.drawRect(offset, 0, drawWidth  - 2f, getHeight(), paint);
				paint.setAlpha(255);
			}
			if(event.isHiddenIn(eventSource)){
				if (eventY + (2.0f*density) > bottom)
				{
					// no room left: draw a small marker at the top of the column
					Path p = new Path();
					p.moveTo(labelWidth + ((column+1)*realColumWidth) - (13.0f*density), captionHeight + (1.0f*density));
					p.lineTo(labelWidth + ((column+1)*realColumWidth) - (3.0f*density), captionHeight + (1.0f*density));
					p.lineTo(labelWidth + ((column+1)*realColumWidth) - (8.0f*density), captionHeight + (6.0f*density));
					p.lineTo(labelWidth + ((column+1)*realColumWidth) - (13.0f*density), captionHeight + (1.0f*density));
					paint.setColor(Color.BLUE);
					g.drawPath(p, paint);
					paint.setColor(event.getContrastColor(eventSource,automaticTextContrast));
				}
				else if (event.allDay && !event.localOnly)
				{
					paint.setColor(foreColor);

					paint.setAlpha(alpha);
					g.drawRect( eventX, eventY - (eventHeight - (3.0f*density)), eventX+thisColumnWidth-5, eventY+5, paint  );
					paint.setAlpha(255);
					paint.setColor(event.getContrastColor(eventSource,automaticTextContrast));
				}
			}
		}
		if (eventY + (2.0f*density) > bottom)
		{
			// No text is drawn for rows past the bottom edge.
			return;
		}

		paint.setAlpha(255);
		paint.setTextAlign(Paint.Align.LEFT);
		if (event.localOnly)
		{
			// draw a todo-square
			// draw a todo-text
			int numChars = paint.breakText(eventTitle, true, (colWidth-6.0f)-(fontSize + 2.0f), null);
			if (event.getEndCalendar().before(Calendar.getInstance()) 
					&& event.repeatValue != 2)
			{
				paint.setColor(Color.RED);
			}
			else
			{
				paint.setColor((widgetMode && dimMode > 0)? Color.LTGRAY: Color.BLACK);
			}
			paint.setAntiAlias(false);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.STROKE);
			g.drawRect(eventX+1,eventY-(fontSize*0.7f*density),eventX+1+(fontSize*0.7f*density),eventY,paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			g.drawText(eventTitle.substring(0, numChars), 
					eventX+fontSize+6,
					eventY,
					paint);		
		}
		else if (event.isHiddenIn(eventSource))
		{
			// Hidden events have their title cut to the column width less 6 px and get no box.
			int numChars = paint.breakText(eventTitle, true, colWidth-6, null);
			String firstPart = eventTitle.substring(0, numChars);
			g.drawText(firstPart, eventX+1*density, eventY, paint);
			new StringBuilder("WCV draw at ").append(eventX).append("  ").append(firstPart);
		}
	}

	/**
	 * Holds one list of taken row numbers per visible column, in column order; onDraw clears it
	 * and drawEvent extends it for spans.
	 */
	private ArrayList<ArrayList<Integer>> columnItems = new ArrayList<ArrayList<Integer>>();

	// preferences callback
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
	{
		super.onSharedPreferenceChanged(prefs, key);

		// Both keys set needsRedraw and call invalidate; the default font size here is "9".
		if (key.compareTo("weekCaptionView_fontSize") == 0){
			try{
				fontSize = Float.valueOf(prefs.getString("weekCaptionView_fontSize","9"));
			}
			catch(NumberFormatException e){
				fontSize = baseTextSize;
			}
			needsRedraw = true;
			invalidate();
		}
		else if (key.compareTo("weekView_columnTime") == 0){
			showColumnTime = preferences.getBoolean("weekView_columnTime", false);
			needsRedraw = true;
			invalidate();
		}
	}
}
