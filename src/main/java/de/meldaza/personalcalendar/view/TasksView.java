/*
 * Draws a scrolling task agenda on a canvas. Events from the source's map that have already ended
 * come first, unfinished ones only unless finished tasks are shown. Then come local-only events,
 * one pass per day from today. Each row has a weekday-coloured date box, a status stripe, and the
 * title, recurrence and first description line. Every drawn row records its rectangle in
 * eventRects and eventRects2, which touch selection and the highlight in onDraw read back. Font
 * size and the finished-task option come from preferences and are reread when they change.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import unnamed.CalendarEvent;
import unnamed.ColorProfile;
import unnamed.StringIds;

/**
 * Provide views to show task information
 * 
 */
public class TasksView extends AgendaView {
	@SuppressWarnings("unused")
	private static final String TAG = TasksView.class.getSimpleName();

	/**
	 * Row height, date box width and every text size are derived from this value.
	 */
	private float fontSize2;
	private boolean showFinishedTasks;
	
	public TasksView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public TasksView(Context context) {
		this(context, null, 0);
	}
	public TasksView(Context context, AttributeSet attrs, int defaultStyle) {
		this(context, attrs, defaultStyle, false);
	}
	
	public TasksView(Context context, AttributeSet attrs, int defaultStyle, boolean widgetMode) {
		super(context, attrs, defaultStyle, widgetMode);
		
		try {
			// A non-numeric preference value falls back to 12.
			fontSize2 = Float.valueOf(this.preferences.getString("taskView_fontSize", "12"));
		} catch(NumberFormatException ex) {
			fontSize2 = 12.0f;
		}
		showFinishedTasks = this.preferences.getBoolean("taskView_showFinishedTasks", false);
		
		// Assigns the inherited gestureDetector with this view's own gesture listener.
		gestureDetector = new GestureDetector(context, new TasksViewGestureListener(this, (byte) 0));
	}
	
	public TasksView(Context context, boolean widgetMode) {
		this(context, null, 0, widgetMode);
	}

	@Override
    protected final void drawAgenda(Canvas canvas) {
        if(!widgetMode) ((PersonalCalendarMain) this.context).setActionBarTitle(this.getResources().getString(StringIds.tasksTitle));

		// Row height scales with font and density: font 12 at density 2 gives (24 + 24) * 2 = 96
		// px.
		int ymd = 0, rowheight = (int) ((24 + fontSize2 * 2) * density), num_entries = 0;
		if(widgetMode) {
			// Stretches rows so a whole number of them fills the widget: viewHeight 500 with rows
			// of 96 gives 500 / 5 = 100.
			rowheight = this.viewHeight / (this.viewHeight / rowheight);
		}

		paint.setAntiAlias(true);
		
		// via starts at today's midnight and moves forward one day per pass of the day loop.
		Calendar via = (Calendar) todayCalendar.clone();
		via.set(Calendar.AM_PM, Calendar.AM);
		via.set(Calendar.HOUR_OF_DAY, 0);
		via.set(Calendar.HOUR, 0);
		via.set(Calendar.MINUTE, 0);
		via.set(Calendar.SECOND, 0);
		via.set(Calendar.MILLISECOND, 0);

		eventRects.clear();
		eventRects2.clear();
		
		Iterator iterator = eventSource.eventMap.keySet().iterator();
		
		boolean done = false;
		boolean overlimit = false;
		
		// This pass visits every event in the map, in key order, before any per-day rows.
		while (iterator.hasNext() && !done) {
			try {
				String key = (String) iterator.next();
				CalendarEvent event = (CalendarEvent) eventSource.eventMap.get(key);

				// Listed when the end has passed and the event either does not match its repeat
				// rule or finished tasks are shown.
				if(event != null && (!event.matchesRepeatRule() || showFinishedTasks) && event.getEndCalendar().before(Calendar.getInstance())) {
					Calendar fake = (Calendar) event.getEndCalendar().clone();
					
					// The date box shows the day before the end date; first is true, so every
					// overdue row gets its own date box.
					fake.add(Calendar.DAY_OF_YEAR, -1);
					drawEvent(event, rowheight, num_entries, fake, canvas, true, false);
					num_entries++;
				
					// ymd counts overdue rows and days alike; drawing stops once it exceeds the
					// number of days in via's year.
					ymd++;
					if(ymd > via.getActualMaximum(Calendar.DAY_OF_YEAR)) {
						overlimit = true;
						done = true;
					}
				}
			} catch (ConcurrentModificationException cme) {
				// concurrent changes to the event map end this listing
				break;
			}
		}
		
		// Rules mark the top and bottom of the overdue block.
		if(num_entries > 0) {
    		paint.setColor(dimMode > 0 ? Color.LTGRAY : Color.DKGRAY);
			canvas.drawLine(0, 0 * rowheight, getWidth(), 0 * rowheight, paint);
            canvas.drawLine(0, num_entries * rowheight, getWidth(), num_entries * rowheight, paint);
		}
		
		// Runs on from the ymd left by the overdue pass: with 3 overdue rows in a 365-day year,
		// days are drawn until ymd reaches 366, which is 363 days.
		while (!done) {
			int tmp_entries = drawDayTasks(rowheight, num_entries, via, canvas);
			num_entries += tmp_entries;
			
			if (tmp_entries > 0) {
	    		paint.setColor(dimMode > 0 ? Color.LTGRAY : Color.DKGRAY);
	            int limit_h = num_entries * rowheight;
	            canvas.drawLine(0, limit_h, getWidth(), limit_h, paint);
			}
			via.add(Calendar.DAY_OF_YEAR, 1);
			ymd++;
			if (ymd > via.getActualMaximum(Calendar.DAY_OF_YEAR)) {
				done = true;
				overlimit = true;
			}
		}
		
		// Remeasures only when the total row height changed. overlimit is always true here,
		// because both loops end only after setting it.
		if (overlimit && contentHeight != num_entries * rowheight) {
			contentHeight = num_entries * rowheight;
			measure(getWidth(), contentHeight);
		}
	}

