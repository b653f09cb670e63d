/*
 * Renders one or more day columns of events on an hour grid whose height comes from viewHeight
 * rather than from the parent ScrollView, and turns touches into slot selection, scrolling, pinch
 * zoom and event dragging. Each onDraw paints the backgrounds and hour lines, then calls
 * layoutEvents, which refills per-column maps of rectangles, top/height order, lane groups and
 * lane counts. drawTimedEvent, drawSpanEvent and drawCalendarEvent read those maps to place each
 * event in its lane. While dragging, onTouch turns finger movement into dragOffsetMillis, which
 * the draw methods add to the event times, and on release a dialog decides what to do with it. The
 * drag state and the main working hours are static, so all instances share them.
 */
package de.meldaza.personalcalendar.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.meldaza.personalcalendar.HelpActivity;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.ErrorLogger;
import de.meldaza.personalcalendar.utils.PCalError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;

import unnamed.CalendarAccount;
import unnamed.CalendarEvent;
import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.StringIds;

/**
 * Shows the events of one day or one week on an hour grid inside a vertical ScrollView.
 */
public class DayView extends CalendarView {
	static final String TAG = DayView.class.getSimpleName();

	/**
	 * Position of the last ACTION_DOWN in modes 4 and 6. Later moves are compared with it to
	 * decide whether the parent may intercept the gesture.
	 */
	private float touchDownX;
	private float touchDownY;
	/**
	 * Column under the finger at ACTION_DOWN, computed as x * dayCount / width. It is static, so
	 * it is shared across instances. The drag day offset is the difference between touchColumn and
	 * this value.
	 */
	private static int touchStartColumn = 0;
	/**
	 * Raw y of the finger at ACTION_DOWN. The vertical drag offset is measured from this value.
	 */
	private static float touchStartY = 0;
	private static int touchColumn = 0;

	/**
	 * Last pinch factor applied by onSwipe. A new factor only takes effect when it differs from
	 * this value by more than 0.1.
	 */
	private float scale;
	/**
	 * Font size preferences are divided by 10 and multiplied by baseTextSize, so a value of 10
	 * draws text at baseTextSize.
	 */
	public float columnFontSize;
	public float dayFontSize;
	public float lastTouchX;
	public float lastTouchY;

	/**
	 * Main working hours, shaded differently from the rest of the day. They are static, so every
	 * instance shares them, and they become startHour and endHour while free time is hidden.
	 */
	private static int mainTimeStart;
	private static int mainTimeEnd;
	private boolean hideFreeTime;
	/**
	 * Visible hour range. The view height is split into endHour - startHour equal rows, which is
	 * 24 rows by default.
	 */
	public int startHour = 0;
	public int endHour = 24;
	/**
	 * Pixel height the view measures itself to. onSwipe, setOrientation, updateViewHeight and
	 * state restore change it, and onMeasure applies it.
	 */
	public int viewHeight;
	private boolean calendarColumns;
	private ScaleGestureDetector scaleDetector;
	/**
	 * Cleared by the first onDraw that finds today's column, so the automatic scroll to the
	 * current hour happens only once per instance.
	 */
	public boolean scrollToNow = true;

	/**
	 * True from resetTapCount on an editable selected event until the drag is resolved. While it
	 * is set, the selected event is drawn separately with the drag offset.
	 */
	static boolean dragging = false;
	private Timer longPressTimer;
	/**
	 * Shift of the dragged event in milliseconds: whole 15-minute steps from vertical movement
	 * plus whole days from column changes. In this class it is only reset to zero.
	 */
	static long dragOffsetMillis = 0;
	/**
	 * Checked together with dragOffsetMillis on release, and used by drawSpanEvent to keep drawing
	 * an event that has no lane group. This class only ever sets it to zero.
	 */
	static long dragDayOffsetMillis = 0;
	private boolean showColumnTime;
	// View Calculations
	private int dayCount;
	/**
	 * Seven maps, indexed by column, from each event to its laid-out base rectangle. layoutEvents
	 * rebuilds them on every draw pass.
	 */
	private ArrayList columnRectMaps = new ArrayList();
	/**
	 * Per column, a TreeMap from rectangle top to a TreeMap from height to event. Iterating it
	 * visits events by top and then by height, in ascending order, which is the order lane
	 * assignment needs.
	 */
	private ArrayList columnTimeMaps = new ArrayList();
	/**
	 * Per column, the lane group number assigned to each event. Events in one group share the
	 * column width.
	 */
	private ArrayList columnLaneMaps = new ArrayList();
	/**
	 * Per shown column, a map from lane group to its lane count. layoutEvents clears and refills
	 * it for every column it lays out.
	 */
	private ArrayList laneCounts = new ArrayList();
	/**
	 * Maps each laid-out rectangle to its zero-based lane index within its group.
	 */
	private HashMap rectLanes = new HashMap();
	private VelocityTracker velocityTracker = null;
	private boolean showTime = true;
	/**
	 * Set on ACTION_DOWN when the touch lies above the scroll view's top edge. navigateToSelected
	 * then opens the day's event list instead of a single event.
	 */
	private boolean touchAboveView;
	/**
	 * Static flags that limit the error screen to one launch for all instances, one flag for
	 * drawing and one for layout.
	 */
	private static boolean drawErrorReported = false;
	private static boolean layoutErrorReported = false;
	/**
	 * When true in mode 4, events covering a whole day are left out of layout and drawn in the
	 * grid only as an all-day strip, if at all. The caption view is invalidated whenever this flag
	 * changes.
	 */
	public static boolean showIntermediatesOnTop = true;
	/**
	 * Start of each drawn day column in milliseconds, filled by onDraw and read by
	 * setTouchPosition. An entry stays 0 until that column has been drawn, and a touch there then
	 * selects nothing.
	 */
	private long[] dayStartMillis;
	private ScrollView scrollView;

	/**
	 * Reads every display preference once. onSharedPreferenceChanged keeps them current
	 * afterwards.
	 */
	public DayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLongClickable(true);
		setBackgroundColor(Color.rgb(240, 240, 240));

