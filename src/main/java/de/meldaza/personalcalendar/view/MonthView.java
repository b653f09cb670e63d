/*
 * Draws a month grid, or a grid of several weeks, onto a Canvas, either as an interactive view or
 * as a widget rendering, and maps touches back to days. Static preference fields are shared by
 * every non-widget instance and are loaded once in the constructor, while widget instances keep
 * their own row count and seven-row flag. onDraw makes two passes over the same grid. The first
 * paints cell backgrounds, dates, moon and weather icons and week numbers, and records each cell's
 * midnight in cellDates. The second asks eventSource for the starting, spanning and ending events
 * of each day and hands them to drawEvent, which assigns non-overlapping text slots through
 * cellEvents and calls drawTimeBar. selectCellAt and onTouch read cellDates, so a draw must come
 * before a meaningful selection.
 */
package de.meldaza.personalcalendar.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.AstroCalc;
import de.meldaza.personalcalendar.utils.ForecastItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import unnamed.CalendarEvent;
import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.ViewIds;

/**
 * Month View
 */
public class MonthView extends CalendarView {

	static final String TAG = MonthView.class.getSimpleName();
	/**
	 * Row count shared by all non-widget month views. setActualRowCount keeps it in 1..6; 6 means
	 * whole-month paging, and smaller values page by that many weeks.
	 */
	private static int rowCount;
	private static int stickerSize;
	private static boolean showWeekNumber = false;
	private static boolean showEventSymbols = true;
	/**
	 * Set after the first constructor reads the shared preferences, so later instances skip the
	 * reads and use the static values. Later changes arrive through onSharedPreferenceChanged.
	 */
	private static boolean prefsLoaded = false;
	private static boolean showTime = true;
	private static boolean showFullTime = false;
	private static int weekNumberSize = 0;
	/**
	 * Last row count read from combiView_numRows, before clamping. It falls back to 4 when the
	 * stored value cannot be parsed.
	 */
	public static int numRows;
	public static boolean showBars = false;
	private static boolean showBarsVertical = false;
	/**
	 * True when the last non-widget row count request was 7. onDraw then chooses 4, 5 or 6 rows to
	 * fit the month and skips days from other months.
	 */
	private static boolean sevenRowsStatic;
	/**
	 * Widget counterpart of sevenRowsStatic, kept per instance because each widget rendering has
	 * its own row setting.
	 */
	private boolean sevenRows;
	private int dayCount = 7;
	private float headerHeight;
	private int eventHeight;

	private Point touchStart = new Point();
	private RectF cellRect = new RectF();
	private float cellWidth = 1;
	private float cellHeight = 1;
	private boolean isDragging = false;
	/**
	 * Cleared by setWeekstart. While true, a six-row grid is anchored to the first of the month
	 * instead of the current date.
	 */
	private boolean autoWeekStart = true;
	/**
	 * Grid index (row * 7 + column) returned by selectCellAt on the last touch down. onDraw and
	 * onCalendarHidden use it to find the selected cell.
	 */
	int selectedIndex;

	public boolean showDayHeader = false;
	public boolean largeText = false;
	private float fontSize;
	private Calendar gridCalendar;
	/**
	 * Midnight timestamp in milliseconds of each cell, filled row by row in onDraw; 42 entries
	 * cover the largest 6 by 7 grid. Zero in the first two entries means no grid has been drawn
	 * yet.
	 */
	long[] cellDates;
	private View selectionView;
	private int widgetRowCount;
	/**
	 * One list per cell index holding the slot numbers already taken by event lines in that cell.
	 * It is rebuilt in every onDraw so a multi-day event keeps the same line in each following
	 * cell.
	 */
	private ArrayList cellEvents;

	public MonthView(Context context) {
		this(context, null, 0, false);
	}

	public MonthView(Context context, boolean widget) {
		this(context, null, 0, widget);
	}
	