	// draws the local-only events of one day and returns the number of rows added
	@SuppressWarnings("unchecked")
	private int drawDayTasks(int rowheight, int num_entries, Calendar via, Canvas canvas) {
		// Single-day local events come from the per-day lists, and multi-day ones from the
		// recurring lists. Only the first row of the day gets the date box, and dayStartTimes maps
		// each row index to this day's midnight.
		Iterator iterator = eventSource.getEventsOnDay(via).iterator();
		boolean first = true;
		final int num_entries_copy = num_entries;

		while (iterator.hasNext()) {
			try { 
				for (CalendarEvent e : (ArrayList<CalendarEvent>) iterator.next()) {
					if(e.localOnly && e.getDays() == 1) {
						drawEvent(e, rowheight, num_entries, via, canvas, first, false);
						first = false;
						dayStartTimes.put(num_entries, via.getTimeInMillis());
						num_entries++;
					}
				}
			} catch (ConcurrentModificationException cme) {
				// concurrent changes to the event lists end this listing
				break;
			}
		}

		Iterator iterator2 = eventSource.getRecurringEventsOnDay(via).iterator();

		while (iterator2.hasNext()) {
			try { 
				for (CalendarEvent e : (ArrayList<CalendarEvent>) iterator2.next()) {
					if(e.localOnly && e.getDays() > 1) {
						drawEvent(e, rowheight, num_entries, via, canvas, first, false);
						first = false;
						dayStartTimes.put(num_entries, via.getTimeInMillis());
						num_entries++;
					}
				}
			} catch (ConcurrentModificationException cme) {
				// concurrent changes to the event lists end this listing
				break;
			}
		}
		
		// Returns the rows added, e.g. 2 when num_entries went from 5 to 7.
		return num_entries - num_entries_copy;
	}
	
	// draws one event at current row
	@Override
	protected final boolean drawEvent(CalendarEvent event,
			int rowheight, int num_entries, Calendar via, Canvas canvas, boolean first, boolean overlapping) {
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);

