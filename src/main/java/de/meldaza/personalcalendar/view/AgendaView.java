/*
 * Draws a vertically scrolling agenda: one row per event, grouped by day, with a date column on
 * the left, covering rangeStart up to rangeEnd. Outside widget mode the view sits in a ScrollView.
 * Each draw renders only from the day of the topmost visible row to about two screens further,
 * using dayStartTimes (row to day) and dayFirstPositions (day to its first row) from earlier
 * passes to find where to resume. drawAgenda grows contentHeight as rows appear. onFilterChanged
 * extends the range by three months either way, clears both maps, reloads events and asks the next
 * draw to scroll.
 */
package de.meldaza.personalcalendar.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ColorProfile;
import unnamed.StringIds;

public class AgendaView extends CalendarView {

	/**
	 * Reads the agenda font size preference and falls back to 12 when it does not parse, as with
	 * "abc". The other constructors delegate here, with widgetMode false unless it is given.
	 */
	@SuppressLint("NewApi")
	public AgendaView(Context context, AttributeSet attrs, int defStyle,
			boolean widgetMode) {
		super(context, attrs, defStyle, widgetMode);

		try {
			this.fontSize = Float.valueOf(this.preferences.getString(
					"agendaView_fontSize", "12")).floatValue();
		} catch (NumberFormatException e) {
			this.fontSize = 12;
		}

		this.preferences.getBoolean("agendaView_showEmptyDays", false);

		this.gestureDetector = new GestureDetector(context,
				new AgendaView.AgendaGestureListener());

		// setOverScrollMode exists only from API level 9, so older devices skip the call.
		if (Build.VERSION.SDK_INT >= 9) {
			setOverScrollMode(0);
		}
	}