		try {
			// Font sizes are stored as strings. An unparseable value falls back to 10, which draws
			// text at baseTextSize.
			columnFontSize = Float.valueOf(preferences.getString("weekView_fontSizeColumns", "10"));
		} catch (NumberFormatException nfe) {
			columnFontSize = 10.0f;
		}
		try {
			dayFontSize = Float.valueOf(preferences.getString("combiView_fontSizeDay", "10"));
		} catch (NumberFormatException nfe) {
			dayFontSize = 10.0f;
		}
		showColumnTime = preferences.getBoolean("weekView_columnTime", false);
		showIntermediatesOnTop = preferences.getBoolean("pref_showIntermediatesOnTop", true);
		hideFreeTime = preferences.getBoolean("dayView_hideFreeTime", false);
		calendarColumns = preferences.getBoolean("dayView_calendarColumns", false);
		gestureDetector = new GestureDetector(context, new DayGestureListener(this));
		scaleDetector = new ScaleGestureDetector(context, new DayScaleListener(this));
		scale = 1.0f;
		// The initial height is the display height. onMeasure later forces the view to this
		// height.
		viewHeight = getResources().getDisplayMetrics().heightPixels;
		mainTimeStart = Integer.valueOf(preferences.getString("default_mainTimeStart", "8"));
		mainTimeEnd = Integer.valueOf(preferences.getString("default_mainTimeEnd", "17"));
		// With free time hidden, the grid only spans the main working hours; for example, 8 to 17
		// gives 9 hour rows.
		if (hideFreeTime) {
			startHour = mainTimeStart;
			endHour = mainTimeEnd;
		}
		showTime = preferences.getBoolean("weekView_showTime", true);
		dayStartMillis = new long[7];
		// One map of each kind for each of up to seven columns. layoutEvents and the draw methods
		// index them by column, so all seven must exist even when fewer columns are shown.
		for (int j = 0; j < 7; j++) {
			columnRectMaps.add(new HashMap());
			columnTimeMaps.add(new TreeMap());
			columnLaneMaps.add(new HashMap());
		}
	}

	public DayView(Context context) {
		// Chains to the three-argument constructor, which does all the setup.
		this(context, null);
	}	
	
	public DayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// States that are not a Bundle did not come from onSaveInstanceState here, so they are
		// passed to the superclass unchanged.
		if (!(state instanceof Bundle)) {
			super.onRestoreInstanceState(state);
			return;
		}

		Bundle b = (Bundle) state;
		Parcelable superState = b.getParcelable("mv_super_state");
		// Visibility and height are restored first. updateViewHeight then replaces the height with
		// the parent's current height whenever that height is positive, so the saved height only
		// survives while the parent has not been laid out.
		setVisibility(b.getInt("dv_visible"));
		viewHeight = b.getInt("dv_scrollHeight");

		new StringBuilder("onRestoreInstanceState: mViewHeight=").append(viewHeight);
		new StringBuilder("onRestoreInstanceState: viewWidth=").append(b.getInt("dv_width"));
		updateViewHeight();
		super.onRestoreInstanceState(superState);

		invalidate();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// Saves the superclass state together with visibility, the current height and the width.
		Bundle state = new Bundle();
		state.putParcelable("mv_super_state", super.onSaveInstanceState());
		state.putInt("dv_visible", getVisibility());
		state.putInt("dv_scrollHeight", viewHeight);
		state.putInt("dv_width", getWidth());
		return state;
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Outside widget mode, the measured height is forced to viewHeight (the display height if
		// it is zero) and the width is taken from the spec. In widget mode the default measurement
		// stays.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!widgetMode) {
			if (viewHeight == 0) {
				viewHeight = getResources().getDisplayMetrics().heightPixels;
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), viewHeight);
			requestLayout();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The parent must be a ScrollView. Posting the scroll defers it until after the current
		// size change has been handled.
		ScrollView sv = (ScrollView) getParent();
		sv.post(new ScrollToHourRunnable(this, sv));
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Responsible for calculating the scale we need on the size of the height of the day view
	 */
	@Override
	public final boolean onSwipe(float scale) {
		// Factors that differ from the current one by 0.1 or less are ignored. The new height is
		// the display height times the factor, but never less than the parent height: a 1920 px
		// display at 1.5 gives 2880 px, while at 0.3 the parent height wins, so the grid always
		// fills the ScrollView.
		if (Math.abs(scale - this.scale) > 0.1) {
			viewHeight = Math.max((int) (getResources().getDisplayMetrics().heightPixels * scale), ((View) getParent()).getHeight());
			measure(getWidth(), viewHeight);
			this.scale = scale;
		}
		return true;
	}

	@Override
	public void setOrientation(int orientation) {
		// Landscape takes the ScrollView's height and portrait takes its width. The value is
		// stored without remeasuring.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			viewHeight = ((ScrollView) getParent()).getHeight();
		} else {
			viewHeight = ((ScrollView) getParent()).getWidth();
		}
	}	
	
	
	/**
	 * Prefers the parent ScrollView's current height and falls back to the display height while
	 * the parent still reports zero.
	 */
	public final void updateViewHeight() {
		final int t = ((ScrollView) getParent()).getHeight();
		if (t > 0) {
			viewHeight = t;
		} else {
			viewHeight = getResources().getDisplayMetrics().heightPixels;
		}
	}

	/**
	 * Removing the MonthView and adding it back moves it within its LinearLayout: to the end when
	 * top is true, or to index 0 otherwise.
	 */
	public void setMonthViewPosition(boolean top) {
		if (top) {
			final MonthView monthView = getMonthView();
			final LinearLayout layout = (LinearLayout) monthView.getParent();
			layout.removeView(monthView);
			layout.addView(monthView);
		} else {
			final MonthView monthView = getMonthView();
			final LinearLayout layout = (LinearLayout) monthView.getParent();
			layout.removeView(monthView);
			layout.addView(monthView, 0);
		}
	}

	/**
	 * Mode 6 shows the full date of the selected day. Every other mode shows the abbreviated month
	 * name in the default locale, followed by the year.
	 */
	private String formatTitle() {
		String rounded;
		if (getCalendarMode() == 6) {
			rounded = fullDateFormat.format(selectedCalendar.getTime());
		} else {
			SimpleDateFormat df = new SimpleDateFormat("MMM");
			rounded = df.format(selectedCalendar.getTime()) + ' ' + String.valueOf(selectedCalendar.get(Calendar.YEAR));
		}
		return rounded;
	}

	/**
	 * Truncates the given time to the start of its day and reloads the events around it
	 */
	@Override
	public final long measureEventTime(Calendar time) {
		// Truncates the current calendar to midnight of the given day, then reloads the
		// surrounding events through clearState. HOUR_OF_DAY is set after HOUR, so the 24-hour
		// field decides the result.
		getCurrentCalendar().setTimeInMillis(time.getTimeInMillis());
		getCurrentCalendar().set(Calendar.AM_PM, 0);
		getCurrentCalendar().set(Calendar.HOUR, 0);
		getCurrentCalendar().set(Calendar.HOUR_OF_DAY, 0);
		getCurrentCalendar().set(Calendar.MINUTE, 0);
		getCurrentCalendar().set(Calendar.SECOND, 0);
		getCurrentCalendar().set(Calendar.MILLISECOND, 0);
		clearState();
		return getCurrentCalendar().getTimeInMillis();
	}

	@Override
	public final long getTimeForRow(long time) {
		// Does the same as measureEventTime, but takes milliseconds: it moves the current calendar
		// to midnight of that day, reloads events and returns the midnight time.
		getCurrentCalendar().setTimeInMillis(time);
		getCurrentCalendar().set(Calendar.AM_PM, 0);
		getCurrentCalendar().set(Calendar.HOUR, 0);
		getCurrentCalendar().set(Calendar.HOUR_OF_DAY, 0);
		getCurrentCalendar().set(Calendar.MINUTE, 0);
		getCurrentCalendar().set(Calendar.SECOND, 0);
		getCurrentCalendar().set(Calendar.MILLISECOND, 0);
		clearState();
		return getCurrentCalendar().getTimeInMillis();
	}

	/**
	 * Loads the events from the middle of the previous month to the middle of the next month
	 */
	@Override
	protected final void clearState() {
		// Works on a clone so the current calendar is not moved. Setting the 15th before adding
		// months keeps month arithmetic from clamping, as it would from the 31st. The range runs
		// from the 15th of the previous month to the 15th of the next month.
		final Calendar calendar = (Calendar) getCurrentCalendar().clone();
		calendar.set(Calendar.DATE, 15);
		calendar.add(Calendar.MONTH, -1);
		final long firstDate = calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, 2);
		loadEvents(firstDate, calendar.getTimeInMillis());
	}

	/**
	 * return desired DateView
	 * 
	 * @return DateView
	 */
	private DateView getDateView() {
		// Both branches look up the view tagged "DateView" two levels above this view, so the
		// result depends on that exact nesting.
		if (getCalendarMode() == 2) {
			return (DateView) ((View) getParent().getParent()).findViewWithTag("DateView");
		} else {
			return (DateView) ((View) getParent().getParent()).findViewWithTag("DateView");
		}
	}

	/**
	 * return desired WeekCaptionView
	 * 
	 * @return WeekCaptionView
	 */
	private WeekCaptionView getWeekCaptionView() {
		// Looks up the caption view by tag two levels above this view.
		return (WeekCaptionView) ((View) getParent().getParent()).findViewWithTag("WeekCaptionView");
	}

	/**
	 * get MonthView from the view hierarchy
	 * @return MonthView object
	 */
	public final MonthView getMonthView() {
		// Relies on the MonthView sitting inside the ancestor five levels above this view. Any
		// change to that nesting breaks the lookup.
		return (MonthView) ((View) getParent().getParent().getParent().getParent().getParent()).findViewWithTag("MonthView");
	}

	/**
	 * Update title and adjust listview if user switches between days
	 * 
	 * @param direction
	 */
	@Override
	public final void onCalendarStep(int direction) {
		// In mode 6 the day moves forward by direction, with 0 treated as 1; the date view, month
		// view and selected date then follow. Modes 4 and 5 move forward by one week.
		switch (getCalendarMode()) {
		case 6:
			if (direction == 0) {
				direction = 1;
			}
			getCurrentCalendar().add(Calendar.DAY_OF_YEAR, direction);

			getDateView().updateToday(getCurrentCalendar());
			// The month view is reloaded around the new day and flagged for redraw so its
			// selection follows this view.
			getMonthView().measureEventTime(getCurrentCalendar());
			selectedCalendar.setTime(getCurrentCalendar().getTime());
			getMonthView().needsRedraw = true;
			getMonthView().invalidate();
			getDateView().invalidate();
			break;
		case 4:
			getCurrentCalendar().add(Calendar.WEEK_OF_YEAR, 1);
			final WeekCaptionView view1 = getWeekCaptionView();
			view1.onCalendarStep(direction);
			view1.invalidate();
			break;
		case 5:
			getCurrentCalendar().add(Calendar.WEEK_OF_YEAR, 1);
			break;
		}
	}

	/**
	 * Update title and adjust listview if user switches between days
	 * 
	 * @param direction
	 */
	@Override
	public final void onScrollChanged(int direction) {
		// In mode 6 the day moves back by direction days, or by one day when direction is 0; for
		// example, direction 2 moves back two days. Modes 4 and 5 move back one week.
		switch (getCalendarMode()) {
		case 6:
			getCurrentCalendar().add(Calendar.DAY_OF_YEAR, direction != 0 ? -direction : -1);

			getDateView().updateToday(getCurrentCalendar());
			getMonthView().measureEventTime(getCurrentCalendar());
			selectedCalendar.setTime(getCurrentCalendar().getTime());
			getDateView().invalidate();
			getMonthView().needsRedraw = true;
			getMonthView().invalidate();

			break;
		case 4:
			getCurrentCalendar().add(Calendar.WEEK_OF_YEAR, -1);
			final WeekCaptionView view1 = getWeekCaptionView();
			view1.onScrollChanged(direction);
			view1.invalidate();
			break;
		case 5:
			getCurrentCalendar().add(Calendar.WEEK_OF_YEAR, -1);
			break;
		}
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Today's column and the current time stay -1 until the column loop meets today. The red
		// time line is only drawn after that.
		int currentCol = -1;
		float currentHourMinute = -1, currentHour = -1;
		if (rectLanes == null) {
			return;
		}
		// Mode 4 sets the title to the week string and week number followed by formatTitle; mode 6
		// uses formatTitle alone. Outside widget mode the context is cast to PersonalCalendarMain
		// to set the title.
		switch (getCalendarMode()) {
		case 4:
			String title = getResources().getString(StringIds.week) + ' ' + getCurrentCalendar().get(Calendar.WEEK_OF_YEAR);
			if (!widgetMode) {
				((PersonalCalendarMain) context).setActionBarTitle(title + "   " + formatTitle());
			}
			break;
		case 6:
			if (!widgetMode) {
				((PersonalCalendarMain) context).setActionBarTitle(formatTitle());
			}
			break;
		}
		// Clear lists for redrawing
		eventRects.clear();
		// The drawn event rectangles are cleared first because each pass refills them. Text size
		// is the preference scaled by baseTextSize / 10; for example, 12 with baseTextSize 10
		// gives 12.
		final float textSize = (getCalendarMode() == 4 ? columnFontSize : dayFontSize) * baseTextSize / 10.0F;
		// Get the width of the screen
		final int textBoxWidth = getWidth();
		// hour height in pixel
		float hourPixels = (float) getHeight() / (endHour - startHour);
		// hourPixels is the view height divided by the visible hours; for example, 2400 px over 24
		// hours gives 100 px per hour. Without per-column hour labels, the left label strip grows
		// by 12 dp and events get only a 3 dp left inset.
		float columnTimeTextWidth = (int) ((getCalendarMode() == 4 ? (0.7f * baseTextSize) : 11.0F) * density);

		float eventInsets = (int) ((getCalendarMode() == 4 ? 20 : 30) * density);
		if (!showColumnTime) {
			columnTimeTextWidth += 12.0F * density;
			eventInsets = (int) (3.0F * density);
		}
		int rightInsets;
		if (getCalendarMode() == 4) {
			rightInsets = (int) (3.0F * density);
		} else {
			rightInsets = (int) (13.0F * density);
		}

		final int eventInsetTop = (int) ((getCalendarMode() == 4 ? 2 : 5) * density);
		// Mode 4 shows five columns when weekends are hidden and seven otherwise. Every other mode
		// shows a single column.
		dayCount = getCalendarMode() == 4 ? (hideWeekend ? 5 : 7) : 1;

		// The width left after the label strip is split evenly among the days, plus 1 px. For
		// example, (1080 - 33) / 7 + 1 ≈ 150.6 px per column.
		final float column = (textBoxWidth - columnTimeTextWidth) / dayCount + 1.0F;
		paint.setAntiAlias(true);
		final Typeface normal = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		final Typeface regular = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

		paint.setTypeface(normal);
		paint.setTextAlign(Paint.Align.CENTER);
		Calendar calendar = Calendar.getInstance();
		// Modes 4 and 6 start from the current calendar and all other modes from the selected
		// date. The start is truncated to midnight so it can be compared with todayCalendar.
		if (getCalendarMode() == 4 || getCalendarMode() == 6) {
			calendar.setTime(getCurrentCalendar().getTime());
		} else {
			calendar.setTime(selectedCalendar.getTime());
		}
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.AM_PM, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// With the weekend hidden the five columns run Monday to Friday, also where weeks start on
		// Sunday (from Sunday they would end on Thursday).
		final int dayWeekStartInt = widgetMode ? weekStart : (hideWeekend ? 1 : weekStartDay);
		// With weekends hidden and a week-start value of 0 or 1, a today that falls on a Saturday
		// or Sunday moves the shown week forward by one.
		if (getCalendarMode() == 4 && hideWeekend && (dayWeekStartInt == 0 || dayWeekStartInt == 1)) {
			if (todayCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				calendar.add(Calendar.WEEK_OF_YEAR, 1);
			} else if (todayCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				calendar.add(Calendar.WEEK_OF_YEAR, 1);
			}
		}
		// Steps back to the first day of the week, whose DAY_OF_WEEK is dayWeekStartInt + 1,
		// wrapping past Saturday to Sunday. For example, a Wednesday (4) with start value 1 gives
		// diff 3 and steps back 2 days to Monday (2).
		final int diff = calendar.get(Calendar.DAY_OF_WEEK) - dayWeekStartInt;
		if (getCalendarMode() == 4) {
			if (diff <= 0) {
				calendar.add(Calendar.DAY_OF_WEEK, -(7 + diff - 1));
			} else {
				calendar.add(Calendar.DAY_OF_WEEK, -(diff - 1));
			}

			calendar.set(Calendar.AM_PM, 0);
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// The caption view receives the computed first day so its headings match the columns.
			final WeekCaptionView weekCaptionView = (WeekCaptionView) ((View) getParent().getParent()).findViewWithTag("WeekCaptionView");
			weekCaptionView.setWeekStartDate(calendar);
			weekCaptionView.invalidate();
		}
		// Tracks the weekday of each column for its colors and wraps from 8 back to 1 (Sunday).
		int actDate = calendar.get(Calendar.DAY_OF_WEEK);
		final Calendar temp = (Calendar) calendar.clone();
		// Draw the columns:
		for (int i = 0; i < dayCount; i++) {
			int dayColor1;
			int dayColor2;
			switch (actDate) {
			case Calendar.SATURDAY:
				dayColor1 = ColorProfile.currentProfile.getSaturdayDarkColor();
				dayColor2 = ColorProfile.currentProfile.getSaturdayColor();
				break;
			case Calendar.SUNDAY:
				dayColor1 = ColorProfile.currentProfile.getSundayDarkColor();
				dayColor2 = ColorProfile.currentProfile.getSundayColor();
				break;
			default:
				dayColor1 = ColorProfile.currentProfile.weekday1DarkColor;
				dayColor2 = ColorProfile.currentProfile.weekday1Color;
				break;
			}
			// Today's column gets the active colors and records the current hour, relative to
			// startHour, and minute for the red line. The first time this happens, a scroll to
			// that hour is posted.
			if (temp.compareTo(todayCalendar) == 0) {
				dayColor1 = ColorProfile.currentProfile.getActiveDarkColor();
				dayColor2 = ColorProfile.currentProfile.getActiveColor();
				final Calendar now = Calendar.getInstance();
				currentHour = now.get(Calendar.HOUR_OF_DAY) - startHour;
				currentHourMinute = now.get(Calendar.MINUTE);
				if (scrollToNow) {
					scrollToNow = false;
					final ScrollView sv = (ScrollView) getParent();
					sv.post(new ScrollToTimeRunnable(this, sv, (int) currentHour));
				}
				currentCol = i;
			}

			actDate++;
			if (actDate == 8) {
				actDate = 1;
			}
			temp.add(Calendar.DAY_OF_YEAR, 1);
			// When the main time starts after it ends, the dark and light colors trade places
			// between the outer bands and the main band.
			final boolean startIsAfterEnd = (mainTimeStart > mainTimeEnd);

			// shading outside of the main working hours
			paint.setAntiAlias(false);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(startIsAfterEnd ? dayColor2 : dayColor1);
			// dimMode 1 draws the shading at alpha 48, dimMode 2 at alpha 16, and 0 draws it
			// opaque.
			if (dimMode > 0) {
				paint.setAlpha(dimMode == 1 ? 48 : 16);
			} else {
				paint.setAlpha(255);
			}
			if (dimMode != 2 || currentCol == i && getCalendarMode() != 6) {
				// The first column starts at x 0, so its shading also covers the hour-label strip.
				canvas.drawRect(i == 0 ? 0.0F : columnTimeTextWidth + i * column, 0.0F, (i + 1) * column + columnTimeTextWidth - 1.0F,
									(mainTimeStart - startHour) * hourPixels, paint);
				canvas.drawRect(i == 0 ? 0.0F : columnTimeTextWidth + i * column, (mainTimeEnd - startHour) * hourPixels,
									(i + 1) * column + columnTimeTextWidth - 1.0F, getHeight(), paint);
			}
			// shading of the main working hours
			paint.setColor(startIsAfterEnd ? dayColor1 : dayColor2);
			if (dimMode > 0) {
				paint.setAlpha(dimMode == 1 ? 48 : 16);
			} else {
				paint.setAlpha(255);
			}
			canvas.drawRect(i == 0 ? 0.0F : columnTimeTextWidth + i * column, (mainTimeStart - startHour) * hourPixels,
								(i + 1) * column + columnTimeTextWidth - 1.0F, (mainTimeEnd - startHour) * hourPixels, paint);

			paint.setAntiAlias(true);
			// DRAW TIME INDICATOR
			paint.setStrokeWidth(0.0F);
			// Line j lies at the bottom of hour row j. In widget mode only every second hour gets
			// the full line, and labels are drawn only for odd j.
			paint.setColor(Color.DKGRAY);
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTypeface(regular);
			paint.setTextSize(baseTextSize * density);
			for (int j = 1; j <= endHour - startHour; j++) {
				if ((!widgetMode) || (j % 2 == 0)) {
					paint.setAntiAlias(false);
					// HOUR LINES
					if (j != 24) {
						paint.setColor(dimMode == 2 ? Color.LTGRAY : Color.GRAY);
						canvas.drawLine(i * column, j * hourPixels, (i + 1) * column + columnTimeTextWidth - 1.0F, j * hourPixels, paint);
						// draw half hour lines, and quarter hour lines on tall hours
						if (!widgetMode) {
							// The half-hour line is drawn half an hour below line j, inside the
							// next row, and starts after the label area.
							paint.setColor(dimMode == 1 ? Color.GRAY : Color.LTGRAY);
							canvas.drawLine(i * column + 1.3F * columnTimeTextWidth, hourPixels / 2.0F + j * hourPixels,
												(i + 1) * column + columnTimeTextWidth - 5.0F * density, hourPixels / 2.0F + j * hourPixels, paint);
						}
						// Quarter-hour lines appear only when an hour is taller than 60 dp, so
						// short rows stay uncluttered.
						if (hourPixels > 60.0F * density) {
							if (!widgetMode) {
								paint.setColor(dimMode == 1 ? Color.GRAY : Color.LTGRAY);
								canvas.drawLine(i * column + 1.3F * columnTimeTextWidth, hourPixels / 4.0F + j * hourPixels,
													(i + 1) * column + columnTimeTextWidth - 5.0F * density, hourPixels / 4.0F + j * hourPixels, paint);
							}
							if (!widgetMode) {
								paint.setColor(dimMode == 1 ? Color.GRAY : Color.LTGRAY);
								canvas.drawLine(i * column + 1.3F * columnTimeTextWidth, (j + 1) * hourPixels - hourPixels / 4.0F,
													(i + 1) * column + columnTimeTextWidth - 5.0F * density, (j + 1) * hourPixels - hourPixels / 4.0F, paint);
							}
						}
					}

					paint.setColor(Color.DKGRAY);
				}
				if (widgetMode && (j % 2 == 1)) {
					paint.setColor(dimMode == 2 ? Color.LTGRAY : Color.GRAY);
					canvas.drawLine(i * column + 1.3F * columnTimeTextWidth, j * hourPixels, (i + 1) * column + columnTimeTextWidth - 5.0F * density,
										j * hourPixels, paint);
				}
				// hour labels
				if ((!widgetMode) || (j % 2 == 1)) {
					if (dimMode > 0) {
						paint.setColor(Color.LTGRAY);
					} else if (ColorProfile.contrastTextColor(dayColor2) == Color.WHITE) {
						paint.setColor(Color.LTGRAY);
					} else {
						paint.setColor(Color.DKGRAY);
					}
					paint.setAntiAlias(true);
					// The label belongs to the row that starts at (j - 1) * hourPixels. In 12-hour
					// format 13 becomes 1, and 0 becomes 12.
					int label = startHour + j - 1;
					if (!DateFormat.is24HourFormat(context)) {
						label %= 12;
					}
					if (label == 0 && !DateFormat.is24HourFormat(context)) {
						label += 12;
					}
					// With column times on, every column repeats the labels next to its left edge.
					// Otherwise only column 0 draws labels, right-aligned in the left strip, and
					// closes the strip with a 2 px double line.
					if (showColumnTime) {
						canvas.drawText(String.valueOf(label), i * column + columnTimeTextWidth + 14.0F * density, (j - 1) * hourPixels
											+ baseTextSize * density, paint);
						paint.setAntiAlias(false);
						canvas.drawLine(columnTimeTextWidth, 0.0F, columnTimeTextWidth, getHeight(), paint);
					} else {
						if (i == 0) {
							canvas.drawText(String.valueOf(label), columnTimeTextWidth - 4.0F * density, (j - 1) * hourPixels + baseTextSize * density, paint);
							paint.setAntiAlias(false);
							if (dimMode > 0) {
								paint.setColor(dimMode == 1 ? Color.GRAY : Color.DKGRAY);
							}
							canvas.drawLine(columnTimeTextWidth, 0.0F, columnTimeTextWidth, getHeight(), paint);
							canvas.drawLine(columnTimeTextWidth - 1.0F, 0.0F, columnTimeTextWidth - 1.0F, getHeight(), paint);
						}
					}
				}
			}
			paint.setAntiAlias(false);
			// Closes each column with a vertical line at its right edge.
			if (dimMode > 0) {
				paint.setColor(dimMode == 1 ? Color.GRAY : Color.LTGRAY);
			}
			// vertical lines
			canvas.drawLine((i + 1) * column + columnTimeTextWidth - 1.0F, 0.0F, (i + 1) * column + columnTimeTextWidth - 1.0F, getHeight(), paint);
		}

		int columnCounter = 0;
		ArrayList<CalendarAccount> calAccounts = null;
		Iterator<CalendarAccount> calendarIterator = null;
		int accountsSize = 1;
		// With calendar columns on, the accounts are sorted and each one gets an equal share of
		// every day column. Otherwise account stays null and accountsSize is 1.
		if (calendarColumns) {
			calAccounts = this.eventSource.getVisibleCalendars();
		}
		if (calendarColumns) {
			Collections.sort(calAccounts, new TimedEntryComparator(this));
		}
		if (calendarColumns) {
			calendarIterator = calAccounts.iterator();
		}
		if (calendarColumns) {
			accountsSize = calAccounts.size();
		}
		// Keeps the first day so each account's pass can start again from it.
		final Calendar tempCalendar = (Calendar) calendar.clone();
		// one pass per calendar when calendar columns are enabled, otherwise a single pass
		while (!calendarColumns || calendarIterator.hasNext()) {
			// With calendar columns on, the loop makes one pass per account and ends when the
			// accounts run out; otherwise the break at its end limits it to one pass. An empty
			// account list draws no events.
			CalendarAccount account = null;
			if (calendarColumns) {
				account = calendarIterator.next();
			}
			// Layout is recomputed for each pass so the maps hold only this account's events. It
			// gets a clone because it advances the day it is given.
			final int allEventsCalculated = layoutEvents((Calendar) calendar.clone(), eventInsets, column, columnTimeTextWidth, rightInsets, account);
			paint.setTextSize(density * textSize);

			for (int i = 0; i < dayCount; i++) {
				Collection events;

				calendar.get(Calendar.DAY_OF_WEEK);
		        // Recorded here so that setTouchPosition can map a touched column back to its day.
		        dayStartMillis[i] = calendar.getTimeInMillis();

				paint.setTextAlign(Paint.Align.LEFT);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL);
				// Each day is drawn in three passes: events from getDayEvents through
				// drawTimedEvent, span events through drawSpanEvent, and whole-day events through
				// drawCalendarEvent. All three skip cancelled or declined events (unless shown),
				// filtered events, availability 1 when free events are hidden, other accounts'
				// events, and the dragged event.
				events = this.eventSource.getEventsOnDay(calendar);
				try {
					for (Iterator iterator = events.iterator(); iterator.hasNext();) {
						final ArrayList events2 = (ArrayList) iterator.next();
						for (Iterator iterator1 = events2.iterator(); iterator1.hasNext();) {
							final CalendarEvent event = (CalendarEvent) iterator1.next();
							if (!showCancelledEvents && (event.isConfidential() || event.isDeclined())) {
								continue;
							}
							if (isFilteredHere(event)) {
								continue;
							}
							if (hideFreeEvents && event.getVisibility() == 1) {
								continue;
							}
							if (account != null && account.id != event.calendar.id) {
								continue;
							}
							if ((event == selectedEvent) && dragging) {
								continue;
							}
							drawTimedEvent(event, canvas, i, columnTimeTextWidth, rightInsets, column, eventInsets, hourPixels, columnCounter, accountsSize, textSize, eventInsetTop);
						}
					}
					// The dragged event is skipped in the lists and drawn last, in the column
					// where the drag began, so it stays on top.
					if (selectedEvent != null && dragging && i == touchStartColumn) {
						drawTimedEvent(selectedEvent, canvas, i, columnTimeTextWidth, rightInsets, column, eventInsets, hourPixels, columnCounter, accountsSize, textSize, eventInsetTop);
					}
				} catch (ConcurrentModificationException e) {
					// A list changed while iterating leaves this day partly drawn, and drawing
					// continues with the next pass.
					System.err.println("Concurrent Modication in DayView");
				}
				// DRAW SPANNING EVENTS
				events = this.eventSource.getEndEventsOnDay(calendar);
				// The end piece of a dragged multi-day event is drawn in its last column, counted
				// from the start column, and only when that column lies right of the start.
				try {
					for (Iterator iterator = events.iterator(); iterator.hasNext();) {
						final ArrayList events2 = (ArrayList) iterator.next();
						final int rcCount = events2.size();
						for (Iterator iterator1 = events2.iterator(); iterator1.hasNext();) {
							final CalendarEvent event = (CalendarEvent) iterator1.next();
							if (!showCancelledEvents && (event.isConfidential() || event.isDeclined())) {
								continue;
							}
							if (isFilteredHere(event)) {
								continue;
							}
							if (hideFreeEvents && event.getVisibility() == 1) {
								continue;
							}
							if (account != null && account.id != event.calendar.id) {
								continue;
							}
							if ((event == selectedEvent) && dragging) {
								continue;
							}
							drawSpanEvent(event, canvas, i, columnTimeTextWidth, rightInsets, column, eventInsets, hourPixels, columnCounter, accountsSize, eventInsetTop, rcCount);
						}
					}
					if (selectedEvent != null && dragging && i == touchStartColumn + selectedEvent.getDays() - 1 && i > touchStartColumn) {
						drawSpanEvent(selectedEvent, canvas, i, columnTimeTextWidth, rightInsets, column, eventInsets, hourPixels, columnCounter, accountsSize, eventInsetTop, 1);
					}
				} catch (ConcurrentModificationException e) {
				} catch (NullPointerException e) {
					// A null during span drawing is logged. Once for all instances, it opens the
					// error screen with the saved error log and device and firmware details.
					new StringBuilder("onDraw: allEventsCalculated=").append(allEventsCalculated).append(" actDate=").append(calendar.getTimeInMillis()).append(" i=").append(i).append(" mDragging=").append(dragging)
							.append(" mHideWeekend=").append(hideWeekend).append(" mDays=").append(dayCount).append(" mWidgetMode=").append(widgetMode);
					ErrorLogger.log(e);
					// report this error only once
					if (context instanceof PersonalCalendarMain && !drawErrorReported) {
						final StringBuilder extraText = new StringBuilder(HelpActivity.readErrorLog().toString());
						extraText.append("------------------------------------\n");
						extraText.append("Device\n\n");
						extraText.append("Brand: ").append(Build.BRAND).append('\n');
						extraText.append("Device: ").append(Build.DEVICE).append('\n');
						extraText.append("Model: ").append(Build.MODEL).append('\n');
						extraText.append("Id: ").append(Build.ID).append('\n');
						extraText.append("Product: ").append(Build.PRODUCT).append('\n');
						extraText.append("------------------------------------\n\n");
						extraText.append("------------------------------------\n");
						extraText.append("Firmware\n\n");
						extraText.append("SDK: ").append(Build.VERSION.SDK).append('\n');
						extraText.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
						extraText.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append('\n');
						extraText.append("------------------------------------\n\n");
						final Intent rt = new Intent(context, PCalError.class);
						rt.putExtra("Error", extraText.toString());
						rt.putExtra("expected", true);
						rt.putExtra("message", context.getString(StringIds.unexpectedError));
						rt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						rt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(rt);
						drawErrorReported = true;
					}
				}
				// DRAW EVENTS COVERING THE WHOLE DAY
				events = this.eventSource.getRecurringEventsOnDay(calendar);
				// The dragged event's full-height bars are drawn only in the columns strictly
				// between its first and last day.
				try {
					for (Iterator iterator = events.iterator(); iterator.hasNext();) {
						final ArrayList events2 = (ArrayList) iterator.next();
						for (Iterator iterator1 = events2.iterator(); iterator1.hasNext();) {
							final CalendarEvent event = (CalendarEvent) iterator1.next();
							if (!showCancelledEvents && (event.isConfidential() || event.isDeclined())) {
								continue;
							}
							if (isFilteredHere(event)) {
								continue;
							}
							if (hideFreeEvents && event.getVisibility() == 1) {
								continue;
							}
							if (account != null && account.id != event.calendar.id) {
								continue;
							}
							if ((event == selectedEvent) && dragging) {
								continue;
							}
							drawCalendarEvent(event, canvas, i, columnTimeTextWidth, rightInsets, column, eventInsets, hourPixels, columnCounter, accountsSize, eventInsetTop, calendar);
						}
					}
					if (selectedEvent != null && dragging && i < touchStartColumn + selectedEvent.getDays() - 1 && i > touchStartColumn) {
						drawCalendarEvent(selectedEvent, canvas, i, columnTimeTextWidth, rightInsets, column, eventInsets, hourPixels, columnCounter, accountsSize, eventInsetTop, calendar);
					}
				} catch (ConcurrentModificationException e) {
					System.err.println("Concurrent Modication in DayView");
				}
				// Moves to the next column's day. Every pass above reads its events by this
				// calendar.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			if (calendarColumns) {
				// The next account starts again at the first day and is drawn one account width
				// further right, through columnCounter.
				columnCounter++;
				calendar = (Calendar) tempCalendar.clone();
			} else {
				break;
			}
		}
		// Draw the current time line:
		if (!widgetMode) {
			// The red line sits at the current hour plus minutes / 60 rows. For example, 14:30
			// with startHour 8 lies 6.5 hour rows down, across today's column only.
			paint.setColor(Color.RED);
			if (currentCol >= 0) {
				canvas.drawLine(columnTimeTextWidth + currentCol * column, (currentHourMinute / 60.0F + currentHour) * hourPixels,
									columnTimeTextWidth + (currentCol + 1) * column, (currentHourMinute / 60.0F + currentHour) * hourPixels, paint);
			}
		}

	}

	/**
	 * Draws an event that starts on the given day column, with its time and details text.
	 */
	private void drawTimedEvent(final CalendarEvent calEvent, Canvas canvas, final int column, final float timeColumnWidth, final float rightInsets, final float column2, final float eventInsets,
			final float hourPixels, final int j, final int accountsSize, final float textSize, float eventInsetTop) {
		// column is the day index, column2 the column width, and j the account index. With all
		// text black, the event outline is derived from black instead of the event color.
		int rectColor;
		if (allTextBlack) {
			rectColor = Color.BLACK;
		} else {
			rectColor = calEvent.resolveColor(eventSource);
		}
		final float[] colors = new float[3];
		float[] textWidth = new float[1];
		// A day marker tints the whole column at alpha 0x30, beneath the event itself.
		if (calEvent.hasUsableColor(eventSource)) {
			paint.setColor(calEvent.resolveColor(eventSource));
			paint.setAlpha(0x30);
			canvas.drawRect(column == 0 ? 0.0F : timeColumnWidth + column * column2, 0.0F, (column + 1) * column2 + timeColumnWidth - 1.0F, getHeight(), paint);
			paint.setAlpha(255);
		}
		if (calEvent.getKind() != 4 && calEvent.getVisibility() != 1) {
			// Tentative events and events with availability 1 use the italic typeface.
			paint.setTypeface(regularTypeface);
		} else {
			paint.setTypeface(italicTypeface);
		}
		if (!calEvent.allDay) {
			// Getting a reference to the rect corresponding to the event passed in
			RectF currentEventRect;
			// Works on a copy so the lane shift does not change the stored layout rectangle. Any
			// exception while fetching it ends the method, and the event is not drawn.
			RectF eventRect;
			try {
				eventRect = new RectF((RectF) ((HashMap) columnRectMaps.get(column)).get(calEvent));
				currentEventRect = (RectF) ((HashMap) columnRectMaps.get(column)).get(calEvent);
			} catch (Exception e) {
				return;
			}
			final Calendar startCal = Calendar.getInstance();
			float accountWidth;
			int additionalLaneCount;
			int eventLane;
			float laneWidth;
			// accountWidth is the usable column width divided among the accounts, and laneWidth
			// divides that among the lanes of the group. For example, 120 px with 2 accounts and 3
			// lanes gives 60 px and 20 px. If the lookup fails, the event takes one full-width
			// lane.
			try {
				final int laneGroup = (Integer) ((HashMap) columnLaneMaps.get(column)).get(calEvent);
				additionalLaneCount = (Integer) ((HashMap) laneCounts.get(column)).get(laneGroup);
				accountWidth = (column2 - eventInsets - rightInsets) / accountsSize;
				eventLane = (Integer) rectLanes.get(currentEventRect);
				laneWidth = accountWidth / additionalLaneCount;
			} catch (Exception e) {
				additionalLaneCount = 1;
				accountWidth = (column2 - eventInsets - rightInsets) / accountsSize;
				laneWidth = accountWidth / 1.0F;
				eventLane = 0;
			}
			// left adds the account offset and the lane offset to the base left. right leaves a 2
			// px gap only when the group has several lanes.
			eventRect.left = accountWidth * j + eventLane * laneWidth + eventRect.left;
			eventRect.right = eventRect.left + laneWidth - (additionalLaneCount > 1 ? 2 : 0);

			long outputMillis = calEvent.getStartCalendar().getTimeInMillis();
			int sDays = calEvent.getSpanDays();
			int textColor = calEvent.getContrastColor(this.eventSource, automaticTextContrast);
			int savedAlpha = 0xE0;
			int eventColor;
			// While dragged, the event is drawn green and rebuilt from its start shifted by
			// dragOffsetMillis. Otherwise the selected event is drawn blue. Both are drawn partly
			// transparent.
			if (calEvent == selectedEvent) {
				if (dragging) {
					eventColor = Color.rgb(47, 127, 47);
					paint.setAlpha(208); // Draw moving events a bit transparent so user can see what's behind them.
					outputMillis = dragOffsetMillis + outputMillis;
					sDays = calEvent.dayOffsetAt(dragOffsetMillis);
					startCal.setTimeInMillis(outputMillis);
					final float startTop = (startCal.get(Calendar.HOUR_OF_DAY) - startHour) * hourPixels;
					final float startBottom = startCal.get(Calendar.MINUTE) * hourPixels / 60.0F + startTop;
					int dayShift = 0;
					if (dragging && calEvent == selectedEvent) {
						// The day shift counts years times the year length plus the day-of-year
						// difference. For example, day 365 of a 365-day year moved to day 2 of the
						// next year gives 1 * 365 + (2 - 365) = 2.
						final int daysShiftYear = startCal.get(Calendar.YEAR) - calEvent.getStartCalendar().get(Calendar.YEAR);
						final int daysShiftDay = startCal.get(Calendar.DAY_OF_YEAR) - calEvent.getStartCalendar().get(Calendar.DAY_OF_YEAR);
						if (daysShiftYear > 0) {
							dayShift = daysShiftYear * calEvent.getStartCalendar().getActualMaximum(Calendar.DAY_OF_YEAR) + daysShiftDay;
						} else {
							dayShift = daysShiftYear * startCal.getActualMaximum(Calendar.DAY_OF_YEAR) + daysShiftDay;
						}
						startCal.setTimeInMillis(calEvent.getEndCalendar().getTimeInMillis() + dragOffsetMillis);
					} else {
						startCal.setTimeInMillis(calEvent.getEndCalendar().getTimeInMillis());
					}
					final int shiftedColumn = column + dayShift;
					final int endHourOffset = startCal.get(Calendar.HOUR_OF_DAY) - startHour;
					// When the shifted event spans more than one day, its bottom stretches to the
					// last visible hour.
					final float endTop = (sDays > 1 ? endHour : endHourOffset) * hourPixels;
					final float endBottom = startCal.get(Calendar.MINUTE) * hourPixels / 60.0F + endTop;
					eventRect = new RectF(shiftedColumn * column2 + timeColumnWidth + eventInsets, startBottom, (shiftedColumn + 1) * column2 - rightInsets + timeColumnWidth,
										endBottom);
					// A drag that pushes an event across midnight gives it one span day. The part
					// after midnight is filled in the next column from the top down to the shifted
					// end.
					if (sDays == 1 && calEvent.getSpanDays() == 0) {
						paint.setColor(eventColor);
						canvas.drawRoundRect(new RectF((shiftedColumn + 1) * column2 + timeColumnWidth + eventInsets, 0.0F, (shiftedColumn + 2) * column2
																												- rightInsets + timeColumnWidth, endBottom), 3.0F, 3.0F, paint);

						Color.colorToHSV(rectColor, colors);
						colors[2] -= 0.3f;
						paint.setColor(Color.HSVToColor(colors));
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(2.0f);
						canvas.drawRoundRect(eventRect, 3.0F, 3.0F, paint);
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						paint.setStrokeWidth(0.0F);
					}
				} else {
					eventColor = Color.rgb(47, 47, 127);
					paint.setAlpha(208); // Draw moving events a bit transparent so user can see what's behind them.
				}
			} else {
				paint.setAntiAlias(false);
				paint.setAlpha(224);
				eventColor = rectColor;
			}

			int backgroundColor;
			// very short events get the height of one hour
			if (eventRect.top + hourPixels / 5.0F > eventRect.bottom) {
				eventRect.bottom = eventRect.top + hourPixels;
				savedAlpha = 0;
				backgroundColor = 0;
				textColor = eventColor;
			} else {
				backgroundColor = eventColor;
			}

			String text;
			// Multi-day events in mode 4 show weekday and time, and the others show hours and
			// minutes. Mode 4 omits the times when showTime is off. Location and description each
			// go on their own line.
			if (sDays > 1 && getCalendarMode() == 4) {
				text = calEvent.getDisplayTitle() + (getCalendarMode() != 4 || showTime ? (" (" + weekdayTimeFormat.format(calEvent.getStartCalendar().getTime()) + " - "
						+ weekdayTimeFormat.format(calEvent.getEndCalendar().getTime()) + ")\n") : "\n")
						+ calEvent.getLocation() + '\n'
						+ calEvent.getDescription();
			} else {
				text = calEvent.getDisplayTitle()
						+ (getCalendarMode() != 4 || showTime ? (" (" + hourMinuteLongFormat.format(calEvent.getStartCalendar().getTime()) + " - "
								+ hourMinuteLongFormat.format(calEvent.getEndCalendar().getTime()) + ')') : "")
								+ (calEvent.getLocation().length() > 0 ? '\n' + calEvent.getLocation() : "")
								+ (calEvent.getDescription().length() > 0 ? '\n' + calEvent.getDescription() : "");
			}
			// label with the new start time above the dragged event
			if (dragging && calEvent == selectedEvent) {
				// Draws a 40 × 20 dp box, 5 dp left of and 20 dp above the event's top-left
				// corner, showing the new start time.
				final Date outputDate = new Date(outputMillis);
				final float pixelsAbove = 5 * density;
				final float pixelsBelow = 20 * density;
				final float indicatorWidth = 40 * density;
				final float indicatorHeight = 20 * density;

				final RectF indicatorRect = new RectF(eventRect);
				indicatorRect.offset(-pixelsAbove, -pixelsBelow);
				indicatorRect.right = indicatorRect.left + indicatorWidth;
				indicatorRect.bottom = indicatorRect.top + indicatorHeight;
				paint.setColor(Color.LTGRAY);
				paint.setAlpha(128);
				canvas.drawRoundRect(indicatorRect, 3.0F, 3.0F, paint);
				paint.setColor(Color.BLACK);
				final String timeText = hourMinuteLongFormat.format(outputDate);
				canvas.drawText(timeText, indicatorRect.left + eventInsetTop, (widgetMode ? 2 : 1) + indicatorRect.top + density * textSize, paint);
			}
			// Draws the background first, then a 2 px outline in the event color with its HSV
			// brightness lowered by 0.3.
			paint.setColor(backgroundColor);
			paint.setAntiAlias(false);
			paint.setAlpha(savedAlpha);
			canvas.drawRoundRect(eventRect, 3.0F, 3.0F, paint); // Paint event background.
			Color.colorToHSV(rectColor, colors);
			colors[2] -= 0.3f;
			paint.setColor(Color.HSVToColor(colors));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0f);
			canvas.drawRoundRect(eventRect, 3.0F, 3.0F, paint);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(0.0F);
			paint.setColor(textColor);
			paint.setAntiAlias(true);

			int i;
			// Draws line after line while the next one still fits in the rectangle's height.
			// breakText counts the characters that fit the width, and a newline inside them ends
			// the line earlier, so the text wraps at both the width and its own line breaks.
			for (i = 0; text.length() > 0 && (widgetMode ? 2 : 5) + textSize + i * (3.0F + textSize) * density < eventRect.height(); i++) { // Print the event's details or all that fit.
				int len = paint.breakText(text, true, eventRect.width() - eventInsetTop - 2.0F, textWidth);
				// Caps the count at the remaining text length before taking substrings.
				if (len > text.length()) {
					len = text.length();
				}
				int newline = text.substring(0, len).indexOf(10);
				if (newline >= 0) {
					String subtext = text.substring(0, newline);

					canvas.drawText(subtext, eventRect.left + eventInsetTop, (widgetMode ? 2 : 1) + eventRect.top + density * textSize + i * (2.0F + textSize) * density, paint);
					text = text.substring(newline + 1);
				} else {
					String subtext = text.substring(0, len);

					canvas.drawText(subtext, eventRect.left + eventInsetTop, (widgetMode ? 2 : 1) + eventRect.top + density * textSize + i * (2.0F + textSize) * density, paint);
					text = text.substring(len);
				}
			}
			// read-only marker after the last text line
			if (!calEvent.isEditable()) {
				// The read-only icon goes right after the last drawn line, 8 dp past its measured
				// width, and is drawn only if it fits inside the rectangle. The i-- steps back to
				// that last line's index.
				final Drawable reminderDrawable = getResources().getDrawable(ResourceIds.readOnlyIcon);
				final float firstLine = (widgetMode ? 2 : 1) + eventRect.top + density * textSize;
				i--;
				int top = (int) (firstLine + i * (2.0F + textSize) * density);
				float left = eventRect.left + textWidth[0] + 8.0F * density;
				if ((textSize - 1.0F) * density + left < eventRect.right) {
					reminderDrawable.setBounds((int) left, (int) (top - (textSize - 3.0F) * density), (int) (left + (textSize - 1.0F) * density), (int) (top + density));
					reminderDrawable.draw(canvas);
				}
			}
			// The drawn rectangle, shifted by lane and drag, is stored with its event in
			// eventRects.
			eventRects.put(eventRect, calEvent);
		} else {
			// All-day events get no rectangle here. Outside mode 4, they tint a 15 dp strip at the
			// column's left edge.
			if (getCalendarMode() != 4) {
				paint.setColor(Color.rgb(47, 47, 127));
				paint.setAlpha(0x30);
				canvas.drawRect(new RectF(column * column2 + timeColumnWidth, 0.0F, column * column2 + timeColumnWidth + 15.0F * density, getHeight()), paint);
				paint.setAlpha(255);
			}
		}
	}

	/**
	 * Draws the end of an event spanning several days on its last day column.
	 */
	private void drawSpanEvent(final CalendarEvent calEvent, Canvas canvas, final int column, final float timeColumnWidth, final float rightInsets, final float column2, final float eventInsets,
			final float hourPixels, final int j, final int accountsSize, float eventInsetTop, int rcCount) {
		// Draws the piece of a multi-day, non-all-day event from the top of its column down to the
		// event's end. The stored layout rectangle is shifted in place, and layoutEvents rebuilds
		// it on the next pass.
		int eventColor;
		final float[] colors = new float[3];
		String subjectString;
		float[] textB = new float[1];
		if (allTextBlack) {
			eventColor = Color.BLACK;
		} else {
			eventColor = calEvent.resolveColor(eventSource);
		}

		if (calEvent.hasUsableColor(eventSource)) {
			paint.setColor(calEvent.resolveColor(eventSource));
			paint.setAlpha(0x30);
			canvas.drawRect(column == 0 ? 0.0F : timeColumnWidth + column * column2, 0.0F, (column + 1) * column2 + timeColumnWidth - 1.0F, getHeight(), paint);
			paint.setAlpha(255);
		}
		if (!calEvent.allDay && calEvent.getSpanDays() > 0) {
			// Getting a reference to the rect corresponding to the event passed in
			RectF eventRect = (RectF) ((HashMap) columnRectMaps.get(column)).get(calEvent);
			int laneGroup = 0;
			// An event without a lane group is not drawn, unless it is being dragged with a
			// nonzero day offset; it then uses group 0.
			try {
				laneGroup = (Integer) ((HashMap) columnLaneMaps.get(column)).get(calEvent);
			} catch (Exception e) {
				if (!dragging || dragDayOffsetMillis == 0) {
					return;
				}
			}
			int additionalLaneCount = 1;
			try {
				additionalLaneCount = (Integer) ((HashMap) laneCounts.get(column)).get(laneGroup);
			} catch (Exception e) {
			}
			final float accountWidth = (column2 - eventInsets - rightInsets) / accountsSize;
			final float laneWidth = accountWidth / additionalLaneCount;
			int eventLane = 0;
			try {
				eventLane = (Integer) rectLanes.get(eventRect);
			} catch (Exception e) {
			}
			// A missing rectangle becomes an empty one, so the lane shift below still has a base.
			if (eventRect == null) {
				eventRect = new RectF();
			}

			eventRect.left = eventLane * laneWidth + accountWidth * j + eventRect.left;
			eventRect.right = eventRect.left + laneWidth - (additionalLaneCount > 1 ? 2 : 0);

			final Calendar startCal = Calendar.getInstance();
			long outputMillis = calEvent.getEndCalendar().getTimeInMillis();
			int sDays = calEvent.getSpanDays();
			paint.setColor(eventColor);
			if (calEvent == selectedEvent) {
				if (dragging) {
					paint.setColor(Color.rgb(47, 127, 47));
					paint.setAlpha(208);
					// While dragging, both the start and the end are shifted by the offset and
					// converted to day shifts. If the end moves fewer days than the start, nothing
					// is drawn.
					sDays = calEvent.dayOffsetAt(dragOffsetMillis);
					final long endMillis = outputMillis + dragOffsetMillis;

					startCal.setTimeInMillis(calEvent.getStartCalendar().getTimeInMillis() + dragOffsetMillis);
					int daysShiftYear = startCal.get(Calendar.YEAR) - calEvent.getStartCalendar().get(Calendar.YEAR);
					int daysShiftDay = startCal.get(Calendar.DAY_OF_YEAR) - calEvent.getStartCalendar().get(Calendar.DAY_OF_YEAR);
					final int daysShift = daysShiftYear * startCal.getActualMaximum(Calendar.DAY_OF_YEAR) + daysShiftDay;
					startCal.setTimeInMillis(calEvent.getEndCalendar().getTimeInMillis() + dragOffsetMillis);
					daysShiftYear = startCal.get(Calendar.YEAR) - calEvent.getEndCalendar().get(Calendar.YEAR);
					daysShiftDay = startCal.get(Calendar.DAY_OF_YEAR) - calEvent.getEndCalendar().get(Calendar.DAY_OF_YEAR);
					final int daysShift2 = daysShiftYear * startCal.getActualMaximum(Calendar.DAY_OF_YEAR) + daysShiftDay;
					final int shiftedColumn = column + daysShift2;
					new StringBuilder("daysShift=").append(daysShift).append(" daysShift2=").append(daysShift2);
					if (daysShift2 < daysShift) {
						return;
					}
					startCal.setTimeInMillis(endMillis);

					final int hourOffset = startCal.get(Calendar.HOUR_OF_DAY) - startHour;
					final float pixelBottom = startCal.get(Calendar.MINUTE) * hourPixels / 60.0F + hourOffset * hourPixels;
					// The rebuilt rectangle ends at the shifted end time. Its right edge is
					// divided by rcCount, the size of the list the event came from.
					eventRect = new RectF(shiftedColumn * column2 + timeColumnWidth + eventInsets, hourOffset * hourPixels,
											((shiftedColumn + 1) * column2 - rightInsets) / rcCount + timeColumnWidth, pixelBottom);
					if (sDays > 0) {
						// A top of -5 pushes the rounded top corners above the view, so the piece
						// reads as continuing from the previous day.
						eventRect.top = -5.0F;
					}
				} else {
					paint.setColor(Color.rgb(47, 47, 127));
					paint.setAlpha(208);
				}
			} else {
				paint.setAlpha(160);
			}
			if (sDays > 1) {
				subjectString = calEvent.getDisplayTitle() + (" (" + weekdayTimeFormat.format(calEvent.getStartCalendar().getTime()) + " - "
						+ weekdayTimeFormat.format(calEvent.getEndCalendar().getTime()) + ')');
			} else {
				subjectString = calEvent.getDisplayTitle() + (" (" + hourMinuteLongFormat.format(calEvent.getStartCalendar().getTime()) + " - "
						+ hourMinuteLongFormat.format(calEvent.getEndCalendar().getTime()) + ')');
			}
			paint.setAntiAlias(false);
			paint.setAlpha(0xE0);
			canvas.drawRoundRect(eventRect, 3.0F, 3.0F, paint); // Paint event background.
			Color.colorToHSV(eventColor, colors);
			colors[2] -= 0.3f;
			paint.setColor(Color.HSVToColor(colors));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2.0f);
			canvas.drawRoundRect(eventRect, 3.0F, 3.0F, paint);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(0.0F);
			paint.setColor(calEvent.getContrastColor(this.eventSource, automaticTextContrast));
			int len = paint.breakText(subjectString, true, eventRect.width() - eventInsetTop - 2.0F, textB);
			paint.setAntiAlias(true);
			// The title and time range are drawn on one line, 13 px above the bottom, cut to the
			// rectangle's width.
			canvas.drawText(subjectString.substring(0, len), eventRect.left + eventInsetTop, eventRect.bottom - 13.0F, paint);
			eventRects.put(eventRect, calEvent);
		} else {
			if (getCalendarMode() != 4) {
				RectF eventRect = new RectF(column * column2 + timeColumnWidth, 0.0F, column * column2 + timeColumnWidth + 15.0F * density, getHeight());
				paint.setColor(Color.rgb(47, 47, 127));
				paint.setAlpha(0x30);
				canvas.drawRect(eventRect, paint);
				paint.setAlpha(255);
			}
		}
	}

	/**
	 * Draws a day that an event covers completely, as a full-height bar in the day column.
	 */
	private void drawCalendarEvent(final CalendarEvent calEvent, Canvas canvas, final int column, final float timeColumnWidth, final float rightInsets, final float column2, final float eventInsets,
			final float hourPixels, final int j, final int accountsSize, float eventInsetTop, final Calendar currentDayCal) {
		// Draws one whole-day bar for an event that covers the entire current day. All-day events
		// only get a tinted strip outside mode 4.
		int rectColor;
		if (allTextBlack) {
			rectColor = Color.BLACK;
		} else {
			rectColor = calEvent.resolveColor(eventSource);
		}
		if (calEvent.hasUsableColor(eventSource)) {
			paint.setColor(calEvent.resolveColor(eventSource));
			paint.setAlpha(0x30);
			canvas.drawRect(column == 0 ? 0.0F : timeColumnWidth + column * column2, 0.0F, (column + 1) * column2 + timeColumnWidth - 1.0F, getHeight(), paint);
			paint.setAlpha(255);
		}
		boolean draw2 = false;
		final Calendar startCal = Calendar.getInstance();
		if (calEvent.allDay) {
			if (getCalendarMode() != 4) {
				final RectF eventRect2 = new RectF(column * column2 + timeColumnWidth, 0.0F, column * column2 + timeColumnWidth + 15.0F * density, getHeight());
				paint.setColor(rectColor);
				paint.setAlpha(0x30);
				canvas.drawRect(eventRect2, paint);
				paint.setAlpha(0xE0);
			}
		} else if (!showIntermediatesOnTop || getCalendarMode() != 4) {
			RectF eventRect = (RectF) ((HashMap) columnRectMaps.get(column)).get(calEvent);

			int additionalLaneCount;
			float accountWidth;
			float laneWidth;
			try {
				// Uses the same lane geometry as drawTimedEvent, falling back to one full-width
				// lane if the lookup fails.
				final int laneGroup = (Integer) ((HashMap) columnLaneMaps.get(column)).get(calEvent);
				additionalLaneCount = (Integer) ((HashMap) laneCounts.get(column)).get(laneGroup);
				accountWidth = (column2 - eventInsets - rightInsets) / accountsSize;
				laneWidth = accountWidth / additionalLaneCount;
			} catch (Exception e) {
				accountWidth = (column2 - eventInsets - rightInsets) / accountsSize;
				additionalLaneCount = 1;
				laneWidth = accountWidth / 1.0F;
			}
			try {
				// A missing lane index means the layout is not complete yet. needsRedraw and
				// invalidate then request another pass, except for the event being dragged, which
				// is rebuilt below.
				eventRect.left = ((Integer) rectLanes.get(eventRect)).intValue() * laneWidth + accountWidth * j + eventRect.left;
			} catch (Exception e) {
				if (!dragging || calEvent != selectedEvent) {
					// get it to draw the view next time, once everything is on the view
					needsRedraw = true;
					invalidate();
					return;
				}
			}
			if (eventRect == null) {
				eventRect = new RectF();
			}

			eventRect.right = laneWidth + eventRect.left - (additionalLaneCount > 1 ? 2 : 0);

			paint.setColor(rectColor); 
			if (calEvent == selectedEvent) {
				if (dragging) {
					paint.setColor(Color.rgb(47, 127, 47));
					paint.setAlpha(208); 
				} else {
					paint.setColor(Color.rgb(47, 47, 127));
					paint.setAlpha(208); 
				}
			} else {
				paint.setAlpha(0xA0);
			}
			// The dragged bar moves by its start's day shift and runs from y 1 to the bottom. On
			// the day where the shifted end falls, and only if the end moved fewer days than the
			// start, the bar stops at the end time.
			if (dragging && calEvent == selectedEvent) {
				float bot = getHeight();
				startCal.setTimeInMillis(calEvent.getStartCalendar().getTimeInMillis() + dragOffsetMillis);
				final int daysShiftYear = startCal.get(Calendar.YEAR) - calEvent.getStartCalendar().get(Calendar.YEAR);
				final int daysShiftDay = startCal.get(Calendar.DAY_OF_YEAR) - calEvent.getStartCalendar().get(Calendar.DAY_OF_YEAR);

				final int daysShift = daysShiftYear * startCal.getActualMaximum(Calendar.DAY_OF_YEAR) + daysShiftDay;
				int shiftedColumn = column + daysShift;
				startCal.setTimeInMillis(calEvent.getEndCalendar().getTimeInMillis() + dragOffsetMillis);
				final int daysShift2Year = startCal.get(Calendar.YEAR) - calEvent.getEndCalendar().get(Calendar.YEAR);

				final int daysShift2 = startCal.get(Calendar.DAY_OF_YEAR) - calEvent.getEndCalendar().get(Calendar.DAY_OF_YEAR) + daysShift2Year * startCal.getActualMaximum(Calendar.DAY_OF_YEAR);
				if ((daysShift2 < daysShift) && (currentDayCal.get(Calendar.DAY_OF_YEAR) + daysShift == startCal.get(Calendar.DAY_OF_YEAR))) {
					startCal.setTimeInMillis(calEvent.getEndCalendar().getTimeInMillis() + dragOffsetMillis);
					bot = startCal.get(Calendar.HOUR_OF_DAY) * hourPixels + startCal.get(Calendar.MINUTE) * hourPixels / 60.0F;
				}
				// When the end moves more days than the start, a copy of the bar is drawn one
				// column to the right.
				draw2 = daysShift2 > daysShift;
				eventRect = new RectF(shiftedColumn * column2 + timeColumnWidth + eventInsets, 1.0F, ++shiftedColumn * column2 - rightInsets + timeColumnWidth, bot);
			}

			if (eventRect != null) {
				paint.setAntiAlias(false);
				paint.setAlpha(0xE0);
				canvas.drawRoundRect(eventRect, 3.0F, 3.0F, paint); // Paint event background.
				final RectF drawRect2 = new RectF(eventRect);
				if (draw2) {
					drawRect2.offset(column2, 0.0F);
					canvas.drawRoundRect(drawRect2, 3.0F, 3.0F, paint);
				}
				paint.setColor(calEvent.getContrastColor(this.eventSource, automaticTextContrast));
				// Draw the subject (event name) text, aligned with the left edge of the event rect.
				if (!calEvent.allDay) {
					// The title is drawn at a fixed 14 px from the top, cut to the bar's width.
					int len = paint.breakText(calEvent.getDisplayTitle(), true, eventRect.width() - eventInsetTop - 2.0F, null);
					canvas.drawText(calEvent.getDisplayTitle().substring(0, len), eventRect.left + eventInsetTop, 14.0F, paint);
				}
				eventRects.put(eventRect, calEvent);
			}
		}
	}

	/**
	 * Computes the rectangles of all events of the shown days and distributes overlapping events on lanes.
	 * 
	 * @return -1 if the events could not be read, otherwise the number of events without a rectangle
	 */
	private int layoutEvents(Calendar day, float ee, float column, float timeColumnWidth, int rightInsets, CalendarAccount calendarAccount) {
		// Must match onDraw's row height so the rectangles line up with the hour lines.
		float hourPixels = (float) getHeight() / (endHour - startHour);

		dayCount = getCalendarMode() == 4 ? (hideWeekend ? 5 : 7) : 1;
		int errors = 0;

		for (int i = 0; i < dayCount; i++) {
			// clear layout
			((HashMap) columnRectMaps.get(i)).clear();
			((TreeMap) columnTimeMaps.get(i)).clear();

			// For each column the maps are cleared and refilled from three sources: timed events,
			// span events and whole-day events. The same filters as in drawing apply, except that
			// span and whole-day events ignore availability.
			final Collection events = this.eventSource.getEventsOnDay(day);
			for (final Iterator iterator = events.iterator(); iterator.hasNext();) {
				final ArrayList events2 = (ArrayList) iterator.next();
				for (final Iterator iterator1 = events2.iterator(); iterator1.hasNext();) {
					final CalendarEvent event = (CalendarEvent) iterator1.next();
					if (!showCancelledEvents && (event.isConfidential() || event.isDeclined())) {
						continue;
					}
					if (isFilteredHere(event)) {
						continue;
					}
					if (hideFreeEvents && event.getVisibility() == 1) {
						continue;
					}
					if (calendarAccount != null && event.calendar.id != calendarAccount.id) {
						continue;
					}
					final Calendar startCal = Calendar.getInstance();
					final long time = event.getStartCalendar().getTimeInMillis();
					final int sDays = event.getSpanDays();
					if (!event.allDay) {
						startCal.setTimeInMillis(time);
						// The top comes from the start hour and minute. For example, 9:30 with
						// startHour 0 at 100 px per hour gives 950 px.
						final float startHourTop = (startCal.get(Calendar.HOUR_OF_DAY) - startHour) * hourPixels;
						final float startTop = startCal.get(Calendar.MINUTE) * hourPixels / 60.0F + startHourTop;

						startCal.setTimeInMillis(event.getEndCalendar().getTimeInMillis());
						int endHourOffset = startCal.get(Calendar.HOUR_OF_DAY) - startHour;
						// Events spanning more than one day end at hour row 25, below the bottom
						// of even a full 24-hour grid.
						if (sDays > 1) {
							endHourOffset = 25;
						}
						final float endTop = endHourOffset * hourPixels + startCal.get(Calendar.MINUTE) * hourPixels / 60.0F;
						final RectF eventRect = new RectF(i * column + timeColumnWidth + ee, startTop, (i + 1) * column - rightInsets + timeColumnWidth, endTop);

						// very short events get the height of one hour
						if (eventRect.top + hourPixels / 5.0F > eventRect.bottom) {
							eventRect.bottom = eventRect.top + hourPixels;
						}
						new StringBuilder().append(event.eventId).append(": left=").append(eventRect.left);
						((HashMap) columnRectMaps.get(i)).put(event, eventRect);
						// Groups rectangles by top, and within each top by height, for the lane
						// pass.
						final TreeMap sameTop = (TreeMap) ((TreeMap) columnTimeMaps.get(i)).get(eventRect.top);
						if (sameTop == null) {
							final TreeMap newTop = new TreeMap();
							newTop.put(eventRect.height(), event);
							((TreeMap) columnTimeMaps.get(i)).put(eventRect.top, newTop);
							continue;
						}
						// keep the heights unique as they are the keys
						while (sameTop.containsKey(eventRect.height())) {
							// Heights are the inner keys, so an equal height would replace the
							// earlier event. The bottom is nudged by 0.01 px until the height is
							// unique; for example, two one-hour events at 9:00 get heights 100 and
							// 100.01.
							eventRect.bottom = (float) (eventRect.bottom + 0.01);
						}
						sameTop.put(eventRect.height(), event);
					}
				}
			}

			final Collection events2 = this.eventSource.getEndEventsOnDay(day);

			for (Iterator iterator2 = events2.iterator(); iterator2.hasNext();) {
				final ArrayList events3 = (ArrayList) iterator2.next();
				for (Iterator iterator3 = events3.iterator(); iterator3.hasNext();) {
					final CalendarEvent event = (CalendarEvent) iterator3.next();
					if (!showCancelledEvents && (event.isConfidential() || event.isDeclined())) {
						continue;
					}
					if (isFilteredHere(event)) {
						continue;
					}
					if (calendarAccount != null && event.calendar.id != calendarAccount.id) {
						continue;
					}
					final Calendar startCal = Calendar.getInstance();
					final long time = event.getEndCalendar().getTimeInMillis();
					final int sDays = event.getSpanDays();
					if (!event.allDay && event.getSpanDays() > 0) {
						startCal.setTimeInMillis(event.getStartCalendar().getTimeInMillis());
						final int yearsShift = startCal.get(Calendar.YEAR) - event.getStartCalendar().get(Calendar.YEAR);
						// The shift is the year difference times the year length plus the
						// day-of-year difference between startCal and the event start. startCal
						// holds that same start here, so the result is 0 and startColumn equals i.
						final int daysShift = startCal.get(Calendar.DAY_OF_YEAR) - event.getStartCalendar().get(Calendar.DAY_OF_YEAR) + startCal.getActualMaximum(Calendar.DAY_OF_YEAR) * yearsShift;
						final int startColumn = i + daysShift;
						startCal.setTimeInMillis(event.getEndCalendar().getTimeInMillis());
						final int yearsShift2 = startCal.get(Calendar.YEAR) - event.getEndCalendar().get(Calendar.YEAR);
						final int daysShift2 = startCal.get(Calendar.DAY_OF_YEAR) - event.getEndCalendar().get(Calendar.DAY_OF_YEAR) + startCal.getActualMaximum(Calendar.DAY_OF_YEAR) * yearsShift2;
						// The span piece runs from just above the grid (top -5) down to the end
						// time. Only start columns 0 to 6 are stored; any other column ends the
						// scan of this list, and its report is shown once.
						if (daysShift2 >= daysShift) {
							startCal.setTimeInMillis(time);
							final int hourOffset = startCal.get(Calendar.HOUR_OF_DAY) - startHour;
							final float pixelBottom = startCal.get(Calendar.MINUTE) * hourPixels / 60.0F + hourOffset * hourPixels;
							final RectF eventRect = new RectF(startColumn * column + timeColumnWidth + ee, hourOffset * hourPixels, (startColumn + 1) * column + timeColumnWidth - rightInsets, pixelBottom);
							if (sDays > 0) {
								eventRect.top = -5.0F;
							}
							if (startColumn < 7 && startColumn >= 0) {
								try {
									((HashMap) columnRectMaps.get(startColumn)).put(event, eventRect);
								} catch (Exception e1) {
									new StringBuilder("calculateDrawing: yearsShift=").append(yearsShift).append(" daysShift=").append(daysShift).append(" i=").append(i).append(" column=").append(startColumn)
											.append(" yearsShift2=").append(yearsShift2).append(" daysShift2=").append(daysShift2).append(" mDays=").append(dayCount).append(" mWidgetMode=").append(widgetMode);
									break;
								}
								final TreeMap sameTop = (TreeMap) ((TreeMap) columnTimeMaps.get(i)).get(eventRect.top);
								if (sameTop == null) {
									final TreeMap newTop = new TreeMap();
									newTop.put(eventRect.height(), event);
									((TreeMap) columnTimeMaps.get(i)).put(eventRect.top, newTop);
									continue;
								}
								// Equal heights are nudged apart at most 50 times, then stored
								// anyway.
								int loop = 0;
								while (sameTop.containsKey(eventRect.height())) {
									final int next = loop + 1;
									if (loop >= 50) {
										break;
									}
									eventRect.bottom += 0.01F;
									loop = next;
								}
								sameTop.put(eventRect.height(), event);
								continue;
							}
							new StringBuilder("calculateDrawing: yearsShift=").append(yearsShift).append(" daysShift=").append(daysShift).append(" i=").append(i).append(" column=").append(startColumn)
									.append(" yearsShift2=").append(yearsShift2).append(" daysShift2=").append(daysShift2).append(" mDays=").append(dayCount).append(" mWidgetMode=").append(widgetMode);
							// report this error only once
							if (context instanceof PersonalCalendarMain && !layoutErrorReported) {
								final StringBuilder extraText = new StringBuilder(HelpActivity.readErrorLog().toString());
								extraText.append("------------------------------------\n");
								extraText.append("Device\n\n");
								extraText.append("Brand: ").append(Build.BRAND).append('\n');
								extraText.append("Device: ").append(Build.DEVICE).append('\n');
								extraText.append("Model: ").append(Build.MODEL).append('\n');
								extraText.append("Id: ").append(Build.ID).append('\n');
								extraText.append("Product: ").append(Build.PRODUCT).append('\n');
								extraText.append("------------------------------------\n\n");
								extraText.append("------------------------------------\n");
								extraText.append("Firmware\n\n");
								extraText.append("SDK: ").append(Build.VERSION.SDK).append('\n');
								extraText.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
								extraText.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append('\n');
								extraText.append("------------------------------------\n\n");
								final Intent rt = new Intent(context, PCalError.class);
								rt.putExtra("Error", extraText.toString());
								rt.putExtra("expected", true);
								rt.putExtra("message", context.getString(StringIds.unexpectedError));
								rt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								rt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								context.startActivity(rt);
								layoutErrorReported = true;
							}
						}
						break;
					}
				}
			}

			final Collection events4 = this.eventSource.getRecurringEventsOnDay(day);

			// retry a few times if the events are changed while reading them
			int loops = 3;
			// A list changed during iteration is read again after 200 ms, up to three times. If
			// the third attempt also fails, or the sleep is interrupted, the result is marked -1.
			while (loops > 0) {
				try {
					for (Iterator iterator4 = events4.iterator(); iterator4.hasNext();) {
						final ArrayList events5 = (ArrayList) iterator4.next();
						for (Iterator iterator5 = events5.iterator(); iterator5.hasNext();) {
							final CalendarEvent event = (CalendarEvent) iterator5.next();
							if (!showCancelledEvents && (event.isConfidential() || event.isDeclined())) {
								continue;
							}
							if (isFilteredHere(event)) {
								continue;
							}
							if (calendarAccount != null && event.calendar.id != calendarAccount.id) {
								continue;
							}
							if (event.allDay) {
								continue;
							}
							if (showIntermediatesOnTop && (getCalendarMode() == 4)) {
								continue;
							}
							// Whole-day events take the full column height, from 0 to the view
							// height.
							final RectF eventRect = new RectF(i * column + timeColumnWidth + ee, 0.0F, (i + 1) * column + timeColumnWidth - rightInsets, getHeight());

							((HashMap) columnRectMaps.get(i)).put(event, eventRect);

							final TreeMap sameTop = (TreeMap) ((TreeMap) columnTimeMaps.get(i)).get(eventRect.top);
							if (sameTop == null) {
								final TreeMap newTop = new TreeMap();
								newTop.put(eventRect.height(), event);
								((TreeMap) columnTimeMaps.get(i)).put(eventRect.top, newTop);
								continue;
							}
							int loop = 0;
							while (sameTop.containsKey(eventRect.height())) {
								final int next = loop + 1;
								if (loop >= 50) {
									break;
								}
								eventRect.bottom += 0.01f;
								loop = next;
							}
							sameTop.put(eventRect.height(), event);
						}
					}
					loops = 0;
				} catch (ConcurrentModificationException e1) {
					System.err.println("Concurrent Modication in DayView");
					loops--;
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e2) {
						loops = 0;
					}
					if (loops == 0) {
						errors = -1;
					}
				}
			}
			// Advances to the next column's day. The caller's calendar is a clone, so this does
			// not move onDraw's calendar.
			day.add(Calendar.DATE, 1);
		}

		// Lane pass. laneLasttop maps each lane to the bottom of the last rectangle placed in it,
		// and events are visited by top and then by height.
		rectLanes.clear();

		// clear all old counting
		for (int i = 0; i < 7; i++) {
			((HashMap) columnLaneMaps.get(i)).clear();
		}
		laneCounts.clear();
		HashMap<Integer, Float> laneLasttop = new HashMap<Integer, Float>();
		// Example at 100 px per hour: A 9–11, B 10–12, C 13–14. A goes to lane 1, group 0. B
		// overlaps A, so laneGroup steps back to 0 and B opens lane 2, making group 0 two lanes
		// wide. C is free, so the lanes reset and C joins group 1, whose count of 1 was recorded
		// when A was placed. A and B each get half the width, and C gets the full width.
		for (int d = 0; d < (hideWeekend ? 5 : 7); d++) {
			laneLasttop.clear();
			HashMap laneCountMap = new HashMap();
			laneCountMap.put(0, 1);
			laneCounts.add(laneCountMap);
			int maxLane = 1;
			int actLane = 1;
			int laneGroup = 0;
			boolean overlapping = false;
			for (Map.Entry entry : (Set<Map.Entry>) ((TreeMap) columnTimeMaps.get(d)).entrySet()) {
				for (Float key : (Set<Float>) ((TreeMap) entry.getValue()).keySet()) {
					final float height = key;
					int decreaseDir = -1;
					int repeatingLastRow = 1;
					final CalendarEvent event = (CalendarEvent) ((TreeMap) entry.getValue()).get(height);
					final RectF rect = (RectF) ((HashMap) columnRectMaps.get(d)).get(event);
					if (rect == null) {
						errors++;
						continue;
					}
					// The 1 px tolerance means an event starting exactly where the previous one
					// ends does not count as overlapping.
					if (laneLasttop.containsKey(actLane) && (rect.top < laneLasttop.get(actLane) - 1.0F)) {
						// overlaps the current lane: use a free lower lane or open a new one
						if (actLane > 1) {
							// other lanes free
							for (int i2 = 1; i2 <= actLane; i2++) {
								// Looks for a lane that has already ended before this top and
								// reuses it for this event only. repeatingLastRow brings actLane
								// back afterwards.
								if (laneLasttop.containsKey(i2) && (rect.top > laneLasttop.get(i2) - 1.0F)) {
									decreaseDir = i2;
									break;
								}
							}
						}
						if (decreaseDir >= 0) {
							repeatingLastRow = actLane;
							actLane = decreaseDir;
						} else {
							// The first overlap of a run moves laneGroup back, so the new lane
							// joins the group of the event just placed. maxLane grows to the
							// widest lane count seen in the run.
							if (!overlapping) {
								laneGroup--;
								overlapping = true;
							}
							if (++actLane > maxLane) {
								maxLane = actLane;
							}
						}
					} else {
						// no overlapping events
						while ((actLane > 1) && (laneLasttop.get(actLane - 1) - 1.0F <= rect.top)) {
							actLane--;
						}
						if ((actLane == 1) && overlapping) {
							laneLasttop.clear();
						}
					}
					// An event in lane 1 that did not reuse a lane closes the previous group and
					// opens the next one with a count of 1. Every other event raises its group's
					// count to maxLane.
					if ((actLane == 1) && (decreaseDir == -1)) {
						if (overlapping) {
							laneGroup++;
							((HashMap) columnLaneMaps.get(d)).put(event, laneGroup);
							overlapping = false;
						} else {
							((HashMap) columnLaneMaps.get(d)).put(event, laneGroup);
						}
						laneLasttop.put(actLane, rect.bottom);
						laneGroup++;
						((HashMap) laneCounts.get(d)).put(laneGroup, actLane);
						maxLane = actLane;
					} else {
						((HashMap) laneCounts.get(d)).put(laneGroup, maxLane);
						((HashMap) columnLaneMaps.get(d)).put(event, laneGroup);
						laneLasttop.put(actLane, rect.bottom);
					}
					// Lanes are numbered from 1 here, but drawing expects zero-based indices.
					rectLanes.put(rect, actLane - 1);
					if (decreaseDir >= 0) {
						actLane = repeatingLastRow;
					}
				}
			}
		}

		return errors;
	}

	/**
	 * Selects the day and the full hour at the given position of the view
	 * 
	 * @param x
	 * @param y
	 */
	public void setTouchPosition(final int x, final int y) {
		// Maps content coordinates to a day column and a full hour. For example, y 950 in a 2400
		// px view of 24 hours gives 9.5, which truncates to hour 9. The column is dayCount * x /
		// width, clamped to 0..6.
		final int[] viewCoords = new int[2];
		getLocationOnScreen(viewCoords);
		int hour, column;
		// Check bounds (otherwise hour or column may be off by 1)
		if (getWidth() > 0 && getHeight() > 0) {
			hour = (int) ((float) y * (endHour - startHour) / getHeight() + startHour);
			column = dayCount * x / getWidth();
			if (hour > endHour - 1) {
				hour = endHour - 1;
			}
			if (hour < startHour) {
				hour = startHour;
			}
			if (column > 6) {
				column = 6;
			}
			if (column < 0) {
				column = 0;
			}
			// Only a column whose day has been drawn selects a date, set to that day at the full
			// hour.
			if (dayStartMillis[column] > 0) {
				setSelectedDate(dayStartMillis[column]);
				getSelectedCalendar().set(Calendar.HOUR, hour);
				getSelectedCalendar().set(Calendar.HOUR_OF_DAY, hour);
				getSelectedCalendar().set(Calendar.MINUTE, 0);
				getSelectedCalendar().set(Calendar.SECOND, 0);
				getSelectedCalendar().set(Calendar.MILLISECOND, 0);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Each key that changes re-reads its preference and redraws. Main-time changes move
		// startHour or endHour only while free time is hidden.
		super.onSharedPreferenceChanged(sharedPreferences, key);
		if (key.compareTo("weekView_fontSizeColumns") == 0) {
			try {
				columnFontSize = Float.valueOf(sharedPreferences.getString("weekView_fontSizeColumns", "10"));
			} catch (NumberFormatException nfe) {
				columnFontSize = 10.0f;
			}
			invalidate();
		}
		if (key.compareTo("combiView_fontSizeDay") == 0) {
			try {
				dayFontSize = Float.valueOf(preferences.getString("combiView_fontSizeDay", "10"));
			} catch (NumberFormatException nfe) {
				dayFontSize = 10.0f;
			}
			invalidate();
		}
		if (key.compareTo("weekView_columnTime") == 0) {
			showColumnTime = preferences.getBoolean("weekView_columnTime", false);
			invalidate();
		}
		if (key.compareTo("pref_showIntermediatesOnTop") == 0) {
			showIntermediatesOnTop = preferences.getBoolean("pref_showIntermediatesOnTop", true);
			invalidate();
			// In mode 4 the caption view is redrawn too, so both views reflect the new setting.
			if (getCalendarMode() == 4) {
				final WeekCaptionView view = getWeekCaptionView();
				if (view != null) {
					view.invalidate();
				}
			}
		}
		if (key.compareTo("default_mainTimeStart") == 0) {
			mainTimeStart = Integer.valueOf(preferences.getString("default_mainTimeStart", "8"));
			if (hideFreeTime) {
				startHour = mainTimeStart;
			}
			invalidate();
		}
		if (key.compareTo("default_mainTimeEnd") == 0) {
			mainTimeEnd = Integer.valueOf(preferences.getString("default_mainTimeEnd", "17"));
			if (hideFreeTime) {
				endHour = mainTimeEnd;
			}
			invalidate();
		}
		if (key.compareTo("weekView_showTime") == 0) {
			showTime = preferences.getBoolean("weekView_showTime", true);
			invalidate();
		}
		if (key.compareTo("dayView_calendarColumns") == 0) {
			calendarColumns = preferences.getBoolean("dayView_calendarColumns", false);
			invalidate();
		}
		if (key.compareTo("dayView_hideFreeTime") == 0) {
			hideFreeTime = preferences.getBoolean("dayView_hideFreeTime", false);
			// Turning free-time hiding on narrows the grid to the main hours. Turning it off
			// restores 0 to 24.
			if (hideFreeTime) {
				startHour = mainTimeStart;
				endHour = mainTimeEnd;
			} else {
				startHour = 0;
				endHour = 24;
			}
			invalidate();
		}
	}

	@Override
	public final void onTouch(final MotionEvent ev) {
		// The parent must be a ScrollView, because scrolling and coordinate conversion go through
		// it.
		super.onTouch(ev);

		scrollView = (ScrollView) getParent();
		int width = getWidth();
		// The column math divides by the width. It falls back to the scroll view's width and
		// ignores the touch while both are zero.
		if (width == 0) {
			width = scrollView.getWidth();
		}
		if (width == 0) {
			return;
		}
		// Two-finger touches go only to the pinch detector, so they never start a drag or a
		// selection. An IllegalArgumentException from the detector is ignored.
		if (ev.getPointerCount() == 2) {
			try {
				scaleDetector.onTouchEvent(ev);
			} catch (IllegalArgumentException e) {
			}
			return;
		}

		gestureDetector.onTouchEvent(ev);
		final int[] xy = new int[2];
		// Screen coordinates minus the scroll view's position, plus its scroll offset, give
		// positions in this view's content.
		scrollView.getLocationOnScreen(xy);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouchX = ev.getX();
			lastTouchY = ev.getY();
			setTouchPosition((int) ev.getRawX() - xy[0], (int) ev.getRawY() + scrollView.getScrollY() - xy[1]);
			selectedEvent = getEventAt(ev.getRawX() - xy[0], ev.getRawY() + scrollView.getScrollY() - xy[1]);
			// Integer math decides the column: x 500, dayCount 7 and width 1050 give 3500 / 1050 =
			// 3.
			touchStartColumn = touchColumn = (int) (ev.getRawX() - xy[0]) * dayCount / width;
			touchStartY = ev.getY();
			// In modes 4 and 6 the parent is stopped from intercepting, so horizontal gestures
			// reach this view. touchAboveView records whether the touch began above the scroll
			// view.
			if ((getCalendarMode() == 4) || (getCalendarMode() == 6)) {
				getParent().requestDisallowInterceptTouchEvent(true);
				touchDownX = ev.getX();
				touchDownY = ev.getY();
				selectedEvent = getEventAt(ev.getRawX() - xy[0], ev.getRawY() + scrollView.getScrollY() - xy[1]);
				touchStartColumn = touchColumn = (int) (ev.getRawX() - xy[0]) * dayCount / width;
				touchStartY = ev.getY();
				if ((getCalendarMode() == 4) || (getCalendarMode() == 6)) {
					getParent().requestDisallowInterceptTouchEvent(true);
					touchDownX = ev.getX();
					touchDownY = ev.getY();
				}
				invalidate();
				touchAboveView = false;
				if (ev.getRawY() < xy[1]) {
					touchAboveView = true;
				}
			}
			// A fresh velocity tracker is taken on every press. Non-drag moves feed it, and
			// release uses it for the fling.
			velocityTracker = VelocityTracker.obtain();
			break;
		case MotionEvent.ACTION_UP:
			final float xvel = ev.getX();
			final float yvel = ev.getY();
			// Scrolls by the last movement, then flings at the negated vertical velocity in pixels
			// per second.
			scrollView.scrollBy((int) (lastTouchX - xvel), (int) (lastTouchY - yvel));

			if (velocityTracker != null) {
				velocityTracker.computeCurrentVelocity(1000);
				scrollView.fling((int) -velocityTracker.getYVelocity());
				try {
					velocityTracker.recycle();
				} catch (IllegalStateException exp) {
				}
			}

			// A drag that moved the event asks whether to shift it, add a copy or reset it,
			// through the three listeners. A drag with zero offset just ends and redraws.
			if (dragging && (selectedEvent != null)) {
				if ((dragOffsetMillis != 0) || (dragDayOffsetMillis != 0)) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(getResources().getString(StringIds.dragQuestion)).setCancelable(false).setPositiveButton(getResources().getString(StringIds.shiftEvent), new DayShiftClickListener(this))
							.setNeutralButton(getResources().getString(StringIds.addEvent), new DayAddClickListener(this)).setNegativeButton(getResources().getString(StringIds.resetEvent), new DayResetClickListener(this));
					final AlertDialog alert = builder.create();
					alert.show();
				} else {
					dragging = false;
					dragOffsetMillis = 0;
					dragDayOffsetMillis = 0;

					invalidate();
				}
			}
			getParent().requestDisallowInterceptTouchEvent(false);
			// Stops any pending edge-scroll timer, so it cannot fire after the finger is lifted.
			if (longPressTimer != null) {
				longPressTimer.cancel();
				longPressTimer = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			if (longPressTimer != null) {
				longPressTimer.cancel();
				longPressTimer = null;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				if (selectedEvent != null) {
					// While dragging, the column under the finger is tracked. A one-second
					// edge-scroll task starts, but it is cancelled again unless the finger moved
					// at most 5 px and rests in the outer tenth of the width on either side.
					touchColumn = (int) (ev.getRawX() - xy[0]) * dayCount / width;
					// check if in edge to start timer to scroll the view
					final float x2 = ev.getX();
					final float y = ev.getY();
					if (longPressTimer == null) {
						longPressTimer = new Timer();
						longPressTimer.schedule(new ScrollTimerTask(this, x2), 1000L);
					}
					// test fuzzy position
					final float dxFuzzy = Math.abs(x2 - lastTouchX);
					final float dyFuzzy = Math.abs(y - lastTouchY);
					lastTouchX = x2;
					lastTouchY = y;
					// check if moving finger to the side and not losing on way
					if ((dxFuzzy > 5.0F) || (dyFuzzy > 5.0F) || ((x2 > getWidth() / 10) && (x2 < getWidth() - (getWidth() / 10)))) {
						longPressTimer.cancel();
						longPressTimer = null;
					}

					// offset in steps of 15 minutes from the vertical movement, plus whole days from the column change
					final long newOffset = 900000L * ((long) (ev.getY() - touchStartY) / (viewHeight / ((endHour - startHour) * 4)));
					final long startMillis = selectedEvent.getStartCalendar().getTimeInMillis();
					// If the shifted start would fall before time 0, startMillis replaces the
					// offset. Each column moved adds one day of 86,400,000 ms; for example, two
					// columns right adds 172,800,000 ms.
					dragOffsetMillis = (startMillis + newOffset >= 0L ? newOffset : startMillis) + (touchColumn - touchStartColumn) * 24 * 3600000;
					getParent().requestDisallowInterceptTouchEvent(true);
					setTouchPosition((int) ev.getRawX() - xy[0], (int) ev.getRawY() + scrollView.getScrollY() - xy[1]);
					invalidate();
				}
			} else {
				// Without a drag, mostly vertical moves scroll the ScrollView by hand. In modes 4
				// and 6, the parent may take the gesture back once vertical travel since the press
				// exceeds horizontal travel.
				final float x2 = ev.getX();
				final float y = ev.getY();
				final float dxFuzzy = Math.abs(x2 - lastTouchX);
				if (Math.abs(y - lastTouchY) > dxFuzzy) {
					scrollView.scrollBy((int) (lastTouchX - x2), (int) (lastTouchY - y));
				}
				lastTouchX = x2;
				lastTouchY = y;

				if (velocityTracker != null) {
					velocityTracker.addMovement(ev);
				}

				if ((getCalendarMode() == 4) || (getCalendarMode() == 6)) {
					final float deltaX = x2 - touchDownX;
					if (Math.abs(y - touchDownY) > Math.abs(deltaX)) {
						getParent().requestDisallowInterceptTouchEvent(false);
					} else {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
			}
			break;
		}
	}

	@Override
	public final void resetTapCount() {
		// Starts dragging the selected event with zero offsets, unless the event is read-only.
		if (selectedEvent != null) {
			if (selectedEvent.isEditable()) {
				dragging = true;
				dragOffsetMillis = 0;
				dragDayOffsetMillis = 0;
				invalidate();
			}
		}

	}

	@Override
	public final void onCalendarHidden() {
		// Exactly one of this method and showEventsDialog navigates, depending on useSingleTap.
		if (useSingleTap) {
			navigateToSelected(touchAboveView);
		}
	}

	@Override
	public final void showEventsDialog() {
		// The counterpart of onCalendarHidden: it navigates only when single tap is off.
		if (!useSingleTap) {
			navigateToSelected(touchAboveView);
		}
	}

	/**
	 * A touch above the view opens the event list for the selected day at midnight. A read-only
	 * event opens its info dialog. An editable event opens the editor with 3 if it is not
	 * recurring and -1 if it is. With no event, the editor opens for the selected slot, which
	 * setTouchPosition set.
	 */
	private void navigateToSelected(boolean touchAboveView2) {
		if (touchAboveView2) {
			selectedCalendar.set(Calendar.AM_PM, 0);
			selectedCalendar.set(Calendar.HOUR, 0);
			selectedCalendar.set(Calendar.HOUR_OF_DAY, 0);
			selectedCalendar.set(Calendar.MINUTE, 0);
			selectedCalendar.set(Calendar.SECOND, 0);
			selectedCalendar.set(Calendar.MILLISECOND, 0);
			super.showEventsDialog();
		} else if (selectedEvent != null) {
			if (!selectedEvent.isEditable()) {
				showEventDialog(context, selectedEvent);
			} else {
				((PersonalCalendarMain) context).openEventEditor(selectedEvent, selectedCalendar, !selectedEvent.getSelected() ? 3 : -1);
			}
		} else {
			((PersonalCalendarMain) context).openEventEditor(selectedEvent, selectedCalendar, -1);
		}
	}

}