		// Date box width: font 12 at density 2 gives (20 + 24) * 2 = 88 px.
		int dateBoxWidth = (int)((20.0f + fontSize2 * 2.0f) * density);
		
		switch (via.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				paint.setColor(ColorProfile.currentProfile.getSundayColor());
				break;
			case Calendar.SATURDAY:
				paint.setColor(ColorProfile.currentProfile.getSaturdayColor());
				break;
			default:
				paint.setColor(ColorProfile.currentProfile.weekday1Color);
				break;
		}

        // Dim mode draws the weekday background nearly transparent.
        if (dimMode > 0) paint.setAlpha(32); else paint.setAlpha(255);
		
		canvas.drawRect(0, num_entries * rowheight + 1, dateBoxWidth, (num_entries + 1) * rowheight - 1, paint);
		
		// draw the date box
		if(first) {
        	paint.setColor(dimMode > 0 ? Color.LTGRAY : Color.DKGRAY);
			paint.setTypeface(normalTypeface);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize((5.0f * fontSize2 / 9.0f + 2.0f) * density);
			canvas.drawText(weekdayFormat.format(via.getTime()), dateBoxWidth / 2, 6 + num_entries * rowheight + fontSize2, paint);
			
			paint.setTypeface(boldTypeface);
			paint.setTextSize((10.0f * fontSize2 / 9.0f + 3.0f) * density);
			canvas.drawText(String.valueOf(via.get(Calendar.DAY_OF_MONTH)), dateBoxWidth / 2, num_entries * rowheight + rowheight / 2 + fontSize2 * 2.0f / 3.0f, paint);

			paint.setTypeface(normalTypeface);
			paint.setTextSize((5.0f * fontSize2 / 9.0f + 2.0f) * density);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(monthFormat2.format(via.getTime()), dateBoxWidth / 2, (num_entries + 1) * rowheight - fontSize2 * 2.0f / 3.0f - 2, paint);

			paint.setAntiAlias(false);

			paint.setColor(dimMode > 0 ? Color.LTGRAY : Color.DKGRAY);
			canvas.drawLine(0, num_entries * rowheight, getWidth(), num_entries * rowheight, paint);
		}
		
		// draw the event box
		paint.setAntiAlias(false);
		// The stripe is light grey by default. For repeatValue 0 or 1 it turns red once the end
		// has passed, or yellow once the start is not after today; repeatValue 2 is always green.
		paint.setColor(Color.rgb(0xf0, 0xf0, 0xf0));
		switch (event.repeatValue) {
		case 0:
			if(event.getEndCalendar().before(Calendar.getInstance())) paint.setColor(Color.rgb(0xff, 0xa3, 0xa3));
			else if(!event.getStartCalendar().after(todayCalendar)) paint.setColor(Color.rgb(0xff, 0xff, 0xa3));
			break;
		case 1:
			if(event.getEndCalendar().before(Calendar.getInstance())) paint.setColor(Color.rgb(0xff, 0xa3, 0xa3));
			else if(!event.getStartCalendar().after(todayCalendar)) paint.setColor(Color.rgb(0xff, 0xff, 0xa3));
			break;
		case 2:
			paint.setColor(Color.rgb(0xa3, 0xff, 0xa3));
			break;
		default:
			break;
		}

		canvas.drawRect(dateBoxWidth, num_entries * rowheight + 1, dateBoxWidth + 10 * density, (num_entries + 1) * rowheight - 1, paint);
		paint.setAntiAlias(true);
		
		// draw the agenda entry
		RectF rect = new RectF(dateBoxWidth + 20 * density + getScrollX(), num_entries * rowheight + 1 + getScrollY(), getWidth() + getScrollX(), (num_entries + 1) * rowheight - 1 + getScrollY());

		paint.setTextSize((6.0f * fontSize2 / 9.0f + 3.0f) * density);
		paint.setTypeface(boldTypeface);
		paint.setTextAlign(Paint.Align.LEFT);
		int lColor = event.resolveColor(eventSource);
		paint.setColor(lColor);
		