	public AgendaView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, false);
	}

	public AgendaView(Context context) {
		this(context, null, 0, false);
	}

	public AgendaView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, false);
	}

	public AgendaView(Context context, boolean widgetMode) {
		this(context, null, 0, widgetMode);
	}

	protected static SimpleDateFormat monthFormat2 = new SimpleDateFormat(
			"MMMMMMMMM");
	protected static SimpleDateFormat weekdayFormat = new SimpleDateFormat(
			"EEEEEEEEE");
	private static SimpleDateFormat timeFormat2 = new SimpleDateFormat("HH:mm");
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd.MM.yy");
	private static SimpleDateFormat monthYearFormat = new SimpleDateFormat(
			"MM'/'yyyy");
	protected static Typeface boldTypeface = Typeface.create(
			Typeface.SANS_SERIF, 1);
	protected static Typeface normalTypeface = Typeface.create(
			Typeface.SANS_SERIF, 0);
	/**
	 * First day of the loaded range, at midnight. onFilterChanged(true) moves it back three
	 * months.
	 */
	private Calendar rangeStart;

	/**
	 * Old rangeStart kept after a backward extension. drawAgenda clears it when its day walk
	 * reaches that day.
	 */
	private Calendar selectionStart;

	/**
	 * Exclusive end: the day walk stops once the cursor is no longer before it.
	 */
	private Calendar rangeEnd;

	/**
	 * Old rangeEnd kept after a forward extension. While it is set, drawing resumes from
	 * scrollPosition, and each draw clears it.
	 */
	private Calendar scrollTarget;

	/**
	 * Set by onFilterChanged. The next draw that gets past the early return posts a smooth scroll
	 * to selectedY, then clears it.
	 */
	private boolean needsScroll = false;

	private int scrollPosition;
	/** true while a horizontal fling runs, set by the gesture listener */
	private boolean scrolling;

	/**
	 * Pixel top of the selected event's row, refreshed whenever drawEvent draws that event.
	 */
	int selectedY;

	protected int contentHeight;

	/**
	 * Height captured in onMeasure in widget mode. drawAgenda's local of the same name holds a
	 * different value.
	 */
	protected int viewHeight;

	/**
	 * Reverse of the inherited eventRects (rect to event), so onDraw can find the selected event's
	 * row.
	 */
	protected HashMap<CalendarEvent, RectF> eventRects2 = new HashMap<CalendarEvent, RectF>();

	protected RectF highlightRect = new RectF();

	/**
	 * Maps a row index to the midnight millis of its day. Only rows that hold an event get an
	 * entry.
	 */
	protected HashMap<Integer, Long> dayStartTimes = new HashMap<Integer, Long>();

	/**
	 * Maps a day's midnight millis to the row where that day starts. It is written for every day
	 * walked, including days without events.
	 */
	private HashMap<Long, Integer> dayFirstPositions = new HashMap<Long, Integer>();

	/**
	 * When true, recurring events are not listed, and all-day events longer than two days get a
	 * start or continued suffix.
	 */
	public boolean hideLongEvents = false;

	private float fontSize;

	/**
	 * rangeEnd comes from the store only if nothing has set it yet, so an extended range is kept.
	 */
	public void setCalendarService(CalendarStore calendarService) {
		super.setCalendarService(calendarService);
		if (this.rangeEnd == null)
			this.rangeEnd = ((Calendar) calendarService.endCalendar.clone());
	}

	/**
	 * Resets the range to the selected day at midnight through twelve months later and reloads
	 * that span. Fields 9 to 14 are AM_PM, HOUR, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so a
	 * selection at 14:30 yields that day at 00:00.
	 */
	protected final void clearState() {
		this.rangeStart = ((Calendar) this.selectedCalendar.clone());
		this.rangeStart.set(9, 0);
		this.rangeStart.set(10, 0);
		this.rangeStart.set(11, 0);
		this.rangeStart.set(12, 0);
		this.rangeStart.set(13, 0);
		this.rangeStart.set(14, 0);

		long start = this.rangeStart.getTimeInMillis();

		this.rangeEnd = ((Calendar) this.rangeStart.clone());
		this.rangeEnd.add(2, 12);

		long end = this.rangeEnd.getTimeInMillis();

		super.loadEvents(start, end);
	}

	/**
	 * In widget mode the offered height is kept for row fitting and the parent class measures.
	 * Otherwise the view is as tall as the larger of contentHeight and the offered size, so the
	 * ScrollView can reach every row drawn so far.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (this.widgetMode) {
			this.viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
					Math.max(this.contentHeight,
							View.MeasureSpec.getSize(heightMeasureSpec)));

			requestLayout();
		}
	}

	protected void drawAgenda(Canvas canvas) {
		if (!this.widgetMode) {
			((PersonalCalendarMain) this.context).setActionBarTitle(getResources().getString(StringIds.agendaTitle));
		}

		// Captured before the loop, because the loop clears selectionStart and the check near the
		// end must still know an extension was pending.
		boolean scrollTopChanged = (this.selectionStart != null)
				|| (this.scrollTarget != null);

		// Row height in pixels: with fontSize 12 and density 2 it is (24 + 24) * 2 = 96. In widget
		// mode it is stretched so whole rows fill the view: 400 / (400 / 96) = 400 / 4 = 100.
		int totalItemHeight = (int) ((24.0F + this.fontSize * 2.0F) * this.density);
		if (this.widgetMode) {
			totalItemHeight = this.viewHeight
					/ (this.viewHeight / totalItemHeight);
		}
		int leftMargin = (int) ((24.0F + 2.0F * this.fontSize) * this.density);

		int scrollY = this.widgetMode ? 0
				: ((View) getParent()).getScrollY();

		int viewHeight = this.widgetMode ? this.context.getResources()
				.getDisplayMetrics().heightPixels : ((View) getParent())
				.getHeight();

		// Index of the topmost visible row: scrollY 250 with 96-pixel rows gives row 2.
		int offset = scrollY / totalItemHeight;

		if (this.scrollTarget != null) {
			offset = this.scrollPosition;
		}

		long dayToStartAt = 0L;
		// The row's day comes from an earlier pass. Without an entry, dayToStartAt stays 0 and
		// drawing starts at rangeStart in row 0.
		if (this.dayStartTimes.containsKey(Integer.valueOf(offset))) {
			dayToStartAt = ((Long) this.dayStartTimes.get(Integer
					.valueOf(offset))).longValue();
		}

		int position = 0;
		// Resuming at the day's first row keeps a day's events together even when the top visible
		// row falls mid-day.
		if (dayToStartAt > 0L) {
			position = ((Integer) this.dayFirstPositions.get(Long
					.valueOf(dayToStartAt))).intValue();
		}

		this.paint.setAntiAlias(true);

		if (this.rangeStart == null) {
			this.rangeStart = ((Calendar) this.todayCalendar.clone());
		}
		if (this.rangeEnd == null) {
			this.rangeEnd = ((Calendar) this.rangeStart.clone());
			this.rangeEnd.add(2, 12);
		}

		// Day cursor. Its time fields are zeroed so the keys written to dayFirstPositions are
		// midnight values and compareTo against the scroll and selection days can match.
		Calendar c = (Calendar) this.rangeStart.clone();
		if (dayToStartAt > 0L) {
			c.setTimeInMillis(dayToStartAt);
		}
		c.set(9, 0);
		c.set(11, 0);
		c.set(10, 0);
		c.set(12, 0);
		c.set(13, 0);
		c.set(14, 0);

		String firstMonth = monthYearFormat.format(Long
				.valueOf(this.rangeStart.getTimeInMillis()));

		// Both hit-test maps are rebuilt from the rows drawn in this pass only.
		this.eventRects.clear();
		this.eventRects2.clear();

		boolean done = false;
		boolean hitEnd = false;

		int selectionTopPosition = 0;
		int scrollTopPosition = 0;

		int lastMonth = c.get(2);
		int firstPosition = position;
		while (!done) {
			// Recorded before any event bumps position. A day with no events takes no row: its
			// left-column rectangle sits at the same position, and the next day draws over it.
			this.dayFirstPositions.put(Long.valueOf(c.getTimeInMillis()),
					Integer.valueOf(position));

			// Day of week 1 (Sunday) and 7 (Saturday) get their own left-column colours.
			int widt = c.get(7);

			this.paint.setStrokeWidth(0.0F);
			this.paint.setStyle(Paint.Style.FILL);
			switch (widt) {
			case 1:
				this.paint.setColor(Color.rgb(255, 222, 189));
				break;
			case 7:
				this.paint.setColor(Color.rgb(204, 204, 255));
				break;
			default:
				this.paint.setColor(Color.rgb(250, 250, 250));
			}

			if (this.dimMode > 0) {
				if (c.compareTo(this.todayCalendar) == 0)
					this.paint.setAlpha(80);
				else
					this.paint.setAlpha(32);
			} else {
				this.paint.setAlpha(255);
			}

			canvas.drawRect(0.0F, position * totalItemHeight + 1,
					leftMargin, (position + 1) * totalItemHeight - 1, this.paint);

			Iterable events = null;
			boolean firstInDay = true;

			// Each day gets three passes, and each accepted event takes one row mapped to this
			// day: first the events starting today (hasStarted true), then recurring events unless
			// hideLongEvents is set, then the events ending today.
			events = this.eventSource.getEventsOnDay(c);
			Iterator<ArrayList<CalendarEvent>> it = events.iterator();
			while (it.hasNext()) {
				ArrayList<CalendarEvent> events2 = (ArrayList<CalendarEvent>) it
						.next();
				for (CalendarEvent event : events2) {
					if ((!event.localOnly) && (!isFilteredHere(event))) {
						drawEvent(event, totalItemHeight, position, c, canvas,
								firstInDay, true);

						this.dayStartTimes
								.put(Integer.valueOf(position), Long.valueOf(c
										.getTimeInMillis()));

						position++;
						firstInDay = false;
					}
				}
			}
			if (!this.hideLongEvents) {
				events = this.eventSource.getRecurringEventsOnDay(c);
				it = events.iterator();
				while (it.hasNext()) {
					ArrayList<CalendarEvent> events2 = (ArrayList<CalendarEvent>) it
							.next();
					for (CalendarEvent event : events2) {
						if ((!event.localOnly) && (!isFilteredHere(event))) {
							drawEvent(event, totalItemHeight, position, c,
									canvas, firstInDay, false);

							this.dayStartTimes.put(Integer.valueOf(position),
									Long.valueOf(c.getTimeInMillis()));

							position++;
							firstInDay = false;
						}
					}
				}
			}
			events = this.eventSource.getEndEventsOnDay(c);
			it = events.iterator();
			while (it.hasNext()) {
				ArrayList<CalendarEvent> events2 = (ArrayList<CalendarEvent>) it
						.next();
				for (final CalendarEvent event : events2) {

					// For example, in a zone one hour ahead of UTC an event ending at 23:00 UTC
					// ends at local 00:00. The remainder is then 0 and the event gets no row here.
					long end = event.getEndMillis();
					TimeZone tz = event.getTimeZone2();

					// skip events that end exactly at local midnight
					if (((end + tz.getOffset(end)) % 86400000L > 0L)
							&& (!event.localOnly) && (!isFilteredHere(event))) {
						drawEvent(event, totalItemHeight, position, c, canvas,
								firstInDay, false);

						
						this.dayStartTimes.put(Integer.valueOf(position),
								Long.valueOf(c.getTimeInMillis()));

						position++;
						firstInDay = false;
					}
				}
			}

			// Row after the old end day's events. It decides whether the pending scroll has
			// anything below it.
			if ((this.scrollTarget != null)
					&& (c.compareTo(this.scrollTarget) == 0)) {
				scrollTopPosition = position;
			}

			// The selection check below runs after this advance, so selectionTopPosition is the
			// row where the old start day begins.
			c.add(6, 1);

			c.compareTo(this.todayCalendar);

			// Clearing it records the row once, and onFilterChanged cannot extend backward again
			// until this happens.
			if ((this.selectionStart != null)
					&& (c.compareTo(this.selectionStart) == 0)) {
				this.selectionStart = null;
				selectionTopPosition = position;
			}

			// A new month gets a 2-pixel line across the full width at the top of its first row.
			int month = c.get(2);
			if (month != lastMonth) {
				lastMonth = month;

				this.paint.setStrokeWidth(2.0F);
				this.paint.setColor(-12303292);
				canvas.drawLine(0.0F, position * totalItemHeight,
						getWidth(), position * totalItemHeight, this.paint);

				this.paint.setStrokeWidth(0.0F);
			}

			if (!firstInDay) {
				this.paint.setColor(-12303292);
				canvas.drawLine(0.0F, position * totalItemHeight,
						getWidth(), position * totalItemHeight, this.paint);
			}

			// stop once two screens' worth of rows have been drawn
			if ((position - firstPosition) * totalItemHeight > viewHeight * 2) {
				done = true;
			}

			// The walk ends on the first day not before rangeEnd. hitEnd tells the height step
			// that the whole range has been laid out.
			if (c.before(this.rangeEnd))
				continue;
			done = true;
			hitEnd = true;
		}

		// Last row index drawn. The next pass starts here if a forward extension is pending.
		this.scrollPosition = (position - 1);
		this.scrollTarget = null;

		String lastMonth2 = monthYearFormat.format(Long
				.valueOf(this.rangeEnd.getTimeInMillis()));
		String yearText = firstMonth + " - " + lastMonth2;

		if (!this.widgetMode) {
			((PersonalCalendarMain) this.context).setActionBarTitle(yearText);
		}
		// If an extension was pending but selectionTopPosition stayed 0 and no rows followed
		// scrollTopPosition, the height and scroll steps are skipped and needsScroll stays set for
		// a later pass.
		if (scrollTopChanged && selectionTopPosition <= 0
				&& (scrollTopPosition <= 0 || position - scrollTopPosition <= 0)) {
			return;
		}

		// At the end of the range the height matches the rows exactly: 50 rows of 96 pixels give
		// 4800. Otherwise the height only grows, by one extra screen, so the ScrollView can scroll
		// further and trigger another pass.
		if (hitEnd) {
			if (this.contentHeight != position * totalItemHeight) {
				this.contentHeight = (position * totalItemHeight);
				measure(getWidth(), this.contentHeight);
			}
		} else if (this.contentHeight < position * totalItemHeight) {
			this.contentHeight = (position * totalItemHeight + viewHeight);
			measure(getWidth(), this.contentHeight);
		}

		// Posting runs the scroll after the layout that applies the new height.
		if (this.needsScroll) {
			ScrollView parent = (ScrollView) getParent();
			parent.post(new AgendaScrollRunnable(this, parent));

			this.needsScroll = false;
		}
	}

	/**
	 * Draws one event row at position and returns whether the event passed the visibility filters.
	 * A rejected event draws nothing, stores no rectangle and leaves selectedY unchanged.
	 */
	protected boolean drawEvent(CalendarEvent event, int totalItemHeight,
			int position, Calendar c, Canvas canvas, boolean firstInDay,
			boolean hasStarted) {
		boolean eventDisplayed = false;

		// Confidential or declined events show only with showCancelledEvents. Visibility 1 is
		// dropped under hideFreeEvents, and isShownIn must pass as well.
		if (((this.showCancelledEvents) || ((!event.isConfidential()) && (!event
				.isDeclined())))
				&& ((!this.hideFreeEvents) || (event.getVisibility() != 1))
				&& (event.isShownIn(this.context, this.ignoreImportedContacts,
						this.hideFreeEvents, this.showCancelledEvents,
						this.widgetMode, this.eventSource))){
			eventDisplayed = true;

			if (event == this.selectedEvent) {
				this.selectedY = (position * totalItemHeight);
			}

			int leftMargin = (int) ((24.0F + 2.0F * this.fontSize) * this.density);

			int currentMonth = c.get(2);

			// Only the day's first event draws the date column: weekday, the bold day of month,
			// the month name and the year. With fontSize 12 the small text is 12 * 5 / 9 + 2 =
			// 8.67 and the day number 12 * 10 / 9 + 3 = 16.33, times density.
			if (firstInDay) {
				this.paint.setColor(this.dimMode > 0 ? -3355444 : -12303292);

				this.paint.setTypeface(normalTypeface);
				this.paint.setTextAlign(Paint.Align.CENTER);
				this.paint.setTextSize((this.fontSize * 5.0F / 9.0F + 2.0F)
						* this.density);

				canvas.drawText(weekdayFormat.format(c.getTime()), leftMargin / 2,
						position * totalItemHeight
								+ (float) (0.8F * this.density * this.fontSize),
						this.paint);

				this.paint.setTypeface(boldTypeface);
				this.paint.setTextSize((this.fontSize * 10.0F / 9.0F + 3.0F)
						* this.density);

				canvas.drawText(String.valueOf(c.get(5)), leftMargin / 2,
						position * totalItemHeight + totalItemHeight / 2 + this.fontSize
								* 0.2F, this.paint);

				this.paint.setTypeface(normalTypeface);
				this.paint.setTextSize((this.fontSize * 5.0F / 9.0F + 2.0F)
						* this.density);

				this.paint.setTextAlign(Paint.Align.CENTER);

				canvas.drawText(monthFormat2.format(c.getTime()), leftMargin / 2,
						(position + 1) * totalItemHeight - this.fontSize * 1.1F
								* this.density, this.paint);

				this.paint.setTypeface(normalTypeface);
				this.paint.setTextSize((this.fontSize * 5.0F / 9.0F + 2.0F)
						* this.density);

				canvas.drawText(String.valueOf(c.get(1)), leftMargin / 2,
						(position + 1) * totalItemHeight - this.fontSize / 2.0F,
						this.paint);
			} else {
				// Later events of the same day get a separator that starts 20 pixels right of the
				// date column.
				this.paint.setColor(-12303292);
				canvas.drawLine(leftMargin + 20, position * totalItemHeight,
						getWidth(), position * totalItemHeight, this.paint);
			}

			this.paint.setAntiAlias(false);
			// Calendar.MONTH counts from 0, so consecutive months alternate between the two
			// shades.
			if (currentMonth % 2 == 0) {
				this.paint.setColor(Color.rgb(240, 240, 240));
			} else {
				this.paint.setColor(Color.rgb(254, 254, 254));
			}

			if (this.dimMode > 0) {
				if (c.compareTo(this.todayCalendar) == 0)
					this.paint.setAlpha(80);
				else {
					this.paint.setAlpha(32);
				}

			} else {
				this.paint.setAlpha(255);
			}

			canvas.drawRect(leftMargin,
					position * totalItemHeight + 1,
					getWidth(),
					(position + 1) * totalItemHeight - 1,
					this.paint);

			this.paint.setAntiAlias(true);

			// Offset by the view's own scroll, as the touch coordinates in onTouch are, so lookups
			// compare like with like.
			RectF rect = new RectF(leftMargin + 20 + getScrollX(),
					position * totalItemHeight + 1 + getScrollY(), getWidth()
							+ getScrollX(), (position + 1) * totalItemHeight
							- 1 + getScrollY());

			this.paint.setTextSize((this.fontSize * 6.0F / 9.0F + 3.0F)
					* this.density);
			this.paint.setTypeface(boldTypeface);
			this.paint.setTextAlign(Paint.Align.LEFT);

			// Text colour precedence: the per-event text colour under automaticTextBlack, plain
			// black under allTextBlack, otherwise the event colour.
			int color = event.resolveColor(this.eventSource);
			this.paint.setColor(color);
			if (automaticTextBlack)
				this.paint.setColor(event.getTextColor(this.eventSource));
			else if (allTextBlack) {
				this.paint.setColor(-16777216);
			}

			if ((this.widgetMode) && (this.dimMode > 0) && (this.doubleTapPending)) {
				this.paint.setColor(ColorProfile.lightenColor(this.paint
						.getColor()));
			}

			// Falls back to the colour key, then to the untitled string. A colour key that is
			// empty but not null is used as is.
			String evtLabel = event.getDisplayTitle();
			if ((evtLabel == null) || (evtLabel.length() == 0)) {
				evtLabel = event.getColorKey();

				if (evtLabel == null) {
					evtLabel = getResources().getString(StringIds.noTitle);
				}
			}
			
			// hasStarted is true only in the first pass, so the row where the event begins gets
			// the start suffix and later rows get the continued one.
			if(this.hideLongEvents && event.allDay && event.getDays()>2)
			{
				if(hasStarted)
					evtLabel = evtLabel + " ("+getResources().getString(StringIds.longEventStart)+")";
				else 
					evtLabel = evtLabel + " ("+getResources().getString(StringIds.longEventContinued)+")";
			}

			canvas.drawText(evtLabel,
					leftMargin + 20,
					position * totalItemHeight + (2.0F + this.fontSize)
							* this.density, this.paint);

			this.paint.setTypeface(normalTypeface);
			this.paint.setColor(this.dimMode > 0 ? -3355444 : -12303292);
			String timeLabel = "";

			if (event.allDay) {
				if (event.getDays() > 1) {
					// The all-day end is exclusive, so one day is taken off: an event from day 1
					// to day 4 at 00:00 shows as day 1 - day 3, printed in UTC. A single-day
					// all-day event gets no time text.
					Calendar c2 = (Calendar) event.getEndCalendar().clone();
					c2.add(6, -1);
					SimpleDateFormat utcDateFormat = (SimpleDateFormat) dateFormat.clone();
					utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					timeLabel = getResources().getString(StringIds.allDay) + " ("
							+ utcDateFormat.format(event.getStartCalendar().getTime())
							+ " - " + utcDateFormat.format(c2.getTime()) + ")";
				}
			} else if (event.getDays() > 1) {
				timeLabel = timeFormat2.format(event.getStartCalendar()
						.getTime())
						+ " - "
						+ dateFormat.format(event.getEndCalendar().getTime())
						+ " "
						+ timeFormat2.format(event.getEndCalendar()
								.getTime());
			} else {
				timeLabel = timeFormat2.format(event.getStartCalendar()
						.getTime())
						+ " - "
						+ timeFormat2.format(event.getEndCalendar().getTime());
			}

			// The location follows after a slash, or stands alone when there is no time text.
			if (event.getLocation().length() > 0) {
				if (timeLabel.length() > 0) {
					timeLabel = timeLabel + " / ";
				}
				timeLabel = timeLabel + event.getLocation();
			}

			canvas.drawText(timeLabel,
					leftMargin + 20,
					position * totalItemHeight + (4.0F + this.fontSize * 2.0F)
							* this.density, this.paint);

			String desc = event.getDescription();
			if (desc != null) {
				// Only one line of description is drawn. breakText counts the characters that fit
				// between the text start and 5 pixels before the right edge, and the cut moves
				// earlier to the first newline among them.
				int length = this.paint.breakText(desc, true, getWidth()
						- (leftMargin + 20) - 5, null);
				int nlIndex = desc.substring(0, length).indexOf(10);
				if (nlIndex >= 0) {
					length = nlIndex;
				}
				canvas.drawText(
						desc.substring(0, length),
						leftMargin + 20,
						position * totalItemHeight + (3.0F * this.fontSize + 6.0F)
								* this.density, this.paint);
			}

			// The icon fills a square 23 density-pixels wide in the row's bottom-right corner.
			Bitmap icon = event.getIcon(this.eventSource);
			if (icon != null) {
				canvas.drawBitmap(icon, null, new RectF(getWidth() - 25.0F
						* this.density, (position + 1) * totalItemHeight - 25.0F
						* this.density, getWidth() - 2.0F * this.density,
						(position + 1) * totalItemHeight - 2.0F * this.density),
						this.paint);
			}

			// Stored for displayed events only, in both directions: rect to event for touch
			// lookups, event to rect for the highlight in onDraw.
			this.eventRects.put(rect, event);
			this.eventRects2.put(event, rect);
		}
		return eventDisplayed;
	}

	/**
	 * The highlight is drawn after the rows so it overlays them. It is widened to the left edge to
	 * cover the date column, and alpha returns to 255 for the shared paint's next use.
	 */
	protected void onDraw(Canvas canvas) {
		drawAgenda(canvas);

		if ((!this.widgetMode) && (this.markSelectedDay) && (this.selectedEvent != null)) {
			if (!this.selectedEvent.localOnly) {
				RectF rect = (RectF) this.eventRects2.get(this.selectedEvent);
				if (rect != null) {
					this.highlightRect.set(rect);

					this.highlightRect.left = 0.0F;
					this.paint.setColor(Color.rgb(143, 207, 255));
					this.paint.setAlpha(96);

					canvas.drawRect(this.highlightRect, this.paint);

					this.paint.setAlpha(255);
				}
			}
		}
	}

	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	public void setOrientation(int orientation) {
		invalidate();
	}

	/**
	 * Moves the range back to the selected day, dropping any extension, and redraws.
	 */
	public void refresh() {
		clearState();
		invalidate();
	}

	/**
	 * Every key ends in refresh, so any preference change also resets the range to the selected
	 * day.
	 */
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
		super.onSharedPreferenceChanged(preferences, key);

		if (key.compareTo("agendaView_fontSize") == 0) {
			try {
				this.fontSize = Float.valueOf(preferences.getString(
						"agendaView_fontSize", "12")).floatValue();
			} catch (NumberFormatException e) {
				this.fontSize = 12;
			}

			invalidate();
		} else if (key.compareTo("agendaView_showEmptyDays") == 0) {
			this.preferences.getBoolean("agendaView_showEmptyDays", false);

			invalidate();
		} else if (key.compareTo("default_timeFormat") == 0) {
			try {
				this.timeFormat = Integer.valueOf(this.preferences.getString(
						"default_timeFormat", "0")).intValue();
			} catch (NumberFormatException e) {
				this.timeFormat = 0;
			}

			setTimeFormat(this.context, this.timeFormat);

			invalidate();
		}

		refresh();
	}

	/**
	 * On ACTION_DOWN the event under the finger becomes selected, or null when there is none.
	 * Scroll offsets are added to match the stored rectangles.
	 */
	public void onTouch(MotionEvent ev) {
		super.onTouch(ev);
		switch (ev.getAction()) {
		case 0:
			this.selectedEvent = getEventAt(ev.getX() + getScrollX(),
					ev.getY() + getScrollY());
			invalidate();
		}
	}

	/**
	 * An event whose getSelected is true opens the dialog. Otherwise the editor opens with -1 or 3
	 * as its last argument, depending on isNewServer.
	 */
	public final void showEventsDialog() {
		if (this.selectedEvent != null)
			if (this.selectedEvent.getSelected()) {
				showEventDialog(this.context, this.selectedEvent);
			} else {
				((PersonalCalendarMain) this.context).openEventEditor(
						this.selectedEvent,
						this.selectedCalendar,
						this.selectedEvent.isNewServer() ? -1 : 3);
			}
	}

	/**
	 * Extends the range by three months: backward with past, keeping the old start as
	 * selectionStart and clearing the selection, or forward, keeping the old end as scrollTarget.
	 * Neither direction extends again until drawAgenda consumes its marker.
	 */
	public final void onFilterChanged(boolean past) {
		if ((this.rangeStart == null) || (this.rangeEnd == null)) {
			return;
		}
		if (past) {
			if (this.selectionStart == null) {
				this.selectionStart = ((Calendar) this.rangeStart.clone());
				this.rangeStart.add(2, -3);
				this.selectedEvent = null;
			}
		} else if (this.scrollTarget == null) {
			this.scrollTarget = ((Calendar) this.rangeEnd.clone());
			this.rangeEnd.add(2, 3);
		}

		// Row numbers shift once days are added ahead of them, so both maps are cleared and later
		// draws rebuild them.
		if (this.dayStartTimes == null)
			this.dayStartTimes = new HashMap<Integer, Long>();
		else {
			this.dayStartTimes.clear();
		}
		if (this.dayFirstPositions == null)
			this.dayFirstPositions = new HashMap<Long, Integer>();
		else {
			this.dayFirstPositions.clear();
		}

		loadEvents(this.rangeStart.getTimeInMillis(), this.rangeEnd.getTimeInMillis());

		invalidate();
		// invalidate only schedules a draw, so setting the flag afterwards still reaches that
		// draw.
		this.needsScroll = true;
	}

	private class AgendaScrollRunnable implements Runnable {
		private ScrollView scrollView;

		public AgendaScrollRunnable(AgendaView agendaView, ScrollView scrollView) {
			this.scrollView = scrollView;
		}

		public void run() {
			this.scrollView.smoothScrollTo(0, AgendaView.this.selectedY);
		}
	}

	private class AgendaGestureListener extends GestureDetector.SimpleOnGestureListener {
		private AgendaGestureListener() {
		}

		/**
		 * Returning true lets the detector receive the rest of the gesture, including flings.
		 */
		public boolean onDown(MotionEvent evt) {
			AgendaView.this.scrolling = false;
			return true;
		}

		/**
		 * A fling counts as horizontal when its X speed is at least its Y speed. Returning false
		 * leaves the fling unconsumed.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (Math.abs(velocityX) < Math.abs(velocityY))
				AgendaView.this.scrolling = false;
			else {
				AgendaView.this.scrolling = true;
			}

			return false;
		}
	}
}