	public MonthView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, false);
	}

	public MonthView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, false);
	}

	/**
	 * All other constructors delegate here, passing a null AttributeSet and style 0 when none is
	 * given, with widget false unless stated.
	 */
	public MonthView(Context context, AttributeSet attrs, int defStyle, boolean widget) {
		super(context, attrs, defStyle, widget);
		
		new StringBuilder("initializing MonthView ").append(this);
		
		gridCalendar = new GregorianCalendar();
		cellDates = new long[42];
		cellEvents = new ArrayList();
		
		// Widget instances set only their own row count. An interactive instance resets the shared
		// count to 6, which affects every interactive month view.
		if (widget)
			this.widgetRowCount = 6;
		else
			MonthView.rowCount = 6;

		// The font size is stored as a string preference. An unparsable value falls back to
		// baseTextSize, and setFontsize then derives headerHeight and eventHeight from the result.
		try {
			this.fontSize = Float.valueOf(preferences.getString("monthView_fontSize", String.valueOf(baseTextSize)));
		} catch (NumberFormatException nfe) {
			this.fontSize = baseTextSize;
		}
		this.setFontsize(this.fontSize);

		// Settings shared by all month views, read only once
		if (!prefsLoaded) {
			// Each guarded read below falls back to a default on any exception, such as a value
			// stored under another type, and sets this flag so the defaults are written back.
			boolean prefsDamaged = false;
			try {
				MonthView.numRows = Integer.valueOf(preferences.getString("combiView_numRows", "4"));
				this.setActualRowCount(MonthView.numRows);
			} catch (Exception e) {
				MonthView.numRows = 4;
				prefsDamaged = true;
			}
			try {
				MonthView.showWeekNumber = preferences.getBoolean("monthView_showWeekNumber", true);
			} catch (Exception e) {
				MonthView.showWeekNumber = true;
				prefsDamaged = true;
			}
			try {
				MonthView.weekNumberSize = Integer.valueOf(preferences.getString("monthView_weekNumberSize", "0"));
			} catch (Exception e) {
				MonthView.weekNumberSize = 0;
				prefsDamaged = true;
			}
			try {
				MonthView.stickerSize = Integer.valueOf(preferences.getString("monthView_stickerSize", "6"));
			} catch (Exception e) {
				MonthView.stickerSize = 6;
				prefsDamaged = true;
			}
			MonthView.showTime = preferences.getBoolean("monthView_showTime", true);
			MonthView.showFullTime = preferences.getBoolean("monthView_showFullTime", false);
			preferences.getString("monthView_flingDirection", "vertical");
			try {
				MonthView.showEventSymbols = preferences.getBoolean("monthView_showEventSymbols", true);
			} catch (Exception e) {
				MonthView.showEventSymbols = true;
				prefsDamaged = true;
			}
			// Bar modes are read only on API level 11 or higher. On older systems both flags stay
			// false unless cycleBarMode sets them.
			if (Build.VERSION.SDK_INT >= 11) {
				MonthView.showBars = preferences.getBoolean("monthView_showBars", false);
				MonthView.showBarsVertical = preferences.getBoolean("monthView_showBarsVertical", false);
			}
			// Writes the fallback values back with a synchronous commit so the next read succeeds.
			// weekNumberSize is not among the rewritten keys.
			if (prefsDamaged) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("combiView_numRows", String.valueOf(MonthView.numRows));
				editor.putBoolean("monthView_showWeekNumber", MonthView.showWeekNumber);
				editor.putString("monthView_stickerSize", String.valueOf(MonthView.stickerSize));
				editor.putBoolean("monthView_showEventSymbols", MonthView.showEventSymbols);
				editor.commit();
			}
			MonthView.prefsLoaded = true;
		}

		// Widget renderings get no gesture detector, so gestures are handled only by interactive
		// views.
		if (!this.widgetMode)
			gestureDetector = new GestureDetector(context, new MonthGestureListener(this));
	}

	/**
	 * A Bundle state carries the saved row count, which goes through setActualRowCount so the 1..6
	 * clamp and the seven-row flag are applied again. Any other Parcelable goes straight to the
	 * superclass.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof Bundle))
			super.onRestoreInstanceState(state);
		else {
			Bundle extras = (Bundle) state;
			Parcelable superState = extras.getParcelable("mv_super_state");

			this.setActualRowCount(extras.getInt("mv_rows"));

			super.onRestoreInstanceState(superState);
		}
	}

	/**
	 * Wraps the superclass state in a Bundle together with the static row count, which
	 * onRestoreInstanceState feeds back into setActualRowCount.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();

		state.putParcelable("mv_super_state", super.onSaveInstanceState());
		state.putInt("mv_rows", MonthView.sevenRowsStatic ? 7 : rowCount);

		return state;
	}

	/**
	 * Loads the events from one month before to two months after the current
	 * month.
	 */
	@Override
	protected final void clearState() {
		// Works on a clone so the current calendar is not moved. The window runs from the 15th of
		// the previous month to the 15th of the month two ahead and keeps the time of day. For
		// example, a current date of March 20 loads from February 15 to May 15.
		Calendar calendar = (Calendar) this.getCurrentCalendar().clone();

		// Moving to the 15th first stops Calendar.add from clamping the day at month ends, which
		// would happen when stepping from the 31st into a shorter month.
		calendar.set(Calendar.DATE, 15);
		calendar.add(Calendar.MONTH, -1);
		long l1 = calendar.getTimeInMillis();
		calendar.add(Calendar.MONTH, 3);
		long l2 = calendar.getTimeInMillis();

		this.loadEvents(l1, l2);
	}

	/**
	 * Stores the row count in the widget field or the shared field and hides the selection box,
	 * because its position depends on the old cell size.
	 */
	public void setActualRowCount(int count) {
		if (this.widgetMode) {
			this.widgetRowCount = count;
			if (count == 7)
				this.sevenRows = true;
			else
				this.sevenRows = false;
			// For example, count 7 sets the seven-row flag and, being above 6, is stored as 6.
			// Count 0 leaves the flag false and is also stored as 6.
			if (this.widgetRowCount <= 0 || this.widgetRowCount > 6)
				this.widgetRowCount = 6;
		} else {
			MonthView.rowCount = count;
			if (count == 7)
				MonthView.sevenRowsStatic = true;
			else
				MonthView.sevenRowsStatic = false;
			if (MonthView.rowCount <= 0 || MonthView.rowCount > 6)
				MonthView.rowCount = 6;
		}
		if (this.selectionView != null)
			this.selectionView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setOrientation(int orientation) {
		if (this.selectionView != null)
			this.selectionView.setVisibility(View.INVISIBLE);
		super.setOrientation(orientation);
	}

	/**
	 * Must be called again after largeText or showDayHeader change, because headerHeight and
	 * eventHeight are computed here from those fields and not in onDraw.
	 */
	public void setFontsize(float size) {
		this.fontSize = size;
		float scaledFontHeight = this.fontSize + 2;
		// Example: fontSize 9 and density 2 in a non-widget view with normal text give (9 + 2) * 2
		// = 22 pixels. A widget adds 3 * density, large text adds another (fontSize + 2) *
		// density, and a widget with the day header doubles the total.
		this.headerHeight = (this.widgetMode ? density * 3.0f : 0.0f) + scaledFontHeight * density
				+ (this.largeText ? (this.fontSize + 2.0f) * density : 0.0f);
		if (this.widgetMode) {
			if (this.showDayHeader)
				this.headerHeight *= 2;
		}
		// Height of one event text line, truncated to whole pixels. With fontSize 9 and density 2
		// it is (int) 25.2 = 25.
		this.eventHeight = (int) (1.4f * this.fontSize * density);
	}

	/**
	 * Sets the current day to the given day at midnight and reloads the events.
	 */
	@Override
	public final long measureEventTime(Calendar day) {

		new StringBuilder("setDate(calendar) to ").append(day.getTimeInMillis()).append(" ms");
		
		// Besides the midnight reset, this reloads the event window around the new date through
		// clearState, flags a redraw and hides the selection box. It then returns the normalized
		// time in milliseconds.
		this.getCurrentCalendar().setTimeInMillis(day.getTimeInMillis());
		// AM_PM and HOUR are cleared as well as HOUR_OF_DAY, so both hour representations point to
		// midnight. HOUR_OF_DAY, set last, decides the result.
		this.getCurrentCalendar().set(Calendar.AM_PM, 0);
		this.getCurrentCalendar().set(Calendar.HOUR, 0);
		this.getCurrentCalendar().set(Calendar.HOUR_OF_DAY, 0);
		this.getCurrentCalendar().set(Calendar.MINUTE, 0);
		this.getCurrentCalendar().set(Calendar.SECOND, 0);
		this.getCurrentCalendar().set(Calendar.MILLISECOND, 0);
		this.clearState();
		needsRedraw = true;
		if (this.selectionView != null)
			this.selectionView.setVisibility(View.INVISIBLE);

		return this.getCurrentCalendar().getTimeInMillis();
	}

	@Override
	public final long getTimeForRow(long endTime) {
		// Same normalization as measureEventTime, starting from a millisecond value instead of a
		// Calendar: the time moves to midnight of that day, events are reloaded and the normalized
		// time is returned.
		this.getCurrentCalendar().setTimeInMillis(endTime);
		this.getCurrentCalendar().set(Calendar.AM_PM, 0);
		this.getCurrentCalendar().set(Calendar.HOUR, 0);
		this.getCurrentCalendar().set(Calendar.HOUR_OF_DAY, 0);
		this.getCurrentCalendar().set(Calendar.MINUTE, 0);
		this.getCurrentCalendar().set(Calendar.SECOND, 0);
		this.getCurrentCalendar().set(Calendar.MILLISECOND, 0);
		this.clearState();
		needsRedraw = true;
		if (this.selectionView != null)
			this.selectionView.setVisibility(View.INVISIBLE);

		return this.getCurrentCalendar().getTimeInMillis();
	}

	@Override
	public final void onCalendarStep(int i) {
		// Steps forward one month when six rows are shown, otherwise by as many weeks as there are
		// rows; for example, 4 rows move 4 weeks. The event window is then reloaded around the new
		// date.
		if (MonthView.rowCount == 6)
			this.getCurrentCalendar().add(Calendar.MONTH, 1);
		else
			this.getCurrentCalendar().add(Calendar.WEEK_OF_YEAR, MonthView.rowCount);
		this.clearState();
	}

	@Override
	public final void onScrollChanged(int i) {
		// Mirror of onCalendarStep going backward by one month or by rowCount weeks. A redraw is
		// flagged before the reload.
		if (MonthView.rowCount == 6)
			this.getCurrentCalendar().add(Calendar.MONTH, -1);
		else
			this.getCurrentCalendar().add(Calendar.WEEK_OF_YEAR, -MonthView.rowCount);
		needsRedraw = true;
		this.clearState();
	}

	@Override
	public void setWeekstart(int ws) {
		// An explicit week start turns off month anchoring in onDraw. A six-row grid then begins
		// at the current date unless seven-row mode is active.
		this.autoWeekStart = false;
		super.setWeekstart(ws);
	}

	// Cycles through show bar modes
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static int cycleBarMode() {
		// off -> vertical -> horizontal -> off
		int mode = 0;
		// Steps the shared static flags through off, vertical and horizontal, and returns the new
		// mode: 1 for vertical, 2 for horizontal, 0 for off. Every instance picks up the change on
		// its next draw.
		if (!MonthView.showBars) {
			mode = 1;
			MonthView.showBars = true;
			MonthView.showBarsVertical = true;
		} else if (MonthView.showBarsVertical) {
			mode = 2;
			MonthView.showBarsVertical = false;
		} else {
			MonthView.showBars = false;
		}
		return (mode);
	}

	public static boolean isBarsVertical() {
		return MonthView.showBarsVertical ? true : false;
	}

	@Override
	protected void onDraw(Canvas c) {
		new StringBuilder("onDraw entered (widget=").append(this.widgetMode).append(")");
		// Mode 1 ignores the shared seven-row flag, and widget renderings use their own flag
		// instead.
		boolean sevenRowsDraw = this.getCalendarMode() == 1 ? false : MonthView.sevenRowsStatic;
		if (this.widgetMode)
			sevenRowsDraw = this.sevenRows;

		paint.setDither(true);
		// Nothing is drawn until layout has given the view a size.
		if (getWidth() == 0 && getHeight() == 0) {
			return;
		}

		int titleMode = 1;
		// Any dim mode forces automatic text contrast, which drawEvent uses when choosing title
		// colors.
		if (dimMode > 0)
			automaticTextContrast = true;

		needsRedraw = false;
		
		// SETUP AND PRE-LOOP
		int columnWidth = getWidth() / dayCount;
		// Integer column width keeps cells on whole pixels. Interactive views add one pixel so
		// neighbouring cell rectangles overlap at their shared border; widget views do not.
		cellWidth = (widgetMode ? 0 : 1) + columnWidth;
		// Provisional row height. In seven-row mode it is recomputed once the month's actual row
		// count is known.
		cellHeight = (getHeight() - headerHeight) / (widgetMode ? widgetRowCount : rowCount);

		int rows;
		if (widgetMode)
			rows = widgetRowCount;
		else
			rows = rowCount;

		// Six-row paging with automatic week start, and seven-row mode, anchor the grid to the
		// first of the current month at midnight and move the current calendar there too.
		// Otherwise the grid starts from the current date, which week-wise paging advances.
		if (rows == 6 && autoWeekStart || sevenRowsDraw) {
			gridCalendar = (Calendar) this.getCurrentCalendar().clone();
			gridCalendar.set(Calendar.DATE, 1);
			gridCalendar.set(Calendar.AM_PM, 0);
			gridCalendar.set(Calendar.HOUR, 0);
			gridCalendar.set(Calendar.HOUR_OF_DAY, 0);
			gridCalendar.set(Calendar.MINUTE, 0);
			gridCalendar.set(Calendar.SECOND, 0);
			gridCalendar.set(Calendar.MILLISECOND, 0);
			this.getCurrentCalendar().setTime(gridCalendar.getTime()); // sync
		} else
			gridCalendar.setTime(this.getCurrentCalendar().getTime());
		// Week numbers read later for the first column count a week as the first of the year only
		// if it holds at least four of its days.
		gridCalendar.setMinimalDaysInFirstWeek(4);
		// Days to step back so the first column starts the week. Example: with DAY_OF_WEEK 4 and a
		// week start value of 1, 4 - 1 = 3, decremented to 2, so the grid begins two days earlier.
		// A difference of 0 or less gets 7 added first, so equal values step back 6 days.
		int leadingDays = gridCalendar.get(Calendar.DAY_OF_WEEK) - (widgetMode ? weekStart : weekStartDay);
		if (leadingDays <= 0)
			leadingDays += 7;
		leadingDays--; // number of days to go back to start on start day
		gridCalendar.add(Calendar.DATE, -leadingDays);
		// Remembered so the event pass can restart at the same first cell after the first pass has
		// moved gridCalendar.
		Date firstDay = gridCalendar.getTime();

		// adjust row count to the length of the month
		if (sevenRowsDraw) {
			// Rows needed for the leading days plus the month. Example: 31 days with 5 leading
			// days give 36, so 6 rows; 30 days with 2 give 32, so 5 rows; a 28-day February with
			// no leading days gives 28, so 4 rows.
			int daysInMonth = this.getCurrentCalendar().getActualMaximum(Calendar.DATE);
			if (daysInMonth + leadingDays > 35)
				rows = 6;
			else if (leadingDays + daysInMonth > 28)
				rows = 5;
			else
				rows = 4;

			cellHeight = (getHeight() - headerHeight) / rows;
		}
		
		final Typeface boxFont = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		
		// DRAW CELLS
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);

		// Undimmed widgets get translucent black shading, lighter in the header than in the cells.
		// Interactive views paint an opaque dark header strip.
		if (this.widgetMode) {
			if (dimMode <= 0) {
				// Background color (shades)
				paint.setColor(Color.argb(128, 0, 0, 0));
				c.drawRect(0, 0, getWidth(), headerHeight, paint);
				paint.setColor(Color.argb(160, 0, 0, 0));
				c.drawRect(0, headerHeight, getWidth(), getHeight(), paint);
			}
		} else {
			paint.setColor(Color.rgb(63, 63, 63));
			c.drawRect(0, 0, getWidth(), headerHeight, paint);
		}

		// Seed value computed for hour 22 of the first cell's day of month minus one; it is
		// compared with the first hour sampled. An ArithmeticException turns the moon phase
		// display off for this draw and later ones.
		double moonAngle0 = 0.0;
		try {
			moonAngle0 = AstroCalc.computeSunDirection(22, gridCalendar.get(Calendar.DAY_OF_MONTH) - 1,
					gridCalendar.get(Calendar.MONTH) + 1, gridCalendar.get(Calendar.YEAR), new int[1]);
		} catch (ArithmeticException e) {
			showMoonPhase = false;
		}

		// Only the main activity supplies a forecast here. Other contexts keep whatever forecast
		// is already set.
		if (this.context instanceof PersonalCalendarMain) {
			forecast = PersonalCalendarMain.weatherTomorrow;
		}
		
		// Month index that counts as current. Comparisons against it decide other-month colors
		// and, in seven-row mode, which cells are skipped.
		final int activeMonth = this.getCurrentCalendar().get(Calendar.MONTH);
		// Running extremes carried from cell to cell. A maximum or minimum that peaks late on one
		// day is marked when the next sample moves the other way, which can happen in the
		// following cell.
		double moonMin = 1.0;
		double moonMax = 0.0;
		int calStart = 0;
		for (int row = 0; row < rows; row++) {
			for (int day = 0; day < dayCount; day++) {
				// Cell timestamps are recorded before the date advances. When DST leaves the
				// calendar at 1 o'clock instead of midnight, one hour (3600000 ms) is subtracted
				// so the stored value is midnight again.
				cellDates[calStart] = gridCalendar.getTimeInMillis();
				// Error correction for offset caused by DST zone shifts
				if (gridCalendar.get(Calendar.HOUR_OF_DAY) == 1)
					cellDates[calStart] -= 3600000L;
				calStart++;
				int displayMonth = gridCalendar.get(Calendar.MONTH);
				int dayOfWeek = gridCalendar.get(Calendar.DAY_OF_WEEK);

				// Weekday names in the header line
				if (row == 0) {
					paint.setAntiAlias(true);
					paint.setTypeface(boxFont);
					paint.setTextSize(this.largeText ? 2.0f * fontSize * density : fontSize * density);
					paint.setColor(dimMode != 3 ? Color.WHITE : Color.BLACK);

					if (this.widgetMode && this.showDayHeader && day == 0) {
						paint.setTextAlign(Paint.Align.CENTER);
						c.drawText(formatMonthTitle(this.getCurrentCalendar(), titleMode), getWidth() / 2,
								(this.largeText ? 1.8f : 1.0f) * fontSize * density, paint);
						paint.setTextAlign(Paint.Align.LEFT);
					}
					// Weekday names come from the first row's dates, shortened to two upper-case
					// letters and placed 9 pixels left of the column centre.
					SimpleDateFormat sdf = new SimpleDateFormat("EE");
					String weekdayName = sdf.format(gridCalendar.getTime());
					float nameY = (this.showDayHeader ? (2.0f * fontSize + 3.0f) * density : fontSize * density)
							+ (this.largeText ? 1.8f * fontSize * density : 0.0f);
					if (weekdayName.length() > 2)
						c.drawText(weekdayName.substring(0, 2).toUpperCase(), day * cellWidth + cellWidth / 2.0f - 9.0f,
								nameY, paint);
					else
						c.drawText(weekdayName, day * cellWidth + cellWidth / 2.0f - 9.0f, nameY, paint);

					if (day == 0) {
						new StringBuilder("onDraw(): time=").append(gridCalendar.getTimeInMillis());
						new StringBuilder("onDraw(): sdf_time=").append(sdf.getCalendar().getTimeInMillis());
						new StringBuilder("onDraw(): tz=").append(gridCalendar.getTimeZone().getID());
						new StringBuilder("onDraw(): sdf_tz=").append(sdf.getTimeZone().getID());
						new StringBuilder("onDraw(): weekday=").append(gridCalendar.get(Calendar.DAY_OF_WEEK));
						new StringBuilder("onDraw(): sdf_weekday=").append(sdf.getCalendar().get(Calendar.DAY_OF_WEEK));
					}
				}

				// Determines color for days
				int color;
				// In six-row month mode, only days of the active month get weekday colors. In
				// week-paged grids every cell does, and weekdays alternate between two colors by
				// odd and even month so month boundaries stand out.
				if (displayMonth >= activeMonth && displayMonth <= activeMonth || rows != 6) {
					switch (dayOfWeek) {
					case Calendar.SUNDAY:
						color = ColorProfile.currentProfile.getSundayColor();
						break;
					case Calendar.SATURDAY:
						color = ColorProfile.currentProfile.getSaturdayColor();
						break;
					default:
						if (rows != 6 && displayMonth % 2 != 0)
							color = ColorProfile.currentProfile.weekday2Color;
						else
							color = ColorProfile.currentProfile.weekday1Color;
						break;
					}
				} else
					color = ColorProfile.currentProfile.offColor;

				// Today's cell takes the active color unless large text or a today marker style is
				// in use. compareTo needs both calendars at the same midnight instant.
				if (gridCalendar.compareTo(todayCalendar) == 0 && !this.largeText && todayMarker == 0)
					color = ColorProfile.currentProfile.getActiveColor();

				paint.setColor(color);
				
				// BACKGROUND
				if (isDragging && (calStart - 1) / 7 == selectedIndex / 7) {
					paint.setColor(Color.rgb(255, 255, 193));
				}

				// Dimmed views draw cells nearly transparent, with today slightly stronger in dim
				// mode 1. Undimmed cells are opaque.
				if (dimMode > 0) {
					if (gridCalendar.compareTo(todayCalendar) == 0)
						paint.setAlpha(dimMode == 1 ? 80 : 32);
					else
						paint.setAlpha(32);
				} else
					paint.setAlpha(255);

				// Color of the cell fill behind the date. The weather temperatures later use it to
				// pick a contrasting text color.
				int cellColor;
				if (dimMode == 2 && gridCalendar.compareTo(todayCalendar) != 0) {
					cellColor = color;
				} else if (todayMarker != 0 && gridCalendar.compareTo(todayCalendar) == 0) {
					cellColor = ColorProfile.currentProfile.getActiveColor();
					// Marker style 2 draws today as an active-color frame, with the normal fill
					// inset by one density unit and starting below the date line.
					if (todayMarker == 2) {
						// today frame
						paint.setColor(cellColor);
						cellRect.set(day * cellWidth + 1, headerHeight + row * cellHeight + 1, (day + 1) * cellWidth,
								headerHeight + (row + 1) * cellHeight);
						c.drawRect(cellRect, paint);

						// cell fill
						paint.setColor(color);
						cellRect.set(day * cellWidth + 1 + 1 * density,
								headerHeight + row * cellHeight + 1 + fontSize * density * 1.2f,
								(day + 1) * cellWidth - 1 * density,
								headerHeight + (row + 1) * cellHeight - 1 * density);
						c.drawRect(cellRect, paint);
					} else {
						// day box
						cellRect.set(day * cellWidth + 1, headerHeight + row * cellHeight + 1, (day + 1) * cellWidth,
								headerHeight + (row + 1) * cellHeight);
						// Other nonzero marker styles fill the cell normally and paint only the
						// date strip at the top in the active color.
						c.drawRect(cellRect, paint);

						// top line box
						paint.setColor(cellColor);
						cellRect.set(day * cellWidth + 1, headerHeight + row * cellHeight + 1, (day + 1) * cellWidth,
								headerHeight + row * cellHeight + 1 + fontSize * density * 1.2f);
						c.drawRect(cellRect, paint);
					}
				} else {
					cellRect.set(day * cellWidth + 1, headerHeight + row * cellHeight + 1, (day + 1) * cellWidth,
							headerHeight + (row + 1) * cellHeight);
					c.drawRect(cellRect, paint);
					cellColor = color;
				}

				// CALENDAR DATE AND MOON PHASE
				paint.setTypeface(boxFont);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize((this.largeText ? 2.0f : 1.1f) * fontSize * density);
				int dayOfMonth = gridCalendar.get(Calendar.DAY_OF_MONTH);
				// Date number color by dim mode. Undimmed Sundays use the holiday color; dim modes
				// 1 and 2 use translucent white and mode 3 translucent near-black, with today more
				// opaque.
				switch (dimMode) {
				case 0:
					if (dayOfWeek == Calendar.SUNDAY)
						paint.setColor(ColorProfile.currentProfile.holidayTextColor);
					else
						paint.setColor(ColorProfile.currentProfile.dateTextColor);
					break;
				case 1:
				case 2:
					if (gridCalendar.compareTo(todayCalendar) == 0)
						paint.setColor(Color.argb(208, 255, 255, 255));
					else
						paint.setColor(Color.argb(160, 250, 250, 250));
					break;
				case 3:
					if (gridCalendar.compareTo(todayCalendar) == 0)
						paint.setColor(Color.argb(208, 0, 0, 0));
					else
						paint.setColor(Color.argb(160, 7, 7, 7));
					break;
				default:
					break;
				}

				// Showing day of month, with the month name on the first day
				String dateText = String.valueOf(dayOfMonth);
				// The first of each month, and the first widget cell, append the short month name
				// to the day number.
				if (dayOfMonth == 1 || this.widgetMode && row == 0 && day == 0) {
					dateText = dateText + " " + monthFormat.format(gridCalendar.getTime());
					// A month start after the first cell in a week-paged grid switches the title
					// mode passed to formatMonthTitle to 2.
					if ((row > 0 || day > 0) && rows != 6)
						titleMode = 2;
					if (dimMode > 0 && gridCalendar.compareTo(todayCalendar) != 0)
						paint.setColor(dimMode != 3 ? Color.argb(192, 250, 250, 250) : Color.argb(192, 7, 7, 7));
				}
				// Both branches advance gridCalendar by exactly one day. The DATE add near the end
				// of the else branch must stay, or every following cell gets the wrong date.
				if (sevenRowsDraw && displayMonth != activeMonth) {
					// everything else is only drawn on current month rows
					gridCalendar.add(Calendar.DATE, 1);
				} else {
					// Moon phase icons for full / new moon
					if (showMoonPhase) {
						// Samples the 24 hours of the cell's day. Each local hour is turned into a
						// UTC hour using the zone offset valid at that hour, including DST
						// savings.
						Calendar timeCal = (Calendar) gridCalendar.clone();
						int hourOfDay = 0;
						long lastOffset = -1L;
						while (hourOfDay < 24) {
							timeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
							TimeZone cellTimeZone = timeCal.getTimeZone();
							long offset = cellTimeZone.getRawOffset();
							if (cellTimeZone.inDaylightTime(timeCal.getTime()))
								offset += (long) cellTimeZone.getDSTSavings();
							double moonAngle1;
							// When the offset changes between two samples, as on a DST switch day,
							// the previous angle is reused instead of computing a duplicated or
							// skipped hour.
							if (lastOffset != offset && lastOffset != -1L) {
								moonAngle1 = moonAngle0;
							} else {
								moonAngle1 = 0.0;
								// The offset in milliseconds divided by 3.6E06 gives whole hours.
								// An offset of 3600000 turns local hour 5 into UTC hour 4.
								int utcHour = hourOfDay - (int) (offset / 3.6E06);
								try {
									moonAngle1 = AstroCalc.computeSunDirection(utcHour, dayOfMonth, displayMonth + 1,
											gridCalendar.get(Calendar.YEAR), new int[1]);
								} catch (ArithmeticException e) {
									showMoonPhase = false;
								}
								// Any sample strictly between 0.01 and 0.9 ends the sampling for
								// this cell at once, so extremes are tracked only while samples
								// stay at or outside that band.
								if (moonAngle1 > 0.01 && moonAngle1 < 0.9)
									break;

								// Select maximal angle inside day interval
								if (moonAngle1 > moonAngle0 && moonAngle1 > moonMax) {
									// A rising value above both the previous sample and the stored
									// maximum updates the maximum. Once values stop rising,
									// eventIcon is drawn beside the date, further right when the
									// cell also shows the month name, and the maximum is reset.
									moonMax = moonAngle1;
								} else if (moonMax > 0.0) {
									float left = cellWidth * day;
									c.drawBitmap(eventIcon,
											(dayOfMonth != 1 && (!this.widgetMode || row != 0 || day != 0)
													? 2.0f * fontSize : 3.5f * fontSize) * density + left,
											headerHeight + row * cellHeight + 1.9f * density, paint);
									moonMax = 0.0;
								}
								// Select minimal angle inside day interval
								if (moonAngle1 < moonAngle0 && moonAngle1 < moonMin) {
									// Same tracking for falling values. taskIcon is drawn once a
									// stored minimum below 1.0 is no longer undercut.
									moonMin = moonAngle1;
								} else if (moonMin < 1.0) {
									float left = cellWidth * day;
									c.drawBitmap(taskIcon,
											(dayOfMonth != 1 && (!this.widgetMode || row != 0 || day != 0)
													? 2.0f * fontSize : 3.5f * fontSize) * density + left,
											headerHeight + row * cellHeight + 1.9f * density, paint);
									moonMin = 1.0;
								}
								lastOffset = offset;
							}
							hourOfDay++;
							moonAngle0 = moonAngle1;
						}
					}

					// In six-row mode, days from the previous or next month get gray date text.
					if ((displayMonth < activeMonth || displayMonth > activeMonth) && rows == 6)
						paint.setColor(Color.GRAY); // gray for trailing days

					// Date text sits two density units inside the cell, three more with large
					// text, on a baseline one font height below the cell top.
					float textX = 2.0f * density + day * cellWidth + (this.largeText ? 3 : 0) * density;
					float cellTop = row * cellHeight + headerHeight;
					c.drawText(dateText, textX, (this.largeText ? 2.4f : 1.0f) * fontSize * density + cellTop, paint);

					// Weather forecast for the day
					if (showWeather) {
						// Whole days between this cell and today, rounded over clock changes. Only
						// days 0 to 13, and no further than the forecast's day count, get weather.
						int dayDiff = (int) Math.round((gridCalendar.getTimeInMillis() - todayCalendar.getTimeInMillis()) / 86400000.0);
						if (dayDiff >= 0 && dayDiff < 14 && forecast != null && dayDiff < forecast.getCount()) {
							ForecastItem forecastItem = forecast.getItem(dayDiff);
							if (forecastItem != null) {
								if (dayDiff == 0) {
									long forecastTime = forecastItem.timestamp;
									gridCalendar.getTimeInMillis();
								}
								try {
									String tempMax = String.valueOf((int) forecastItem.temperatureInfo.max);
									String tempMin = String.valueOf((int) forecastItem.temperatureInfo.min);
									int code = forecastItem.details.weather.getId();
									// Code 500 is remapped to 5002 when humidity exceeds 70,
									// which selects a separate entry in weatherIcons.
									if (code == 500 && forecastItem.details.humidity.getValue() > 70)
										code = 5002;

									// Draw weather icon
									Bitmap weatherIcon = (Bitmap) weatherIcons.get(code);
									if (dimMode > 0)
										paint.setAlpha(160);
									if (weatherIcon != null) {
										float left = cellWidth * day;
										// The icon starts 1.7 font sizes from the cell's left
										// edge, or 3.2 on the first of a month to clear the month
										// name. A missing icon is skipped, but the temperatures
										// are still drawn.
										int x = (int) ((dayOfMonth == 1 ? 3.2f * fontSize : 1.7f * fontSize) * density + left);
										int y = (int) (headerHeight + row * cellHeight + 1.0f * density);
										c.drawBitmap(weatherIcon, null,
												new RectF(x + (this.largeText ? 2.0f : 0.0f) * fontSize * density, y,
														x + ((this.largeText ? 3.3f : 0.0f) + 1.2f) * fontSize * density,
														(this.largeText ? 2.5f : 1.2f) * fontSize * density + y), paint);
									}
									if (dimMode > 0)
										paint.setAlpha(64);

									// No temperatures in a cell showing the month name
									if (dayOfMonth != 1 && (!this.widgetMode || row != 0 || day != 0)) {
										paint.setTypeface(regularTypeface);
										paint.setTextSize((this.largeText ? 1.5f : 0.8f) * fontSize * density);
										if (dimMode > 0)
											paint.setColor(Color.LTGRAY);
										else
											paint.setColor(Color.BLACK);
										paint.setColor(ColorProfile.contrastTextColor(cellColor));

										String temps = tempMax + "/" + tempMin;
										float iconOffset = (dayOfMonth == 1 ? 3.2f * fontSize : 1.7f * fontSize) * density;
										float tempsOffset = (this.largeText ? 5.0f : 1.3f) * fontSize * density + iconOffset;
										// breakText counts how many characters of "max/min" fit
										// between the offset and the cell's right edge, so narrow
										// cells show a truncated string instead of spilling into
										// the next cell.
										String shownTemps = temps.substring(0,
												paint.breakText(temps, true, cellWidth - tempsOffset, null));
										c.drawText(shownTemps, day * cellWidth + tempsOffset,
												(this.largeText ? 2.1f : 1.0f) * fontSize * density
														+ (row * cellHeight + headerHeight), paint);
									}
								} catch (ArrayIndexOutOfBoundsException aioobe) {
								}
							}
						}
					}

					// The week number below reads the date after this increment, which is the
					// second cell of the row.
					gridCalendar.add(Calendar.DATE, 1);

					// WEEK NUMBER
					if (day == 0 && MonthView.showWeekNumber) {
						paint.setTypeface(boxFont);
						paint.setTextAlign(Paint.Align.CENTER);
						float tSize;
						// Size 0 means automatic: the number is scaled from the space left below
						// the date line and capped at 2.5 font sizes. Any other value is used
						// directly in density units.
						if (weekNumberSize == 0) {
							float available = Math.min(cellHeight - 1.1f * fontSize, cellWidth - 5.0f);
							tSize = Math.min(2.5f * fontSize, available * 0.8f * density);
						} else
							tSize = weekNumberSize;
						paint.setTextSize(density * tSize);
						switch (dimMode) {
						case 0:
							paint.setColor(Color.rgb(191, 191, 191));
							break;
						case 1:
						case 2:
							paint.setColor(Color.argb(128, 208, 208, 208));
							break;
						case 3:
							paint.setColor(Color.argb(128, 48, 48, 48));
							break;
						default:
							break;
						}
						// Drawn centred in the first column, vertically around the middle of the
						// row.
						c.drawText(String.valueOf(gridCalendar.get(Calendar.WEEK_OF_YEAR)),
								day * cellWidth + cellWidth / 2.0f,
								tSize * 0.5f + (headerHeight + (row + 0.5f) * cellHeight), paint);
					}
				}
			}
		}
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);

		// EVENTS
		gridCalendar.setTime(firstDay);
		cellEvents.clear();
		cellEvents.ensureCapacity(42);
		// One-element arrays act as per-cell flags and counters that drawEvent and drawTimeBar
		// update by reference. They are reset for every cell.
		final boolean[] dayDrawn = new boolean[1];
		final int[] dayEventDrawn = new int[1];
		final boolean[] timeBarDrawn = new boolean[1];
		for (int gridRow = 0; gridRow < rows; gridRow++) {
			for (int gridDay = 0; gridDay < dayCount; gridDay++) {
				dayDrawn[0] = false;
				dayEventDrawn[0] = 0;
				timeBarDrawn[0] = false;
				ArrayList list;
				// Reuses the cell's slot list when drawEvent has already reserved slots there for
				// a multi-day event from an earlier cell. Otherwise a new empty list is appended.
				if (cellEvents.size() <= gridRow * 7 + gridDay) {
					list = new ArrayList();
					cellEvents.add(list);
				} else
					list = (ArrayList) cellEvents.get(gridRow * 7 + gridDay);

				int displayMonth = gridCalendar.get(Calendar.MONTH);
				// In seven-row mode, other-month cells get no events, but the date still advances
				// to stay in step with cellDates.
				if (sevenRowsDraw && displayMonth != activeMonth) {
					gridCalendar.add(Calendar.DATE, 1);
					continue;
				}

				// Events starting on this day. The collection holds lists of events, so it is
				// walked with nested loops.
				Collection startingEvents = eventSource.getEventsOnDay(gridCalendar);
				int eventFreeIndex = 0;
				try {
					Iterator iterator = startingEvents.iterator();
					while (iterator.hasNext()) {
						for (CalendarEvent ce : (ArrayList<CalendarEvent>) iterator.next()) {
							// Non-localOnly events pass directly. localOnly ones need a single
							// day, or both the flagged and modified flags, and must not match
							// their repeat rule. Filtered events are skipped in every case.
							if ((!ce.localOnly || (ce.getDays() == 1 || ce.flagged && ce.modifiedFlag) && !ce.matchesRepeatRule())
									&& !this.isFilteredHere(ce)) {
								if (this.showOpenTasksOnly && ce.localOnly && ce.repeatKind == 3
										|| this.showGoogleTasksOnly && ce.localOnly && ce.repeatKind == 2)
									continue;
								if (ce.isHiddenIn(eventSource) && ce.isShownIn(this.context, ignoreImportedContacts,
										hideFreeEvents, showCancelledEvents, this.widgetMode, eventSource)) {
									// remember event index: find first unused index
									if (list == null) {
										list = new ArrayList();
										list.add(eventFreeIndex);
									} else {
										// Takes the first slot number not yet reserved in this
										// cell, so lines held by multi-day events from earlier
										// cells are skipped. Example: with {0, 2} reserved, the
										// first event gets slot 1; after the increment below, the
										// next one skips 2 and gets 3.
										while (list.contains(eventFreeIndex))
											eventFreeIndex++;
										list.add(eventFreeIndex);
									}
								}
								// drawEvent is called for every event that passes the filters,
								// including those that got no slot; it repeats the isShownIn check
								// itself.
								drawEvent(ce, eventFreeIndex, gridRow, gridDay, dayEventDrawn, gridCalendar, c, dayDrawn,
										timeBarDrawn);
								if (ce.isHiddenIn(eventSource) && ce.isShownIn(this.context, ignoreImportedContacts,
										hideFreeEvents, showCancelledEvents, this.widgetMode, eventSource))
									eventFreeIndex++;
							}
						}
					}
				} catch (ConcurrentModificationException e) {
				}

				// events spanning the day: shown on the first cell only, bars on every cell
				if (gridRow == 0 && gridDay == 0 || !this.widgetMode && MonthView.showBars) {
					// Events spanning the whole day are drawn as text only in the first cell,
					// where earlier starts would otherwise not appear. In bar mode, every cell
					// also gets a full-day bar for each timed spanning event.
					Collection spanningEvents = eventSource.getRecurringEventsOnDay(gridCalendar);
					int spanIndex = 0;
					try {
						Iterator iterator = spanningEvents.iterator();
						while (iterator.hasNext()) {
							for (CalendarEvent ce : (ArrayList<CalendarEvent>) iterator.next()) {
								if (gridRow == 0 && gridDay == 0 && !ce.localOnly && !this.isFilteredHere(ce)) {
									if (ce.isHiddenIn(eventSource) && ce.isShownIn(this.context, ignoreImportedContacts,
											hideFreeEvents, showCancelledEvents, this.widgetMode, eventSource)) {
										if (list == null) {
											list = new ArrayList();
											list.add(spanIndex);
										} else {
											while (list.contains(spanIndex))
												spanIndex++;
											list.add(spanIndex);
										}
									}
									drawEvent(ce, spanIndex, gridRow, gridDay, dayEventDrawn, gridCalendar, c, dayDrawn,
											timeBarDrawn);
									if (ce.isHiddenIn(eventSource) && ce.isShownIn(this.context, ignoreImportedContacts,
											hideFreeEvents, showCancelledEvents, this.widgetMode, eventSource))
										spanIndex++;
								}
								// A bar from 0:00 to 24:00; equal day values keep the end at
								// midnight.
								if (MonthView.showBars && !ce.allDay) {
									paint.setColor(ce.resolveColor(eventSource));
									drawTimeBar(c, gridRow, gridDay, 0, 0, 24, 0, 0, 0, timeBarDrawn);
								}
							}
						}
					} catch (ConcurrentModificationException e) {
					}
				}

				// events ending on this day
				Collection endingEvents = eventSource.getEndEventsOnDay(gridCalendar);
				// Events ending on this day. In the first cell these continue from before the
				// grid; elsewhere, only non-repeating localOnly items are drawn here as text.
				int endIndex = 0;
				try {
					Iterator iterator = endingEvents.iterator();
					while (iterator.hasNext()) {
						for (CalendarEvent ce : (ArrayList<CalendarEvent>) iterator.next()) {
							if ((gridRow == 0 && gridDay == 0 || ce.localOnly && !ce.matchesRepeatRule())
									&& !this.isFilteredHere(ce)) {
								if (this.showOpenTasksOnly && ce.localOnly && ce.repeatKind == 3
										|| this.showGoogleTasksOnly && ce.localOnly && ce.repeatKind == 2)
									continue;
								if (ce.isHiddenIn(eventSource) && ce.isShownIn(this.context, ignoreImportedContacts,
										hideFreeEvents, showCancelledEvents, this.widgetMode, eventSource)) {
									if (list == null) {
										list = new ArrayList();
										list.add(endIndex);
									} else {
										while (list.contains(endIndex))
											endIndex++;
										list.add(endIndex);
									}
								}
								drawEvent(ce, endIndex, gridRow, gridDay, dayEventDrawn, gridCalendar, c, dayDrawn,
										timeBarDrawn);
								if (ce.isHiddenIn(eventSource) && ce.isShownIn(this.context, ignoreImportedContacts,
										hideFreeEvents, showCancelledEvents, this.widgetMode, eventSource))
									endIndex++;
							} else if (!ce.allDay && !this.widgetMode && MonthView.showBars) {
								// Timed events that end here without being drawn as text still get
								// a bar from midnight to their end time in bar mode.
								paint.setColor(ce.resolveColor(eventSource));
								drawTimeBar(c, gridRow, gridDay, 0, 0, ce.getEndCalendar().get(Calendar.HOUR_OF_DAY),
										ce.getEndCalendar().get(Calendar.MINUTE), 0, 0, timeBarDrawn);
							}
						}
					}
				} catch (ConcurrentModificationException e) {
				}
				
				// Blend passed days
				if (markPassedEvents && gridCalendar.before(todayCalendar)) {
					// Days before today get a translucent white wash over the whole cell. It is
					// drawn after the events so they fade as well.
					paint.setColor(Color.rgb(250, 250, 250));
					paint.setAlpha(112);
					paint.setStyle(Paint.Style.FILL);
					cellRect.set(gridDay * cellWidth + 1, headerHeight + gridRow * cellHeight + 1,
							(gridDay + 1) * cellWidth, headerHeight + (gridRow + 1) * cellHeight);
					c.drawRect(cellRect, paint);
				}

				// Final advance keeps gridCalendar in step with cellDates for the next cell.
				gridCalendar.add(Calendar.DATE, 1);
			}
		}

		// in widget mode the header separators are cleared
		Paint linePaint = paint;
		// The CLEAR transfer mode erases pixels instead of painting. Widgets get transparent
		// separator lines below the header and, in the border loop, between weekday names; the
		// stroke is one density unit when dimmed and hairline otherwise.
		if (this.widgetMode) {
			linePaint = new Paint();
			linePaint.setColor(Color.TRANSPARENT);
			linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			linePaint.setAlpha(0);
			linePaint.setAntiAlias(true);
			linePaint.setDither(true);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(dimMode > 0 ? 1.0f * density : 0.0f);
			c.drawLine(0, headerHeight - 1, getWidth(), headerHeight - 1, linePaint);
			linePaint.setStrokeWidth(0);
		}

		// draw cell borders
		paint.setColor(dimMode != 3 ? Color.GRAY : Color.DKGRAY);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);
		// Cell outlines are hairlines without anti-aliasing. Each bottom edge extends one pixel so
		// adjacent rows share their border line.
		for (int r = 0; r < rows; r++) {
			for (int d = 0; d < dayCount; d++) {
				cellRect.set(d * cellWidth, headerHeight + r * cellHeight, (d + 1) * cellWidth,
						headerHeight + (r + 1) * cellHeight + 1);
				gridCalendar.setTimeInMillis(cellDates[dayCount * r + d]);
				c.drawRect(cellRect, paint);
				if (this.widgetMode && r == 0) {
					c.drawLine(1 * density + d * cellWidth, 0, 1 * density + d * cellWidth, headerHeight - 1, linePaint);
				}
			}
		}

		// Closing lines along the right and bottom edges of the view.
		if (!this.widgetMode) {
			c.drawLine(getWidth() - 1, headerHeight, getWidth() - 1, getHeight(), paint);
			c.drawLine(0, getHeight() - 1, getWidth() - 1 * density, getHeight() - 1, paint);
		} else {
			c.drawLine(0, getHeight() - 1, getWidth() - 2.5f * density, getHeight() - 1, paint);
		}

		// Interactive views only. In mode 6 the selected day gets a blue overlay, and in modes 1
		// to 3 the action bar title is updated, which requires the context to be
		// PersonalCalendarMain.
		if (!this.widgetMode) {
			// indicate selection overlay
			if (this.getCalendarMode() == 6 && (markSelectedDay || useSingleTap)) {
				paint.setColor(Color.DKGRAY);
				paint.setStrokeWidth(0);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setAntiAlias(false);

				for (int r = 0; r < rows; r++) {
					for (int d = 0; d < dayCount; d++) {
						gridCalendar.setTimeInMillis(cellDates[dayCount * r + d]);
						// Only a selectedCalendar with zero milliseconds is matched. A cell counts
						// as selected when its year and day of year equal those of the selected
						// date.
						if (selectedCalendar.get(Calendar.MILLISECOND) == 0
								&& gridCalendar.get(Calendar.YEAR) == selectedCalendar.get(Calendar.YEAR)
								&& gridCalendar.get(Calendar.DAY_OF_YEAR) == selectedCalendar.get(Calendar.DAY_OF_YEAR)) {
							cellRect.set(d * cellWidth + 1, headerHeight + r * cellHeight, (d + 1) * cellWidth,
									headerHeight + (r + 1) * cellHeight + 1);
							// The last column and the last row are trimmed to stay inside the
							// view.
							if (d == dayCount - 1)
								cellRect.right = getWidth() - 1;
							if (r == rows - 1)
								cellRect.bottom -= 1;

							// show selection
							paint.setColor(Color.rgb(143, 207, 255));
							paint.setAlpha(96);
							c.drawRect(cellRect, paint);
							// In single-tap mode, a white "+" is drawn centred, 24 density units
							// above the selected cell's bottom.
							if (useSingleTap) {
								paint.setColor(Color.WHITE);
								paint.setTextSize(28 * density);
								paint.setTextAlign(Paint.Align.CENTER);
								paint.setTypeface(regularTypeface);
								c.drawText("+", cellRect.centerX(), cellRect.bottom - 24 * density, paint);
							}
							
							paint.setColor(Color.DKGRAY);
							paint.setStrokeWidth(0);
						}
					}
				}
			}
			// update the action bar title
			if (!this.widgetMode && (this.getCalendarMode() == 1 || this.getCalendarMode() == 2
					|| this.getCalendarMode() == 3))
				((PersonalCalendarMain) this.context).setActionBarTitle(formatMonthTitle(this.getCurrentCalendar(),
						titleMode));
		}
	}

	/**
	 * Draws one event into the cell at row r and column d and returns the
	 * number of text lines drawn.
	 */
	private int drawEvent(CalendarEvent ce, int slot, int r, int d, int[] stickerCount, Calendar time, Canvas canvas,
			boolean[] dayDrawn, boolean[] boxDrawn) {

		// Count of text lines drawn, returned to the caller. The multi-day branch adds its
		// continuation lines here too.
		int rs = 0;
		if (ce.isShownIn(this.context, ignoreImportedContacts, hideFreeEvents, showCancelledEvents, this.widgetMode,
				eventSource)) {
			// Rows available for continuation lines of events that run past the end of the week.
			int maxrow = this.widgetMode ? this.widgetRowCount : MonthView.rowCount;
			int color;
			// Event color used for bars and, unless replaced below, for the title text.
			// allTextBlack forces black.
			if (allTextBlack)
				color = Color.BLACK;
			else
				color = ce.resolveColor(eventSource);
			int alpha;
			if (drawEventTransparent)
				alpha = 144;
			else
				alpha = 255;

			// localOnly items and events with visibility 1 use the italic face; all other events
			// use the regular one.
			paint.setTextSize(fontSize * density);
			// show tasks and events with visibility 1 in italic text
			if (!ce.localOnly && ce.getVisibility() != 1)
				paint.setTypeface(regularTypeface);
			else
				paint.setTypeface(italicTypeface);

			paint.setColor(color);
			// Time bars are never drawn in widget mode.
			boolean drawBar;
			if (this.widgetMode)
				drawBar = false;
			else
				drawBar = MonthView.showBars;

			// prepended time
			String num = "";
			// Timed events show their start hour, or hour and minutes with showFullTime, on the
			// day they start. On later days the prefix is "0" or "0:00". The day test compares day
			// of year only.
			if (!ce.allDay && !ce.localOnly) {
				num = ce.getStartCalendar().get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)
						? MonthView.showFullTime ? hourMinuteFormat.format(ce.getStartCalendar().getTime())
								: hourFormat.format(ce.getStartCalendar().getTime())
						: MonthView.showFullTime ? "0:00" : "0";
				if (drawBar)
					drawTimeBar(canvas, r, d, ce.getStartCalendar().get(Calendar.HOUR_OF_DAY),
							ce.getStartCalendar().get(Calendar.MINUTE), ce.getEndCalendar().get(Calendar.HOUR_OF_DAY),
							ce.getEndCalendar().get(Calendar.MINUTE), ce.getStartCalendar().get(Calendar.DAY_OF_YEAR),
							ce.getEndCalendar().get(Calendar.DAY_OF_YEAR), boxDrawn);
			}
			// Only the first line of a title is shown. Vertical bar mode drops the text entirely
			// and leaves the space to the bar.
			String text = (MonthView.showTime ? num + " " : "") + ce.getDisplayTitle();
			if (drawBar && MonthView.showBarsVertical)
				text = "";
			if (text.indexOf('\n') >= 0)
				text = text.substring(0, text.indexOf('\n'));

			// Vertical bar mode uses a compact 8-pixel line step; otherwise lines are eventHeight
			// apart. The colored rectangle behind a title reaches baseHeight above the text
			// baseline.
			final float lineHeight = (drawBar && MonthView.showBarsVertical) ? 8.0f : eventHeight;
			final float baseHeight = (drawBar && MonthView.showBarsVertical) ? 0.1f * lineHeight : 0.7f * lineHeight;
			float x = d * cellWidth + 2;
			if (drawBar && MonthView.showBarsVertical)
				x += 18.0f * density;
			// Baseline of this slot. Example: fontSize 9, density 2, eventHeight 25 and slot 1
			// give 25 + cellTop + 18 + 25 = cellTop + 68. Large text adds 2.8 * 9 * 2 = 50.4.
			float y = slot * lineHeight + (headerHeight + r * cellHeight + ((int) (fontSize * density) + lineHeight))
					+ (this.largeText ? 2.8f * fontSize * density : 0.0f);
			final float barOffset = (drawBar && MonthView.showBarsVertical) ? 18.0f * density : 0.0f;
			float width = cellWidth - barOffset;
			// Number of days the event covers from this cell onward. Above 1, the event is drawn
			// as one bar across cells.
			int dayOffset = ce.getDayOffset(time);

			// reserve the slot in the following cells of a multi-day event
			for (int i = 1; i < dayOffset && i < 42; i++) {
				// Reserves this event's slot in the following cells so events starting there skip
				// that line. Reservations are added only while d + i stays below 7, that is,
				// within the same week row.
				ArrayList eventRow;
				if (cellEvents.size() <= r * 7 + d + i) {
					eventRow = new ArrayList();
					cellEvents.add(eventRow);
				} else
					eventRow = (ArrayList) cellEvents.get(r * 7 + d + i);
				if (d + i < 7 && ce.isHiddenIn(eventSource))
					eventRow.add(slot);
			}

			boolean highlighted = false;
			if (dayOffset > 1) {
				width = dayOffset * cellWidth - barOffset;
				// Events longer than the rest of the week are clipped at the row end and continued
				// at the start of the following rows, up to maxrow.
				if (dayOffset > 7 - d) {
					// event continues in the following weeks
					width = (7 - d) * cellWidth;
					// Example: starting in column 5 with dayOffset 10, the first row gets 2 cells
					// and dayrest 8. The next row gets a full 7-cell bar and dayrest 1, the row
					// after gets 1 cell, then dayrest is -6 and the loop ends.
					int dayrest = dayOffset - (7 - d);
					int textRow = 1;
					rs = 0;
					while (dayrest > 0 && r + textRow < maxrow) {
						float rowwidth;
						int rowday;
						if (dayrest > 7) {
							rowwidth = cellWidth * 7.0f;
							rowday = 7;
						} else {
							rowwidth = dayrest * cellWidth;
							rowday = dayrest;
						}
						dayrest -= 7;

						// In a continuation row, the event takes the first slot free in that row's
						// first cell and reserves it in every cell it covers there.
						ArrayList eventRowDays = (ArrayList) cellEvents.get((r + textRow) * 7);
						int e = 0;
						if (eventRowDays == null) {
							ArrayList newRow = new ArrayList();
							if (ce.isHiddenIn(eventSource))
								newRow.add(0);
						} else {
							while (eventRowDays.contains(e))
								e++;
							for (int i = 0; i < rowday; i++) {
								ArrayList dayRow = (ArrayList) cellEvents.get((r + textRow) * 7 + i);
								if (ce.isHiddenIn(eventSource))
									dayRow.add(e);
							}
						}
						// Baseline computed relative to the original row. Drawing adds textRow *
						// cellHeight to move it down to the continuation row.
						float rowY = (int) ((this.largeText ? 2.8f * fontSize * density : 0.0f)
								+ (e * lineHeight + (headerHeight + r * cellHeight + ((int) (fontSize * density) + lineHeight))));
						// A faint tint of the event color, alpha 48, over the covered part of the
						// continuation row.
						if (ce.hasUsableColor(eventSource) && !dayDrawn[0]) {
							paint.setColor(ce.resolveColor(eventSource));
							cellRect.set(1.0f, headerHeight + (r + textRow) * cellHeight + 1.0f, rowwidth,
									headerHeight + (r + textRow + 1) * cellHeight);
							paint.setAlpha(48);
							canvas.drawRect(cellRect, paint);
							paint.setAlpha(255);
							highlighted = true;
						}

						// When the slot would reach past the row height, small triangles mark each
						// covered day instead of text.
						if (rowY - headerHeight - r * cellHeight + 3 * density >= cellHeight) {
							// no room left: mark continuation with arrows
							if (ce.isHiddenIn(eventSource)) {
								paint.setColor(Color.DKGRAY);
								final Path path = new Path();
								for (; rowday > 0; rowday--) {
									path.moveTo(rowday * cellWidth - 11 * density, headerHeight + (r + textRow) * cellHeight + 3 * density);
									path.lineTo(rowday * cellWidth - 3, headerHeight + (r + textRow) * cellHeight + 3 * density);
									path.lineTo(rowday * cellWidth - 7 * density, headerHeight + (r + textRow) * cellHeight + 7 * density);
									path.lineTo(rowday * cellWidth - 11 * density, headerHeight + (r + textRow) * cellHeight + 3 * density);
									canvas.drawPath(path, paint);
									path.reset();
								}
							}
						} else {
							// The continuation bar and title start at the left edge of the row,
							// with the title cut by breakText to the bar width.
							if (ce.isHiddenIn(eventSource) && (!drawBar || !MonthView.showBarsVertical)) {
								paint.setColor(color);
								paint.setAlpha(alpha);
								canvas.drawRect(2.0f, textRow * cellHeight + (rowY - baseHeight), 3.0f + rowwidth - 4.0f,
										textRow * cellHeight + (3 * density + rowY), paint);
								paint.setAlpha(255);
								paint.setColor(ce.getContrastColor(eventSource, automaticTextContrast));
								int w = paint.breakText(ce.getDisplayTitle(), true, rowwidth - 6, null);
								canvas.drawText(ce.getDisplayTitle().substring(0, w), 3.0f, textRow * cellHeight + rowY, paint);
								rs++;
							}
						}
						textRow++;
					}
				} else
					rs = 0;
				// Same overflow test for the first row: blue triangles at the top right of each
				// covered cell stand in for the bar.
				if (y - headerHeight - r * cellHeight + 3 * density >= cellHeight) {
					final Path path = new Path();
					for (int rowday = dayOffset; rowday > 0; rowday--) {
						path.moveTo((d + rowday) * cellWidth - 11 * density, headerHeight + r * cellHeight + 3 * density);
						path.lineTo((d + rowday) * cellWidth - 3 * density, headerHeight + r * cellHeight + 3 * density);
						path.lineTo((d + rowday) * cellWidth - 7 * density, headerHeight + r * cellHeight + 7 * density);
						path.lineTo((d + rowday) * cellWidth - 11 * density, headerHeight + r * cellHeight + 3 * density);
						paint.setColor(Color.BLUE);
						canvas.drawPath(path, paint);
						path.reset();
					}
				} else {
					// Tints the covered cells, then draws the event bar across the full width. The
					// title itself is drawn after this block.
					if (ce.hasUsableColor(eventSource)) {
						paint.setColor(ce.resolveColor(eventSource));
						cellRect.set(d * cellWidth, headerHeight + r * cellHeight + 1, d * cellWidth + width,
								headerHeight + (r + 1) * cellHeight);
						paint.setAlpha(48);
						canvas.drawRect(cellRect, paint);
						paint.setAlpha(255);
						highlighted = true;
					}
					if (ce.isHiddenIn(eventSource)) {
						paint.setColor(color);
						paint.setAlpha(alpha);
						canvas.drawRect(x, y - baseHeight, x + width - 3.0f, y + 3 * density, paint);
						paint.setAlpha(255);
						paint.setColor(ce.getContrastColor(eventSource, automaticTextContrast));
					}
				}
			} else {
				// Single-day events tint their cell unless dayDrawn is set. Only all-day,
				// non-localOnly events get a solid bar behind the title, and only when isHiddenIn
				// holds.
				if (ce.hasUsableColor(eventSource) && !dayDrawn[0]) {
					paint.setColor(ce.resolveColor(eventSource));
					cellRect.set(d * cellWidth, headerHeight + r * cellHeight + 1, barOffset + (d * cellWidth + width),
							headerHeight + (r + 1) * cellHeight);
					paint.setAlpha(48);
					canvas.drawRect(cellRect, paint);
					paint.setAlpha(255);
					highlighted = true;
				} else
					highlighted = false;
				if (ce.isHiddenIn(eventSource)) {
					// When there is no room, a triangle at the top right of the cell stands in for
					// the entry.
					if (y - headerHeight - r * cellHeight + 3 * density >= cellHeight) {
						final Path path = new Path();
						path.moveTo((d + 1) * cellWidth - 11 * density, headerHeight + r * cellHeight + 3 * density);
						path.lineTo((d + 1) * cellWidth - 3 * density, headerHeight + r * cellHeight + 3 * density);
						path.lineTo((d + 1) * cellWidth - 7 * density, headerHeight + r * cellHeight + 7 * density);
						path.lineTo((d + 1) * cellWidth - 11 * density, headerHeight + r * cellHeight + 3 * density);
						canvas.drawPath(path, paint);
					} else if (ce.allDay && !ce.localOnly) {
						paint.setColor(color);
						paint.setAlpha(alpha);
						canvas.drawRect(x, y - baseHeight, x + width - 5.0f, y + 3 * density, paint);
						paint.setAlpha(255);
						paint.setColor(ce.getContrastColor(eventSource, automaticTextContrast));
					}
				}
			}

			// Text is drawn only when the baseline plus three density units still fits inside the
			// row.
			if (y - headerHeight - r * cellHeight + 3 * density < cellHeight) {
				// localOnly items get a square outline, font size plus two pixels wide, before the
				// title. It is red when the end time is before now and taskStatus is not 2.
				if (ce.localOnly) {
					// task: check box and title
					if (!drawBar || !MonthView.showBarsVertical) {
						paint.setAntiAlias(false);
						paint.setStyle(Paint.Style.STROKE);
						int w = paint.breakText(text, true, width - 9.0f - (fontSize + 2.0f), null);
						if (ce.getEndCalendar().before(Calendar.getInstance()) && ce.repeatValue != 2)
							paint.setColor(Color.RED);
						else
							paint.setColor(this.widgetMode && dimMode > 0 ? Color.LTGRAY : Color.BLACK);
						canvas.drawRect(x + 1.0f, y - (fontSize + 2.0f), fontSize + 2.0f + (1.0f + x), y, paint);
						paint.setStyle(Paint.Style.FILL);
						paint.setAntiAlias(true);
						canvas.drawText(text.substring(0, w), fontSize + x + 4.0f, y, paint);
						rs++;
					}
				} else if (ce.isHiddenIn(eventSource) && (!drawBar || !MonthView.showBarsVertical)) {
					// textWidth receives the width of the drawn part of the title, which places
					// the symbols after it.
					float[] textWidth = new float[1];
					int w = paint.breakText(text, true, width - 6, textWidth);
					
					// Color priority: the contrast color on a tinted cell with automatic contrast;
					// otherwise a per-event text color for short timed events when automatic black
					// text is on. Dimmed widgets can then lighten whichever color was chosen.
					if (highlighted && automaticTextContrast)
						paint.setColor(ce.getContrastColor(eventSource, automaticTextContrast));
					else if (!ce.allDay && dayOffset <= 1 && automaticTextBlack && !allTextBlack)
						paint.setColor(ce.getTextColor(eventSource));
					if (this.widgetMode && dimMode > 0 && lightenWidgetText)
						paint.setColor(ColorProfile.lightenColor(paint.getColor()));
					canvas.drawText(text.substring(0, w), x, y, paint);
					rs++;

					// event symbols behind the title
					int offindex = 0;
					// Up to three symbols follow the title, each (fontSize + 2) * density further
					// right, drawn only while the space beyond the text leaves room. offindex
					// counts the symbols placed so far.
					if (MonthView.showEventSymbols && width - textWidth[0] > 12 * density) {
						if (ce.hasRawDates()) {
							Drawable symbol = getResources().getDrawable(ResourceIds.iconRawDates);
							if (!ce.allDay && (!highlighted || !automaticTextContrast)) {
								if (!ce.allDay && automaticTextBlack && !allTextBlack)
									symbol.setColorFilter(ce.getTextColor(eventSource), PorterDuff.Mode.MULTIPLY);
								else
									symbol.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
							} else
								symbol.setColorFilter(ce.getContrastColor(eventSource, automaticTextContrast), PorterDuff.Mode.MULTIPLY);
							symbol.setBounds((int) (textWidth[0] + x + 2 * density + (fontSize + 2.0f) * density * 0.0f),
									(int) (y - (fontSize - 2.0f) * density),
									(int) (textWidth[0] + x + 2 * density + fontSize * density + (fontSize + 2.0f) * density * 0.0f),
									(int) (density + y));
							symbol.draw(canvas);
							offindex = 1;
						}
						if (ce.getSelected() && width - textWidth[0] - (fontSize + 2.0f) * density * offindex > 10 * density) {
							Drawable symbol = getResources().getDrawable(ResourceIds.iconSelected);
							if (!ce.allDay && (!highlighted || !automaticTextContrast)) {
								if (!ce.allDay && automaticTextBlack && !allTextBlack)
									symbol.setColorFilter(ce.getTextColor(eventSource), PorterDuff.Mode.MULTIPLY);
								else
									symbol.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
							} else
								symbol.setColorFilter(ce.getContrastColor(eventSource, automaticTextContrast), PorterDuff.Mode.MULTIPLY);
							symbol.setBounds((int) (textWidth[0] + x + 2 * density + (fontSize + 2.0f) * density * offindex),
									(int) (y - (fontSize - 2.0f) * density),
									(int) (textWidth[0] + x + 2 * density + fontSize * density + (fontSize + 2.0f) * density * offindex),
									(int) (density + y));
							symbol.draw(canvas);
							offindex++;
						}
						if (ce.hasAlarmList() && width - textWidth[0] - (fontSize + 2.0f) * density * offindex > 10 * density) {
							Drawable symbol = getResources().getDrawable(ResourceIds.iconAlarm);
							if (!ce.allDay && (!highlighted || !automaticTextContrast)) {
								if (!ce.allDay && automaticTextBlack && !allTextBlack)
									symbol.setColorFilter(ce.getTextColor(eventSource), PorterDuff.Mode.MULTIPLY);
								else
									symbol.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
							} else
								symbol.setColorFilter(ce.getContrastColor(eventSource, automaticTextContrast), PorterDuff.Mode.MULTIPLY);
							int left = (int) (textWidth[0] + x + 2 * density + (fontSize + 2.0f) * density * offindex);
							int top = (int) (y - (fontSize - 2.0f) * density);
							float iconEnd = textWidth[0] + x + 2 * density + fontSize * density;
							// The right edge here is computed from offindex as a whole, which
							// gives the same icon width, fontSize * density, as the other symbols.
							symbol.setBounds(left, top, (int) (offindex * ((fontSize + 2.0f) * density) + iconEnd),
									(int) (density + y));
							symbol.draw(canvas);
						}
					}
				}
			}
		}

		// contact photo or sticker icon
		if (showContactPhoto && (ce.isLocalOnly() || ce.alarmTime > 0L)) {
			// Contact photos go in the lower left corner for items where isLocalOnly() is true or
			// an alarm time is set, at a fixed size of 4.25 * 8 density units.
			final Bitmap bmp = eventSource.getContactPhoto(ce);
			if (bmp != null) {
				canvas.drawBitmap(bmp, null,
						new RectF(d * cellWidth + 2,
								headerHeight + (r + 1) * cellHeight - 4.25f * density * 8,
								d * cellWidth + (4.25f * density * 8 + 1),
								headerHeight + (r + 1) * cellHeight - 2), paint);
			}
		} else if (!ce.calendar.isHidden()) {
			Bitmap b = ce.getIcon(eventSource);
			// Stickers stack leftward from the bottom right corner, one per event, each 4.25 *
			// density * stickerSize pixels wide, while they fit. Example: density 2 and size 6
			// give 51 pixels; a 140-pixel cell passes the checks at 51 and 102, so two fit, and a
			// third would need 153.
			if (b != null && 4.25f * density * stickerSize * (stickerCount[0] + 1) < cellWidth) {
				float left = (d + 1) * cellWidth - 4.25f * density * stickerSize * ++stickerCount[0];
				float top = headerHeight + (r + 1) * cellHeight - 4.25f * density * stickerSize;
				float right = (d + 1) * cellWidth - 4.25f * density * stickerSize * (stickerCount[0] - 1);
				float bottom = headerHeight + (r + 1) * cellHeight;
				canvas.drawBitmap(b, null, new RectF(left, top, right, bottom), paint);
			}
		}
		return rs;
	}

	/**
	 * Draws an event's time span as a segment of a 24-hour bar in a cell, either along the bottom
	 * or down the left side depending on showBarsVertical. The paint color must already be the
	 * event color.
	 */
	private void drawTimeBar(final Canvas canvas, final int row, final int col, final int h1, final int m1, final int h2,
			final int m2, final int d1, final int d2, final boolean[] drawnTimeBar) {
		final float barH = 18 * density;
		final float barMargin = 10 * density;
		// The bar background and the noon marker line are drawn once per cell, guarded by the
		// shared flag; color and stroke width are restored afterwards.
		if (!drawnTimeBar[0]) {
			// background of the bar and noon marker, once per cell
			final int c = paint.getColor();
			if (!MonthView.showBarsVertical) {
				paint.setARGB(64, 208, 208, 208);
				canvas.drawRoundRect(new RectF(col * cellWidth + 2 * density, headerHeight + (row + 1) * cellHeight - barMargin,
						(col + 1) * cellWidth - 3 * density, headerHeight + (row + 1) * cellHeight - 2 * density),
						2 * density, 2 * density, paint);
			} else {
				paint.setARGB(64, 231, 231, 231);
				canvas.drawRoundRect(new RectF(col * cellWidth + 2 * density,
						headerHeight + row * cellHeight + 1.6f * fontSize * density, col * cellWidth + barH,
						headerHeight + (row + 1) * cellHeight - 2 * density), 2 * density, 2 * density, paint);
			}
			paint.setARGB(128, 176, 176, 176);
			final float s = paint.getStrokeWidth();
			paint.setStrokeWidth(2);
			if (!MonthView.showBarsVertical) {
				canvas.drawLine(density + cellWidth * (0.5f + col), headerHeight + (row + 1) * cellHeight - barMargin,
						density + cellWidth * (0.5f + col), headerHeight + (row + 1) * cellHeight - 1 * density, paint);
			} else {
				float barTop = headerHeight + row * cellHeight + 1.6f * fontSize * density;
				float middle = 0.5f * (cellHeight - 1.6f * fontSize * density) + barTop;
				canvas.drawLine(2 * density + col * cellWidth, middle, col * cellWidth + barH, middle, paint);
			}
			paint.setColor(c);
			paint.setStrokeWidth(s);
			drawnTimeBar[0] = true;
		}
	
		// Pixel length of the full 24-hour bar.
		float barWidth;
		if (MonthView.showBarsVertical)
			barWidth = cellHeight - 2 - 1.6f * fontSize * density;
		else
			barWidth = cellWidth - 2 * density;
		float barStart = 0;
		final int d1m = h1 * 60 + m1;
		int d2m = h2 * 60 + m2;
		// When start and end fall on different days, or the end lies before the start, the segment
		// runs to midnight.
		if (d1 != d2) {
			d2m = 24 * 60; // until midnight
		}
		if (d2m < d1m)
			d2m = 24 * 60;
		// Segments starting at noon or later shift one density unit past the noon marker.
		if (d1m >= 12 * 60)
			barStart = 1 * density;
		paint.setAlpha(MonthView.showBarsVertical ? 176 : 144);
		// Minutes map linearly onto the bar. Example: 9:30 to 15:00 with barWidth 136 gives 570 *
		// 136 / 1440 = 53.8 and 900 * 136 / 1440 = 85 pixels from the bar start, minus one density
		// unit at the end.
		if (!MonthView.showBarsVertical)
			canvas.drawRect(col * cellWidth + 2 * density + d1m * barWidth / 1440.0f + barStart,
					headerHeight + (row + 1) * cellHeight - barMargin,
					col * cellWidth + 2 * density + d2m * barWidth / 1440.0f - density + barStart,
					headerHeight + (row + 1) * cellHeight - 2 * density, paint);
		else
			canvas.drawRect(col * cellWidth + 2 * density,
					d1m * barWidth / 1440.0f + (headerHeight + row * cellHeight + 1.6f * fontSize * density) + barStart,
					col * cellWidth + barH,
					d2m * barWidth / 1440.0f + (headerHeight + row * cellHeight + 1.6f * fontSize * density) - density + barStart,
					paint);
		paint.setAlpha(255);
	}

	/**
	 * In mode 6 it searches the current page of the flipper found through the grandparent;
	 * otherwise it searches the great-grandparent by tag. In mode 6, any exception yields null.
	 */
	public final DateView getDateView() {
		DateView view;
		if (this.getCalendarMode() == 6) {
			// it is from a ViewFlipper
			ViewFlipper quickView = (ViewFlipper) ((View) this.getParent().getParent()).findViewById(ViewIds.flipper);
			view = null;
			try {
				view = (DateView) quickView.getCurrentView().findViewWithTag("DateView");
			} catch (Exception e) {
			}
		} else
			view = (DateView) ((View) this.getParent().getParent().getParent()).findViewWithTag("DateView");
		return view;
	}

	/**
	 * Same lookup as getDateView, but exceptions are not caught, so a missing flipper or parent
	 * throws.
	 */
	public final DayView getDayView() {
		if (this.getCalendarMode() == 6)
			// it is from a ViewFlipper
			return (DayView) ((ViewFlipper) ((View) this.getParent().getParent()).findViewById(ViewIds.flipper))
					.getCurrentView().findViewWithTag("DayView");
		else
			return (DayView) ((View) this.getParent().getParent().getParent()).findViewWithTag("DayView");
	}

	/**
	 * Maps a touch point to a cell index, selects that cell's date and pushes it to the sibling
	 * views of the current mode. Returns the index, or 0 when no cell was taken or a needed
	 * sibling view is missing.
	 */
	private int selectCellAt(final int x, final int y) {
		int result = 0;
		// Example: headerHeight 22, cellHeight 100, cellWidth 140 and a touch at (300, 250) give
		// row (250 - 22) / 100 = 2, column 2, index 16. Touches on the header truncate or clamp to
		// row 0.
		int row = (int) ((y - headerHeight) / cellHeight);
		int col = (int) (x / cellWidth);
		if (row > 5)
			row = 5;
		if (row < 0)
			row = 0;
		if (col > 6)
			col = 6;
		final int idx = row * 7 + (col < 0 ? 0 : col);

		// The index must fall within the shared rowCount rows, and the grid must have been drawn,
		// shown by a nonzero first or second cell date.
		if (idx < MonthView.rowCount * 7 && (cellDates[0] != 0L || cellDates[1] != 0L)) {
			setSelectedDate(cellDates[idx]);
			if (this.getCalendarMode() == 2 || this.getCalendarMode() == 6) {
				final DateView dv = getDateView();
				if (dv == null)
					return result;
				dv.setDate(selectedCalendar);
			}
			if (this.getCalendarMode() == 6) {
				final DayView dv = getDayView();
				if (dv == null)
					return result;
				dv.measureEventTime(selectedCalendar);
			}
			if (this.getCalendarMode() == 3) {
				((AgendaView2) ((View) this.getParent().getParent().getParent()).findViewWithTag("AgendaView"))
						.setDate(this.selectedCalendar);
			}
			// draw selection box
			if (markSelectedDay && (this.getCalendarMode() == 1 || this.getCalendarMode() == 2
					|| this.getCalendarMode() == 3)) {
				// The selection box is looked up once by tag in the parent. It is sized to one
				// cell and placed at the cell's top-left through RelativeLayout margins.
				if (this.selectionView == null)
					this.selectionView = ((View) this.getParent()).findViewWithTag("SelectionView");
				final int posx = (int) (idx % 7 * cellWidth);
				final int posy = (int) (idx / 7 * cellHeight + headerHeight);
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) selectionView.getLayoutParams();
				rlp.height = (int) cellHeight;
				rlp.width = (int) cellWidth;
				rlp.leftMargin = posx;
				rlp.topMargin = posy;
				selectionView.setLayoutParams(rlp);
				selectionView.setVisibility(View.VISIBLE);
			}
			result = idx;
		}
		return result;
	}

	/**
	 * Each key updates its field and requests a redraw. A non-numeric value falls back to the
	 * default that the constructor uses.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		if (key.compareTo("combiView_numRows") == 0) {
			try {
				MonthView.numRows = Integer.valueOf(sharedPreferences.getString("combiView_numRows", "6"));
			} catch (NumberFormatException e) {
				MonthView.numRows = 4;
			}
			// The new row count takes effect immediately only in modes 2 and 3.
			if (this.getCalendarMode() == 2 || this.getCalendarMode() == 3)
				setActualRowCount(MonthView.numRows);
			needsRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_fontSize") == 0) {
			try {
				this.fontSize = Float.valueOf(sharedPreferences.getString("monthView_fontSize", "9"));
			} catch (NumberFormatException e) {
				this.fontSize = baseTextSize;
			}
			needsRedraw = true;
			this.setFontsize(this.fontSize);
			invalidate();
		} else if (key.compareTo("monthView_showWeekNumber") == 0) {
			MonthView.showWeekNumber = Boolean.valueOf(sharedPreferences.getBoolean("monthView_showWeekNumber", false));
			needsRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_stickerSize") == 0) {
			try {
				MonthView.stickerSize = Integer.valueOf(sharedPreferences.getString("monthView_stickerSize", "6"));
			} catch (NumberFormatException e) {
				MonthView.stickerSize = 6;
			}
			needsRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_flingDirection") == 0) {
			preferences.getString("monthView_flingDirection", "vertical");
		} else if (key.compareTo("monthView_showEventSymbols") == 0) {
			MonthView.showEventSymbols = preferences.getBoolean("monthView_showEventSymbols", true);
			needsRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_showTime") == 0) {
			MonthView.showTime = preferences.getBoolean("monthView_showTime", true);
			needsRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_showFullTime") == 0) {
			MonthView.showFullTime = preferences.getBoolean("monthView_showFullTime", false);
			needsRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_weekNumberSize") == 0) {
			MonthView.weekNumberSize = Integer.valueOf(preferences.getString("monthView_weekNumberSize", "0"));
			needsRedraw = true;
			invalidate();
		}
	}

	/**
	 * After the superclass marks the view dirty, the selection box is shown or hidden according to
	 * markSelectedDay.
	 */
	@Override
	protected final void markDirty() {
		super.markDirty();
		if (this.selectionView != null)
			if (markSelectedDay)
				this.selectionView.setVisibility(View.VISIBLE);
			else
				this.selectionView.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onTouch(MotionEvent event) {
		super.onTouch(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touch down records the start point, selects the cell under it and clears
			// selectedEvent.
			touchStart.set((int) event.getX(), (int) event.getY());
			selectedIndex = selectCellAt((int) event.getX(), (int) event.getY());
			selectedEvent = null;
			break;
		// Touch up ends any drag and, in modes 2 and 6, redraws the day and date views so they
		// show the new selection.
		case MotionEvent.ACTION_UP:
			isDragging = false;
			switch (getCalendarMode()) {
			case 2: {
				final DayView dayView = getDayView();
				dayView.needsRedraw = true;
				dayView.invalidate();
				getDateView().invalidate();
				return;
			}
			case 6: {
				this.invalidate();
				final DayView dayView = getDayView();
				dayView.needsRedraw = true;
				dayView.invalidate();
				getDateView().invalidate();
				return;
			}
			default:
				return;
			}
		case MotionEvent.ACTION_MOVE: {
			// Moves within 10 pixels on both axes are ignored as jitter. Larger moves reselect the
			// cell under the finger.
			if (!(Math.abs(event.getX() - touchStart.x) > 10) && !(Math.abs(event.getY() - touchStart.y) > 10))
				break;
			selectCellAt((int) event.getX(), (int) event.getY());
			if (getCalendarMode() == 6)
				invalidate();
			final float distanceY = Math.abs(event.getY() - touchStart.y);
			final float distanceX = event.getX() - touchStart.x;
			// A horizontal move over 150 pixels with less than 150 vertical starts dragging when
			// the fling direction is vertical and the mode is not 6. It also flags a redraw for
			// the drag highlight.
			if (this.flingDirection.equals("vertical") && !isDragging && Math.abs(distanceX) > 150 && distanceY < 150
					&& this.getCalendarMode() != 6) {
				isDragging = true;
				needsRedraw = true;
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Opens the events dialog for the selected cell. With single tap in mode 1 and no preselected
	 * day it opens at once; otherwise it opens only when the same cell was selected on the
	 * previous call.
	 */
	@Override
	public final void onCalendarHidden() {
		if (selectedIndex >= 0 && selectedIndex < cellDates.length) {
			if (!preSelectDay && useSingleTap && getCalendarMode() == 1)
				showEventsDialog();
			else if (useSingleTap && cellDates[selectedIndex] == timestamp)
				showEventsDialog();
			// Remembers the cell date, so selecting the same cell on two calls in a row makes
			// timestamp equal cellDates[selectedIndex] on the second call and opens the dialog.
			timestamp = cellDates[selectedIndex];
		}
	}
}