		// In widget dim mode with a pending double tap, the title colour is lightened.
		if(widgetMode && dimMode > 0 && doubleTapPending)
			paint.setColor(ColorProfile.lightenColor(lColor));
		else
		    paint.setColor(lColor);

		// A non-empty subtitle is appended in parentheses.
		String etag = event.subtitle;
		if(etag == null || etag.length() == 0) etag = ""; else etag = " (" + etag + ")";
		
		canvas.drawText(event.getDisplayTitle() + etag, dateBoxWidth + 20 * density, num_entries * rowheight + (2.0f + fontSize2) * density, paint);

		paint.setTypeface(normalTypeface);

		paint.setColor(dimMode > 0 ? Color.LTGRAY : Color.DKGRAY);
		String recurrence = event.getRepeatLabel(getResources());
		// Multi-day events add an until date one day before their end.
		if (event.getDays() > 1) {
			Calendar e_cal = (Calendar) event.getEndCalendar().clone();
			e_cal.add(Calendar.DAY_OF_YEAR, -1);
			recurrence = recurrence + " (" + getResources().getString(StringIds.untilLabel) + " " + dateFormat.format(e_cal.getTime()) + ")";
		}
		
		canvas.drawText(recurrence, dateBoxWidth + 20 * density, num_entries * rowheight + (4.0f + fontSize2 * 2.0f) * density, paint);
		String description = event.getDescription();
		// breakText counts the characters that fit beside the date box, and the text is then cut
		// at the first newline within that span, e.g. "Buy milk\nand bread" is drawn as "Buy
		// milk".
		int len = paint.breakText(description, true, getWidth() -dateBoxWidth-20 - 5, null);

		String drawString = description.substring(0, len);
		int pos = drawString.substring(0, len).indexOf('\n');
		drawString = description.substring(0, pos >= 0 ? pos : len);
		canvas.drawText(drawString, dateBoxWidth + 20 * density, num_entries * rowheight + (6.0f + fontSize2 * 3.0f) * density, paint);

		// eventRects maps rectangle to event for touch lookup, and eventRects2 maps event to
		// rectangle for the highlight. The rectangle includes the scroll offsets, so it is in
		// content coordinates.
		eventRects.put(rect, event);
		this.eventRects2.put(event, rect);
		return true;
	}
	
	/**
	 * The highlight spans from x 0 across the row and appears only for a local-only selected event
	 * drawn in this pass, since eventRects2 is rebuilt on every draw.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
        drawAgenda(canvas);

		if(!widgetMode) {
			if(markSelectedDay && selectedEvent != null && selectedEvent.localOnly) {
				RectF rect = (RectF) this.eventRects2.get(selectedEvent);
				if(rect != null) {
					highlightRect.set(rect);
					highlightRect.left = 0.0f;
					paint.setColor(Color.rgb(143, 207, 255));
					paint.setAlpha(96);
					canvas.drawRect(highlightRect, paint);
					paint.setAlpha(255);
				}
			}
		}
    }

	@Override
	public final void refresh() {
		invalidate();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);

		// A font change redraws at once. The finished-task flag is read from this view's
		// preferences field, not from prefs, and both cases end with an invalidate.
		if(key.compareTo("taskView_fontSize") == 0) {
			try {
				fontSize2 = Float.valueOf(prefs.getString("taskView_fontSize", "12"));
			} catch(NumberFormatException ex) {
				fontSize2 = 12.0f;
			}
			invalidate();
		} else if(key.compareTo("taskView_showFinishedTasks") == 0) {
			showFinishedTasks = this.preferences.getBoolean("taskView_showFinishedTasks", false);
		}
		invalidate();
	}

	@Override
	public final void onTouch(MotionEvent event) {
		super.onTouch(event);
		
		// Only ACTION_DOWN selects: the event under the touch, shifted by the scroll offsets into
		// content coordinates, becomes selectedEvent (null if none), and the view redraws.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.selectedEvent = getEventAt(event.getX() + getScrollX(), event.getY() + getScrollY());
			invalidate();
			break;
		default:
			break;
		}
		
	}
}
