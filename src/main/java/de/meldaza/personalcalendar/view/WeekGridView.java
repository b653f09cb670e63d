/*
 * Draws one week as a two-column grid of seven day cells, with an optional month grid filling the
 * free slot, and turns taps back into days. The constructor and onSharedPreferenceChanged read
 * layout and font settings. measureEventTime and getTimeForRow move the shared current calendar to
 * a midnight, and clearState loads events around it. onDraw walks the seven cells and draws each
 * one's header, moon marker, forecast and events, calling drawEvent per entry. It also records
 * each cell's midnight in dayStarts. onTouch, resetTapCount and onCalendarHidden use that array
 * and selectedIndex, so a draw must come before taps select anything. Every drawing step shares
 * and changes the one paint object, so each step sets its own color, alpha and style first.
 */
package de.meldaza.personalcalendar.view;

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
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.AstroCalc;
import de.meldaza.personalcalendar.utils.ForecastItem;

import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.TimeZone;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.StringIds;

/**
 * Week grid view built on CalendarView; it relies on fields and helpers inherited from that class
 * (paint, preferences, density, eventSource, widgetMode, dimMode and the date formats).
 */
public class WeekGridView extends CalendarView {
    /**
     * Static, so every constructed instance and every preference change overwrites it for all week
     * grids at once; drawEvent reads it to decide whether time strings get an end time.
     */
    private static boolean showCellsEventEndTime = true;
    /**
     * Cell font factor for normal mode; drawEvent scales it by baseTextSize/10, so a value of 10
     * gives text at baseTextSize.
     */
    private float fontSize;
    public float fontSizeWidget;
    /**
     * Snapshot of the current calendar taken by onDraw when needsRedraw is set; the first cell is
     * derived from it.
     */
    private Calendar currentDate;
    /**
     * Column (0 left, 1 right) of the last tapped cell, -1 when nothing is selected; paired with
     * selectedRow for the selection box.
     */
    private int selectedColumn = -1;
    /**
     * Row of the last tapped cell, -1 for none; without the mini calendar, rows 2 and 3 of the
     * right column are half-height weekend slots.
     */
    private int selectedRow = -1;
    public boolean singleLine = false;
    /**
     * True when the preference value is "horizontal"; days then alternate between the two columns
     * instead of filling the left column first.
     */
    private boolean horizontalLayout = false;
    private boolean showDayHeader = true;
    /**
     * When set, today's cell uses its weekday color instead of the profile's active color.
     */
    public boolean todayHighlightDisabled = false;

    /**
     * Midnight in millis of each cell in drawing order, written by onDraw and read by the touch
     * handlers; all entries are 0 until the first draw.
     */
    long[] dayStarts = new long[7];
    /**
     * Position of the last ACTION_DOWN, used by ACTION_MOVE to tell a tap from a drag.
     */
    private Point touchPoint = new Point();

    /**
     * Whether the month grid takes the last slot of the right column; it also sets the cell height
     * to a quarter of the view rather than a third.
     */
    public boolean showMiniCalendar = true;

    static final String TAG = WeekGridView.class.getSimpleName();

    public WeekGridView(final Context context) {
        this(context, null, 0, false);
    }

    public WeekGridView(final Context context, final AttributeSet attribSet) {
        this(context, attribSet, 0);
    }

    public WeekGridView(final Context context, final AttributeSet attribSet, final int defStyle) {
        this(context, attribSet, defStyle, false);
    }

    public WeekGridView(final Context context, boolean inWidget) {
        this(context, null, 0, inWidget);
    }

    /**
     * All constructors end here; the gesture listener and the preference-driven settings are set
     * up once per instance.
     */
    public WeekGridView(final Context context, final AttributeSet attribSet, final int defStyle, boolean widget) {
        super(context, attribSet, defStyle, widget);

        gestureDetector = new GestureDetector(context, new WeekGridFlingListener(this, (byte) 0));

        // The font sizes are stored as strings, so a value that does not parse falls back to
        // baseTextSize instead of failing construction.
        try {
            fontSize = Float.valueOf(preferences.getString("weekView_fontSizeCells", String.valueOf(baseTextSize)));
        } catch (final NumberFormatException ex) {
            fontSize = baseTextSize;
        }

        try {
            fontSizeWidget = Float.valueOf(preferences.getString("weekView_fontSizeCellsWidget", String.valueOf(baseTextSize)));
        } catch (final NumberFormatException ex) {
            fontSizeWidget = baseTextSize;
        }

        showCellsEventEndTime = preferences.getBoolean("weekView_showCellsEventEndTime", true);
        showMiniCalendar = preferences.getBoolean("weekView_showMiniCalendar", true);

        // Compared without case, so any spelling of "horizontal" turns the alternating layout on
        // and any other value keeps the vertical one.
        horizontalLayout = preferences.getString("weekView_layoutCells", "vertical").equalsIgnoreCase("horizontal");

        singleLine = preferences.getBoolean("weekGridView_singleLine", false);
    }

    /**
     * Moves the shared current calendar to midnight of the given day, reloads the event window
     * around it and flags onDraw to take a new snapshot. It returns that midnight in millis.
     */
    @Override
    public final long measureEventTime(final Calendar activeCal) {
        getCurrentCalendar().setTimeInMillis(activeCal.getTimeInMillis());
        // HOUR_OF_DAY is set after AM_PM and HOUR, and Calendar resolves by the most recently set
        // field, so the result is 00:00 on the same date.
        getCurrentCalendar().set(Calendar.AM_PM, Calendar.AM);
        getCurrentCalendar().set(Calendar.HOUR, 0);
        getCurrentCalendar().set(Calendar.HOUR_OF_DAY, 0);
        getCurrentCalendar().set(Calendar.MINUTE, 0);
        getCurrentCalendar().set(Calendar.SECOND, 0);
        getCurrentCalendar().set(Calendar.MILLISECOND, 0);

        // Must run after the time is cleared, because clearState builds its load window from the
        // current calendar.
        clearState();

        needsRedraw = true;

        return getCurrentCalendar().getTimeInMillis();
    }

    /**
     * Same normalization as measureEventTime, but starting from a millis value: the calendar lands
     * on that day's midnight, events are reloaded and a redraw snapshot is requested.
     */
    @Override
    public final long getTimeForRow(final long positionValue) {
        getCurrentCalendar().setTimeInMillis(positionValue);
        getCurrentCalendar().set(Calendar.AM_PM, Calendar.AM);
        getCurrentCalendar().set(Calendar.HOUR, 0);
        getCurrentCalendar().set(Calendar.HOUR_OF_DAY, 0);
        getCurrentCalendar().set(Calendar.MINUTE, 0);
        getCurrentCalendar().set(Calendar.SECOND, 0);
        getCurrentCalendar().set(Calendar.MILLISECOND, 0);

        clearState();

        needsRedraw = true;

        return getCurrentCalendar().getTimeInMillis();
    }

    /**
     * Moves the current calendar one week later. The selection is cleared so the previous week's
     * selection box is not painted over the new days.
     */
    @Override
    public final void onCalendarStep(final int direction) {
        getCurrentCalendar().add(Calendar.WEEK_OF_YEAR, 1);
        selectedColumn = -1;
        selectedRow = -1;
    }

    /**
     * Moves the current calendar one week earlier and clears the selection, for the same reason as
     * onCalendarStep.
     */
    @Override
    public final void onScrollChanged(final int direction) {
        getCurrentCalendar().add(Calendar.WEEK_OF_YEAR, -1);
        selectedColumn = -1;
        selectedRow = -1;
    }

    /**
     * Loads events from the 15th of the previous month to the 15th of the next month, relative to
     * the current calendar. The window therefore always covers the shown week, even when the week
     * crosses a month boundary.
     */
    @Override
    protected final void clearState() {
        final Calendar sixWeek = (Calendar) getCurrentCalendar().clone();
        // Pinning the day to the 15th before the month arithmetic prevents clamping; adding months
        // to a 31st could otherwise shift the day. For example, from the 31st of some month the
        // window still runs from the 15th of the month before to the 15th of the month after.
        sixWeek.set(Calendar.DAY_OF_MONTH, 15);
        sixWeek.add(Calendar.MONTH, -1);

        final long start = sixWeek.getTimeInMillis();
        // The calendar already sits one month back, so adding two months gives the end one month
        // ahead of the current calendar.
        sixWeek.add(Calendar.MONTH, 2);
        loadEvents(start, sixWeek.getTimeInMillis());
    }

    /**
     * After the base class stores the week start, a value of 0 is replaced by 6 when the mini
     * calendar is hidden. With onDraw's offset arithmetic, that moves the widget's first cell from
     * DAY_OF_WEEK 1 to DAY_OF_WEEK 7.
     */
    @Override
    public void setWeekstart(final int ws) {
        super.setWeekstart(ws);

        if (!showMiniCalendar && weekStart == 0) {
            weekStart = 6;
        }

    }

    /**
     * Draws the seven day cells into two columns, each cell being half the view width wide. It
     * then draws the mini month grid, the centre divider, the selection box and, outside widget
     * mode, the action bar title. dayStarts is filled as a side effect.
     */
    @Override
    protected void onDraw(final Canvas canvas) {

        int lastDayOfMonth = 1;
        // Column width; the grid always has exactly two columns.
        final int width = getWidth() / 2;
        // Cell height: four rows when the mini calendar is shown, three otherwise. Integer
        // division happens before the value becomes float.
        float height = getHeight() / (showMiniCalendar ? 4 : 3);

        RectF selectedMarker = null;

        // In widget mode the divider lines use a CLEAR transfer mode paint, which erases pixels to
        // transparent instead of painting a color, so the widget background shows through.
        Paint currentPaint = paint;
        if (widgetMode) {
            // Paint TRANSPARENT
            currentPaint = new Paint();
            currentPaint.setColor(Color.TRANSPARENT);
            currentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            currentPaint.setAlpha(0);
            currentPaint.setAntiAlias(true);
            currentPaint.setDither(true);
            currentPaint.setStyle(Paint.Style.STROKE);
        }

        // The date snapshot is only refreshed after a date change sets needsRedraw, so plain
        // invalidations keep drawing the same week.
        if (needsRedraw || (currentDate == null)) {

            currentDate = (Calendar) getCurrentCalendar().clone();
            needsRedraw = false;
        }

        final Calendar dayCell = Calendar.getInstance();
        dayCell.setTime(currentDate.getTime());

        // Offset back to the first cell: DAY_OF_WEEK minus the start value, wrapped into 1..7,
        // minus 1. With DAY_OF_WEEK 4 and start value 3 the result is 1-1=0, so the first cell is
        // the same day. With start value 4 it is 0+7-1=6 days back. The first cell is always the
        // day whose DAY_OF_WEEK is one past the start value.
        int firstDayOffset = dayCell.get(Calendar.DAY_OF_WEEK) -(widgetMode ? weekStart : weekStartDay);
        if (firstDayOffset <= 0) {
            firstDayOffset += 7;
        }
        firstDayOffset = firstDayOffset - 1;
        dayCell.add(Calendar.DAY_OF_WEEK, -firstDayOffset);
        // dayCell is cleared to midnight so that compareTo against todayCalendar can match, and so
        // that dayStarts holds day boundaries.
        dayCell.set(Calendar.AM_PM, Calendar.AM);
        dayCell.set(Calendar.HOUR, 0);
        dayCell.set(Calendar.HOUR_OF_DAY, 0);
        dayCell.set(Calendar.MINUTE, 0);
        dayCell.set(Calendar.SECOND, 0);
        dayCell.set(Calendar.MILLISECOND, 0);

        paint.setAntiAlias(true);

        final Typeface boldBig = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        final Typeface regular = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        // day tracks the weekday of the cell being drawn; it is updated at the end of each
        // iteration after dayCell advances.
        int day = dayCell.get(Calendar.DAY_OF_WEEK);
        final int doy = dayCell.get(Calendar.DAY_OF_YEAR);
        // In widget mode a week starting on Sunday forces the mini calendar on, and the height is
        // recomputed for four rows. The field change also affects later draws and the other
        // showMiniCalendar checks.
        if (widgetMode && day==Calendar.SUNDAY) {
            showMiniCalendar = true;
            height = getHeight() / 4;
        }
        // Taken from the first cell only; onDraw uses it later to pick the backward jump when the
        // horizontal layout changes column.
        final boolean horizSat = widgetMode && (day==Calendar.SATURDAY) && horizontalLayout;

        // Seeds the moon comparison with the value at hour 22 of the day before the first cell, so
        // a peak or dip in that cell's first hours can be detected. An ArithmeticException turns
        // moon drawing off for this draw and later ones.
        double prevMoonHeight = 0.0;

        try {
            prevMoonHeight = AstroCalc.computeSunDirection(22, dayCell.get(Calendar.DAY_OF_MONTH)-1, dayCell.get(Calendar.MONTH)+1, dayCell.get(Calendar.YEAR), new int[1]);
        } catch (final ArithmeticException ae) {
            showMoonPhase = false;
        }

        // Running extremes for the moon detection. They persist across cells, so a rise that
        // starts late in one cell can be closed in the next.
        double moonHigh = 0.0;
        double moonLow = 1.0;

        if (context instanceof PersonalCalendarMain) {
            forecast = PersonalCalendarMain.weatherTomorrow;
        }

        // The day header is 1.9 times baseTextSize when shown. dayOfWeekStart is the y offset of
        // the event area below it; with baseTextSize 10 and density 2 it is (5+19)*2 = 48 px.
        float headerTextSize = baseTextSize;
        if (showDayHeader) {
            headerTextSize = 1.9f * headerTextSize;
        }
        final float dayOfWeekStart = (5.0f + headerTextSize) * density;
        // One-element arrays let drawEvent update per-cell state (highlight bar drawn, icon slots
        // used) across its calls; both are reset at the start of each cell.
        final boolean[] barDrawn = new boolean[1];
        final int[] iconCount = new int[1];

        // set once a Friday or Saturday was advanced past the weekend in horizontal layout
        boolean weekendSkipped = false;
        float rowStart = 0;
        int columnStart = 0;

        // Exactly seven cells are drawn. Cell i's midnight goes into dayStarts[i], which matches
        // the index that onTouch computes from a tap.
        for (int cell = 0; cell < 7; cell++) {
            barDrawn[0] = false;
            iconCount[0] = 0;

            int weekdayColor = 0;
            int weekdayColorDark = 0;

            dayStarts[cell] = dayCell.getTimeInMillis();

            switch (day) {
                case Calendar.SUNDAY:
                    weekdayColor = ColorProfile.currentProfile.getSundayColor();
                    weekdayColorDark = ColorProfile.currentProfile.getSundayDarkColor();

                    break;

                case Calendar.SATURDAY:
                    weekdayColor = ColorProfile.currentProfile.getSaturdayColor();
                    weekdayColorDark = ColorProfile.currentProfile.getSaturdayDarkColor();

                    break;

                default:
                    weekdayColor = ColorProfile.currentProfile.weekday1Color;
                    weekdayColorDark = ColorProfile.currentProfile.weekday1DarkColor;

                    break;
            }

            // Today's background uses the active color unless the highlight is disabled or
            // pendingUpdate is set; in those cases it falls back to the weekday color.
            if ((dayCell.compareTo(todayCalendar) == 0) && !todayHighlightDisabled && !pendingUpdate) {
                paint.setColor(ColorProfile.currentProfile.getActiveColor());
            } else {
                paint.setColor(weekdayColor);
            }

            // In dim mode every background drops to alpha 32, except that today keeps 80 when
            // dimMode is 1.
            if (dimMode > 0) {
                if (dayCell.compareTo(todayCalendar) == 0) {
                    paint.setAlpha((dimMode == 1) ? 80 : 32);
                } else {
                    paint.setAlpha(32);
                }
            } else {
                paint.setAlpha(255);
            }

            // draw colored background
            if ((dimMode < 2) || (dayCell.compareTo(todayCalendar) == 0)) {
                // In dim modes 2 and above only today's background is filled, so the other cells
                // stay unpainted.
                canvas.drawRect(columnStart, rowStart + dayOfWeekStart, columnStart + width, rowStart + height, paint);
            }

            // The selection rectangle is only taken from selectedCalendar when its millisecond
            // field is 0 and its year and day of year match this cell. Otherwise the box is later
            // computed from selectedColumn and selectedRow.
            if ((selectedCalendar.get(Calendar.MILLISECOND) == 0)
                    && (dayCell.get(Calendar.YEAR) == selectedCalendar.get(Calendar.YEAR))
                    && (dayCell.get(Calendar.DAY_OF_YEAR) == selectedCalendar.get(Calendar.DAY_OF_YEAR))) {
                selectedMarker = new RectF(columnStart, rowStart, columnStart + width, rowStart + height);
            }

            paint.setAntiAlias(true);

            // Widget dim modes tint the header with translucent black: alpha 128 for mode 1 and
            // unknown modes, 48 for modes 2 and 3. Outside that case the header strip is painted
            // in the weekday color and then darkened with the weekday's dark color at alpha 64.
            if (widgetMode && (dimMode != 0)) {
                switch (dimMode) {
                    case 1:
                        paint.setColor(Color.argb(128, 0, 0, 0));

                        break;

                    case 2:
                        paint.setColor(Color.argb(48, 0, 0, 0));

                        break;

                    case 3:
                        paint.setColor(Color.argb(48, 0, 0, 0));

                        break;

                    default:
                        paint.setColor(Color.argb(128, 0, 0, 0));

                        break;
                }
            } else {
                if (showDayHeader) {
                    paint.setColor(weekdayColor);
                    canvas.drawRect(columnStart, rowStart, columnStart + width, rowStart + (5.0f + headerTextSize) * density,
                            paint);
                    paint.setColor(weekdayColorDark);
                    paint.setAlpha(64);
                } else {
                    paint.setColor(weekdayColorDark);
                }
            }

            // The header fill is skipped while pendingUpdate is set, leaving only the strip drawn
            // in the branch above.
            if (!pendingUpdate) {
                canvas.drawRect(columnStart, rowStart, columnStart + width, rowStart + (5.0f + headerTextSize) * density, paint);
            }

            if (widgetMode) {
                paint.setAlpha(255);
            }

            paint.setTypeface(boldBig);

            if (widgetMode && (dimMode > 0)) {
                paint.setColor(Color.LTGRAY);
            } else {
                if (day == Calendar.SUNDAY) {
                    paint.setColor(ColorProfile.currentProfile.holidayTextColor);
                } else {
                    paint.setColor(ColorProfile.currentProfile.dateTextColor);
                }
            }

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize((1.0f + headerTextSize) * density);
            // Whole days between this cell and today, rounded to the nearest day; a cell two
            // days ahead gives 2. The forecast is shown only for days 0 to 13 that the forecast
            // object still covers.
            final int diffToday = (int) Math.round((dayCell.getTimeInMillis() - todayCalendar.getTimeInMillis()) / 86400000.0);
            final boolean showForecast = showWeather && (diffToday >= 0) && (diffToday < 14) && (forecast != null)
                    && (diffToday < forecast.getCount());
            final float[] measuredWidth = new float[1];

            // Without the day header a single date string is drawn. The long format replaces the
            // short one only when a forecast is shown and the short text measures more than three
            // fifths of the column.
            if (!showDayHeader) {
                paint.breakText(shortDateFormat.format(dayCell.getTime()), true, 9999.0f, measuredWidth);

                if (showForecast && (measuredWidth[0] > (3.0f * width) / 5.0f)) {
                    canvas.drawText(longDateFormat.format(dayCell.getTime()), columnStart + 5,
                            rowStart + (1.0f + headerTextSize) * density, paint);
                } else {
                    canvas.drawText(shortDateFormat.format(dayCell.getTime()), columnStart + 5,
                            rowStart + (1.0f + headerTextSize) * density, paint);
                }
            } else {
                paint.setTypeface(regular);
                paint.setTextSize((1.0f + headerTextSize) * density);
                final String dayString = String.valueOf(dayCell.get(Calendar.DAY_OF_MONTH));
                paint.breakText(dayString, true, 9999.0f, measuredWidth);

                // rounded marker behind today's date
                if (pendingUpdate && (dayCell.compareTo(todayCalendar) == 0)) {

                    // circlePaint is the same object as paint, so the contrast color chosen below
                    // also becomes the color of the day number drawn next.
                    final Paint circlePaint = paint;

                    circlePaint.setColor(textColor);

                    final RectF circleRect = new RectF(columnStart + 2.0f * density, rowStart + (2.0f * density), columnStart + (5.0f * density) + measuredWidth[0], rowStart
                            + (3.0f + headerTextSize) * density);
                    canvas.drawRoundRect(circleRect, 2.0f * density, 2.0f * density, circlePaint);

                    // Perceived brightness as sqrt(0.241 r² + 0.691 g² + 0.068 b²). White gives
                    // 255 and pure red (255,0,0) gives about 125, so red stays under 170 and gets
                    // white text, while bright colors get black.
                    final int brightness = (int) Math.sqrt((Color.red(textColor) * Color.red(textColor)) * 0.241
                            + (Color.green(textColor) * Color.green(textColor)) * 0.691
                            + (Color.blue(textColor) * Color.blue(textColor)) * 0.068);
                    circlePaint.setColor((brightness < 170) ? Color.WHITE : Color.BLACK);
                }

                canvas.drawText(dayString, columnStart + 5, rowStart + (headerTextSize * density), paint);

                paint.setColor(Color.BLACK);
                final SimpleDateFormat smpDayOfWeek = new SimpleDateFormat("EE");

                // The month name is added above the weekday abbreviation in the first cell and on
                // the 1st of a month, so every month shown is labelled once. Other cells show only
                // the weekday, at full baseTextSize.
                if ((cell == 0) || (dayCell.get(Calendar.DAY_OF_MONTH) == 1)) {

                    // draw Month

                    paint.setTextSize((baseTextSize - 2.0f) * density);
                    canvas.drawText(monthLongFormat.format(dayCell.getTime()), columnStart + 7.0f * density + measuredWidth[0], rowStart + baseTextSize * density,
                            paint);

                    // draw day of week

                    canvas.drawText(smpDayOfWeek.format(dayCell.getTime()), columnStart + 7.0f * density + measuredWidth[0], rowStart + (1.0f + headerTextSize) * density,
                            paint);

                } else {
                    paint.setTextSize(baseTextSize * density);
                    canvas.drawText(smpDayOfWeek.format(dayCell.getTime()), columnStart + 7.0f * density + measuredWidth[0], rowStart + (headerTextSize * density),
                            paint);

                }
            }

            // **************************************************************************
            // draw moon phases
            //
            if (showMoonPhase) {

                // Scans the 24 hours of this cell's day and marks a full or new moon icon at the
                // cell's top right. The icon is drawn where the moon value stops rising or
                // falling.
                final int currentDay = dayCell.get(Calendar.DAY_OF_MONTH);
                final int currentMonth = dayCell.get(Calendar.MONTH);
                final Calendar current = (Calendar) dayCell.clone();

                // -1 means no hour has been seen yet, so the first hour is always computed.
                long currentTZOffset = -1;

                for (int h = 0; h < 24; h++) {

                    current.set(Calendar.HOUR_OF_DAY, h);

                    final TimeZone tz = current.getTimeZone();

                    // Local offset for this hour, raw offset plus DST savings when they apply, so
                    // the calculation can convert local hours to UTC.
                    long checkTZOffset = tz.getRawOffset();

                    if (tz.inDaylightTime(current.getTime())) {
                        checkTZOffset += tz.getDSTSavings();
                    }

                    double moonHeight;

                    // When the offset differs from the previous hour's, a DST change fell between
                    // them. The previous value is kept and the old offset carried on, so the
                    // shifted hour does not produce a false jump.
                    if ((currentTZOffset != checkTZOffset) && (currentTZOffset != -1)) {
                        // after a DST change keep the previous value and offset
                        moonHeight = prevMoonHeight;
                        checkTZOffset = currentTZOffset;
                    } else {
                        moonHeight = 0.0;

                        try {
                            // The hour passed is local minus whole offset hours, for example hour
                            // 0 at UTC+2 becomes -2. The year comes from the cell's own date.
                            moonHeight = AstroCalc.computeSunDirection(h - (int) (checkTZOffset / 3600000L), currentDay, currentMonth + 1, dayCell.get(Calendar.YEAR),
                                    new int[1]);
                        } catch (final ArithmeticException ae) {
                            showMoonPhase = false;
                        }

                        // A value strictly between 0.01 and 0.9 ends the scan for this cell, so
                        // only values near the ends of the range can produce an icon.
                        if ((moonHeight > 0.01) && (moonHeight < 0.9)) {
                            break;
                        }

                        // While values keep rising, the maximum is tracked. The first hour that
                        // does not rise after a recorded maximum draws the full moon icon and
                        // resets the tracker.
                        if ((moonHeight > prevMoonHeight) && (moonHeight > moonHigh)) {
                            moonHigh = moonHeight;
                        } else if (moonHigh > 0.0) {
                            final float left = columnStart + width - (4.0f + baseTextSize) * density;
                            final float top = 1.9f * density + rowStart;
                            canvas.drawBitmap(eventIcon, null, new RectF(left, top,
                                    0.8f * baseTextSize * density + left, 0.8f * baseTextSize * density + top), paint);
                            moonHigh = 0.0;
                        }

                        // Mirror of the maximum logic: falling values are tracked, and the first
                        // non-falling hour after a recorded minimum draws the new moon icon.
                        if ((moonHeight < prevMoonHeight) && (moonHeight < moonLow)) {
                            moonLow = moonHeight;
                        } else if (moonLow < 1.0) {
                            final float left = columnStart + width - (4.0f + baseTextSize) * density;
                            final float top = 1.9f * density + rowStart;
                            canvas.drawBitmap(taskIcon, null, new RectF(left, top,
                                    0.8f * baseTextSize * density + left, 0.8f * baseTextSize * density + top), paint);
                            moonLow = 1.0;
                        }
                    }

                    // Also runs on the DST branch, so the next hour compares against the kept
                    // value and offset.
                    prevMoonHeight = moonHeight;
                    currentTZOffset = checkTZOffset;
                }

            }
            // ***************************************************************************

            if (showForecast && (diffToday >= 0) && (diffToday < 14) && (forecast != null) && (diffToday < forecast.getCount())) {

                paint.setTextSize(baseTextSize * density);

                // The forecast lookup may return null for a day, in which case neither icon nor
                // temperatures are drawn.
                final ForecastItem todayForecast = forecast.getItem(diffToday);

                if (todayForecast != null) {
                    final String highTemp = String.valueOf((int) todayForecast.temperatureInfo.max) + "\u00B0";
                    final String lowTemp = String.valueOf((int) todayForecast.temperatureInfo.min) + "\u00B0";

                    int iconIndex = todayForecast.details.weather.getId();

                    // Condition id 500 with more than 70 percent humidity is looked up under
                    // the separate icon key 5002; every other id is used as the key unchanged.
                    if ((iconIndex == 500) && (todayForecast.details.humidity.getValue() > 70)) {
                        iconIndex = 5002;
                    }

                    final Bitmap condImg = (Bitmap) weatherIcons.get(iconIndex);

                    if (condImg != null) {
                        final float cn;

                        // With the day header, the icon sits left of the "high / low" text, which
                        // is measured first so both fit against the right edge. Without it, the
                        // icon follows the date text.
                        if (showDayHeader) {
                            paint.breakText(highTemp + " / " + lowTemp, true, 9999.0f, measuredWidth);
                            cn = columnStart + width - measuredWidth[0] - (5.0f + headerTextSize) * density;
                            final float top = 3.0f * density + rowStart;
                            final RectF dr = new RectF(cn, top, 0.9f * headerTextSize * density + cn, 0.9f * headerTextSize * density + top);
                            canvas.drawBitmap(condImg, null, dr, paint);
                        } else {
                            final String text = ((showWeather) && (measuredWidth[0] > (3.0f * width) / 5.0f)) ? longDateFormat.format(dayCell.getTime()) : shortDateFormat.format(dayCell.getTime());
                            paint.breakText(text, true, 9999.0f, measuredWidth);
                            cn = columnStart + 5 + measuredWidth[0] + 6.0f * density;
                            final float top = 1.3f * density + rowStart;
                            final RectF dr = new RectF(cn, top, density * baseTextSize + cn, density * baseTextSize + top);
                            canvas.drawBitmap(condImg, null, dr, paint);
                        }
                    }

                    paint.setTypeface(regular);

                    if (widgetMode && (dimMode > 0)) {
                        paint.setColor(-1);
                    } else {
                        paint.setColor(ColorProfile.currentProfile.dateTextColor);
                    }

                    // measuredWidth still holds the width of the temperature string measured
                    // above, so the text ends 3 dp before the column's right edge.
                    if (showDayHeader) {
                        canvas.drawText(highTemp + " / " + lowTemp, columnStart + width - measuredWidth[0] - 3.0f * density, rowStart + (1.0f + headerTextSize) * density, paint);
                    } else {
                        canvas.drawText(highTemp + " / " + lowTemp, columnStart + 5 + measuredWidth[0] + 4.0f * density + (2.0f * baseTextSize * density),
                                rowStart + (1.0f + headerTextSize) * density, paint);
                    }
                }
            }

            // Draw Calendar events and Tasks

            int eventsOnDay = 0;

            // Events are drawn in three passes: day events, then entries of the task collection,
            // then spanning events. Each pass adds the lines it used to eventsOnDay, so later
            // entries are placed below earlier ones.
            final Collection<ArrayList<CalendarEvent>> eventsList = eventSource.getEventsOnDay(dayCell);

            try {
                for (final ArrayList<CalendarEvent> eventArray : eventsList) {
                    // Tasks are skipped when completed, or when they span other than one day and
                    // lack either a start or a due date. Filtered events and tasks of the excluded
                    // providers are skipped as well.
                    for (final CalendarEvent event : eventArray) {

                        // skip tasks that are not shown here
                        if (event.localOnly && (((event.getDays() != 1) && !(event.flagged && event.modifiedFlag)) || event.matchesRepeatRule())) {
                            continue;
                        }

                        if (isFilteredHere(event) || (showOpenTasksOnly && event.localOnly && (event.repeatKind == 3))
                                || (showGoogleTasksOnly && event.localOnly && (event.repeatKind == 2))) {
                            continue;
                        }

                        eventsOnDay += drawEvent(event, eventsOnDay, columnStart, rowStart, iconCount, dayCell, canvas, barDrawn, dayOfWeekStart);
                    }
                }
            } catch (final ConcurrentModificationException ce) {
                System.err.println("Concurrent Modication in MonthView");
            }


            final Collection<ArrayList<CalendarEvent>> tasksList = eventSource.getRecurringEventsOnDay(dayCell);

            try {
                for (final ArrayList<CalendarEvent> taskArray : tasksList) {
                    for (final CalendarEvent task : taskArray) {

                        // From this collection only entries whose isTask flag is false are drawn.
                        if (!task.localOnly) {
                            if (!isFilteredHere(task)) {
                                eventsOnDay += drawEvent(task, eventsOnDay, columnStart, rowStart, iconCount, dayCell, canvas, barDrawn, dayOfWeekStart);
                            }
                        }

                    }
                }
            } catch (final ConcurrentModificationException ce) {
                System.err.println("Concurrent Modication in MonthView");
            }

            // Spanning entries whose local start time falls exactly on midnight (remainder 0 after
            // adding the zone offset) are skipped; a 09:30 local start leaves 34200000 and is
            // drawn. Filter and provider checks match the first pass.
            final Collection<ArrayList<CalendarEvent>> specialEventsList = eventSource.getEndEventsOnDay(dayCell);

            try {
                for (final ArrayList<CalendarEvent> eventArray : specialEventsList) {
                    for (final CalendarEvent event : eventArray) {

                        if ((((event.getStartMillis() + eventSource.getTimeZone().getOffset(event.getStartMillis())) % 86400000L) <= 0)
                                || isFilteredHere(event) || (showOpenTasksOnly && event.localOnly && (event.repeatKind == 3))
                                || (showGoogleTasksOnly && event.localOnly && (event.repeatKind == 2))) {
                            continue;
                        }

                        if (event.localOnly) {
                            event.matchesRepeatRule();
                        }

                        eventsOnDay += drawEvent(event, eventsOnDay, columnStart, rowStart, iconCount, dayCell, canvas, barDrawn, dayOfWeekStart);
                    }
                }
            } catch (final ConcurrentModificationException ce) {
                System.err.println("Concurrent Modication in MonthView");
            }
            // ************************************************************************

            if (markPassedEvents) {
                // Past days get a translucent near-white veil at alpha 112 over the whole cell,
                // events included, because it is drawn after them.
                if (dayCell.before(todayCalendar)) {
                    paint.setColor(Color.rgb(252, 252, 252));
                    paint.setAlpha(112);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(columnStart, rowStart, columnStart + width, rowStart + height, paint);
                }
            }

            // Day step to the next cell. The vertical layout steps 1 day. The horizontal layout
            // steps 2, so the left column gets every other day, and a jump back at the column
            // change starts the right column one day after the first cell.
            int gap = horizontalLayout ? 2 : 1;

            // Horizontal without the mini calendar, a week starting Monday runs Mon, Wed, Fri (+3
            // gives Mon) in the left column. After the jump of -6 the right column runs Tue, Thu,
            // Sat (+1), Sun, with the weekend in the two half-height slots.
            if (horizontalLayout && !showMiniCalendar) {
                if (day == Calendar.SATURDAY) {
                    gap = 1;
                }

                if (day == Calendar.FRIDAY) {
                    gap = 3;
                }

                weekendSkipped = true;
            }

            dayCell.add(Calendar.DAY_OF_MONTH, gap);

            // lastDayOfMonth becomes 2 once any advance lands on the 1st of a month, which makes
            // formatMonthTitle name two months.
            if ((lastDayOfMonth < 2) && (dayCell.get(Calendar.DAY_OF_MONTH) == 1)) {
                lastDayOfMonth = 2;
            }

            // Saturday and Sunday take half a row when the mini calendar is hidden, so the two
            // weekend days share one slot.
            rowStart = rowStart + (height * (((showMiniCalendar) || (((day != Calendar.SUNDAY) && (day != Calendar.SATURDAY)))) ? 1f : 0.5f));

            // The 5 px margin absorbs float rounding, so a column counts as full once rowStart
            // reaches the total height.
            if (rowStart > ((showMiniCalendar ? 4 : 3) * height) - 5.0f) {
                columnStart += width;

                if (horizontalLayout) {
                    // Undoes the horizontal stepping: four 2-day steps put dayCell 8 days past the
                    // first cell, and -7 lands on day 1. The weekend variant needs -6 (or -5 when
                    // the week starts on Saturday).
                    dayCell.add(Calendar.DAY_OF_MONTH, weekendSkipped ? (horizSat ? -5 : -6) : -7);
                }

                rowStart = 0;
            }

            // day is read after the advance, so the weekday colors and half-height rule apply to
            // the next cell.
            day = dayCell.get(Calendar.DAY_OF_WEEK);

            // Outside widget mode currentPaint is paint itself, so the line settings are applied
            // to paint. In widget mode only the clearing paint's stroke width changes.
            if (widgetMode) {
                currentPaint.setStrokeWidth(1.0f * density);
            } else {
                paint.setAntiAlias(false);
                paint.setStrokeWidth(0);
                paint.setColor(Color.DKGRAY);
            }

            // Bottom border of the cell just drawn. After a column change rowStart is 0, so the
            // line lands at y = -1, above the canvas.
            canvas.drawLine(columnStart, rowStart - 1, columnStart + width - 1, rowStart - 1, currentPaint);
        }

        // After the loop, with the mini calendar shown, columnStart and rowStart point at the
        // right column's fourth slot, where the month grid is drawn.
        if (showMiniCalendar) {
            drawMonthGrid(canvas, columnStart, rowStart, width, height, doy);
        }

        if (widgetMode) {
            currentPaint.setStrokeWidth(1.0f * density);
        } else {
            paint.setAntiAlias(false);
            paint.setStrokeWidth(0);
            paint.setColor(Color.DKGRAY);
        }

        // Vertical divider between the two columns over the full view height.
        canvas.drawLine(width, 0, width, getHeight(), currentPaint);

        // Draw Box around selected DayCell

        if (!widgetMode && (markSelectedDay || useSingleTap) && (selectedColumn >= 0) && (selectedRow >= 0)) {
            // Without a date-matched rectangle, the box comes from the tapped row and column.
            // Without the mini calendar, right-column row 3 starts half a row higher and rows 2
            // and 3 are half height, matching the weekend slots.
            if (selectedMarker == null) {
                float y1;

                if (selectedColumn == 0) {
                    y1 = selectedRow * height;
                } else {
                    y1 = selectedRow * height;

                    if (!showMiniCalendar) {
                        if (selectedRow == 3) {
                            y1 -= height / 2;
                        }

                        if (selectedRow > 1) {
                            height /= 2;
                        }
                    }
                }

                // One pixel is inset on each side so the box stays inside the grid lines.
                selectedMarker = new RectF(selectedColumn * width + 1, 1.0f + y1, (selectedColumn + 1) * width - 1, y1 + height - 1.0f);
            }

            paint.setAntiAlias(false);
            paint.setColor(Color.rgb(143, 207, 255));
            paint.setAlpha(96);
            canvas.drawRect(selectedMarker, paint);

            // add little +

            if (useSingleTap) {
                // The "+" is centered horizontally and drawn 24 dp above the box's bottom edge.
                paint.setColor(Color.WHITE);
                paint.setTextSize(28.0f * density);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("+", selectedMarker.centerX(), selectedMarker.bottom - 8.0f * 3 * density, paint);
            }

            paint.setColor(Color.DKGRAY);
            paint.setStrokeWidth(0);
            paint.setAntiAlias(true);
        }

        if (!widgetMode) {
            // The title combines the week number with a month title; lastDayOfMonth decides
            // whether one or two months are named.
            final String weekW = getResources().getString(StringIds.week) + " " + getCurrentCalendar().get(Calendar.WEEK_OF_YEAR);
            ((PersonalCalendarMain) context).setActionBarTitle(weekW + "   " + formatMonthTitle(getCurrentCalendar(), lastDayOfMonth));
        }
    }

    /**
     * Draws one entry in a cell and returns how many text lines it used, which the caller adds to
     * eventsOnDay. Timed text is word-wrapped; all-day and multi-day text gets a colored bar
     * behind each line; tasks get a checkbox line. Status icons follow the text, and a contact
     * photo or calendar icon sits at the cell bottom.
     */
    private int drawEvent(final CalendarEvent event, final int eventsOnDay, final int columnStart, final float rowStart, final int[] iconSlots, final Calendar dayCell, final Canvas canvas,
                          final boolean[] barDrawn, final float dayOfWeekStart) {
        int lineLast = 0;
        final int width = getWidth() / 2;
        // Recomputed like onDraw's values but as an int, so the overflow checks compare against
        // the whole-pixel cell height.
        final int height = getHeight() / (showMiniCalendar ? 4 : 3);

        int eventHighlight = 0;

        // Invisible entries draw no text and use no lines, but the contact photo or calendar icon
        // at the end is still considered.
        if (event.isShownIn(context, ignoreImportedContacts, hideFreeEvents, showCancelledEvents, widgetMode, eventSource)) {

            final int alpha = drawEventTransparent ? 144 : 255;

            // Widget mode copies the widget size into fontSize, so the field holds it from then
            // on.
            if (widgetMode) {
                fontSize = fontSizeWidget;
            }

            // Font size 12 with baseTextSize 10 gives textSize 12. textOfs is the line pitch;
            // textSize 10 at density 2 gives 32 px.
            final float textSize = (fontSize * baseTextSize) / 10.0f;
            final int textOfs = (int) ((textSize * 1.6f) * density);
            // allTextBlack overrides every event color; it is also used as the fill color of
            // all-day bars.
            final int textColor = allTextBlack ? Color.BLACK : event.resolveColor(eventSource);

            // Tasks and entries with source type 1 are set in italics.
            if (event.localOnly || (event.getVisibility() == 1)) {
                paint.setTypeface(italicTypeface);
            } else {
                paint.setTypeface(regularTypeface);
            }

            paint.setTextSize(density * textSize);
            paint.setColor(textColor);

            // Only one highlight fill is drawn per cell, at alpha 48 over the event area.
            // eventHighlight records it so the text color can switch to the contrast color.
            if (event.hasUsableColor(eventSource) && event.hasUsableColor(eventSource) && !barDrawn[0]) {
                paint.setColor(event.resolveColor(eventSource));
                paint.setAlpha(48);
                canvas.drawRect(columnStart, rowStart + dayOfWeekStart, columnStart + width, rowStart + height, paint);
                paint.setAlpha(255);
                eventHighlight = 1;
                barDrawn[0] = true;
            }

            String lines;
            String timeString = "";
            boolean multiDay = false;

            // Time text only for timed events whose text is visible. Multi-day events show "00:00"
            // for the part outside the current day: start-time plus 00:00 on the first day, 00:00
            // plus end-time on the last day, and 00:00 twice in between.
            if (!event.allDay && event.isHiddenIn(eventSource)) {
                boolean showCellsEndTime = showCellsEventEndTime;

                // Zero-duration single-day events show only their start time.
                if (event.getDurationSeconds() == 0) {
                    showCellsEndTime = false;
                }

                if (event.getDays() > 1) {
                    final Calendar aD = event.getStartCalendar();
                    final Calendar eD = event.getEndCalendar();

                    if ((aD.get(Calendar.DAY_OF_YEAR) == dayCell.get(Calendar.DAY_OF_YEAR))
                            && (aD.get(Calendar.YEAR) == dayCell.get(Calendar.YEAR))) {
                        timeString = hourMinuteLongFormat.format(event.getStartCalendar().getTime()) + (showCellsEventEndTime ? " 00:00" : "");
                    } else //
                    if ((eD.get(Calendar.DAY_OF_YEAR) == dayCell.get(Calendar.DAY_OF_YEAR))
                            && (eD.get(Calendar.YEAR) == dayCell.get(Calendar.YEAR))) {
                        timeString = "00:00" + (showCellsEventEndTime ? " " + hourMinuteLongFormat.format(event.getEndCalendar().getTime()) : "");
                    } else {
                        timeString = "00:00" + (showCellsEventEndTime ? " 00:00" : "");
                    }

                    multiDay = true;
                } else {
                    timeString = hourMinuteLongFormat.format(event.getStartCalendar().getTime())
                            + (showCellsEndTime ? (" " + hourMinuteLongFormat.format(event.getEndCalendar().getTime())) : "");
                }
            }

            // The line starts with a space when there is no time string; the leading space is
            // trimmed when drawn.
            lines = timeString + " " + event.getDisplayTitle();

            // Character 10 is a newline, so only the first line of a multi-line title is kept.
            if (lines.indexOf(10) >= 0) {
                lines = lines.substring(0, lines.indexOf(10));
            }

            final int posX = columnStart + 4;
            // Baseline of the entry's first line: one pitch below the previous lines, under the
            // day header.
            final int posY = (int) (rowStart + dayOfWeekStart + ((eventsOnDay + 1) * textOfs));

            // When the next line would pass the cell bottom, a small triangle is drawn at the
            // cell's top right instead of text. Nothing is counted, so every following entry of
            // the cell ends here as well.
            if (((eventsOnDay + 1) * textOfs) + dayOfWeekStart > height) {
                final Path moreSign = new Path();
                moreSign.moveTo(columnStart + width - 13, 3.0f + rowStart);
                moreSign.lineTo(columnStart + width - 3, 3.0f + rowStart);
                moreSign.lineTo(columnStart + width - 8, 8.0f + rowStart);
                moreSign.lineTo(columnStart + width - 13, 3.0f + rowStart);
                canvas.drawPath(moreSign, paint);
            } else {
                if (!event.localOnly) {
                    if (event.isHiddenIn(eventSource)) {
                        // Words are added to the current line until the BreakIterator boundary
                        // passes the character count that breakText says fits in the column. Once
                        // a word does not fit, the line is drawn and a new one starts with that
                        // word. The loop ends at the text end, when the next line would leave the
                        // cell, or after one line in single-line mode.
                        final BreakIterator breaker = BreakIterator.getWordInstance();
                        breaker.setText(lines);

                        final float[] measuredWidth = new float[1];
                        // parsedLength counts the characters that fit within width minus 4 dp;
                        // stringLength adds the characters already drawn, so the comparison works
                        // on offsets into the whole string.
                        int parsedLength = paint.breakText(lines, true, width - (4.0f * density), measuredWidth);
                        int workOffsetEnd = breaker.first();
                        boolean skipEvent = false;
                        String workingLine = "";
                        int stringLength = 0;
                        lineLast = 0;
                        boolean needsNewLine = false;

                        // Each drawn line raises lineLast, so the height test moves down one pitch
                        // per wrapped line.
                        while (!skipEvent && (((eventsOnDay + lineLast + 1) * textOfs) + dayOfWeekStart <= height)) {
                            final int workOffsetStart = breaker.next();

                            // BreakIterator returns -1 (DONE) after the last boundary; the
                            // remaining text is then flushed as the final line.
                            if (workOffsetStart == -1) {
                                skipEvent = true;
                            }

                            if (!skipEvent && (workOffsetStart <= parsedLength + stringLength + 1)) {
                                // next word still fits

                                workingLine = workingLine + lines.substring(workOffsetEnd, workOffsetStart);
                            } else {
                                // line is full: draw it

                                if ((!event.allDay && !multiDay) || event.localOnly) {
                                    // Timed text uses the event color, the contrast color when the
                                    // cell is highlighted, or the dark variant when automatic
                                    // black text applies.
                                    if ((eventHighlight != 0) && (automaticTextContrast == true)) {
                                        paint.setColor(event.getContrastColor(eventSource, automaticTextContrast));
                                    } else if (!event.allDay && (automaticTextBlack == true) && (allTextBlack == false)) {
                                        paint.setColor(event.getTextColor(eventSource));
                                    }
                                } else {
                                    // All-day and multi-day lines get a bar in the event color at
                                    // alpha 144 or 255, sized to the line. The text on the bar
                                    // then uses the contrast color.
                                    paint.setColor(textColor);
                                    paint.setAlpha(alpha);
                                    canvas.drawRect(posX, (lineLast == 0) ? (posY - (0.7f * textOfs)) : ((3.0f * density) + ((lineLast - 1) * textOfs + posY)),
                                            posX + width - 5, (lineLast == 0) ? (4.0f * density) + posY : 1.0f + ((textOfs * lineLast) + posY + (3.0f * density)), paint);

                                    paint.setAlpha(255);
                                    paint.setColor(event.getContrastColor(eventSource, automaticTextContrast));
                                }

                                // Dimmed widget text is lightened when lightenWidgetText is set,
                                // so it stays readable on the darkened header.
                                if (widgetMode && (dimMode > 0) && lightenWidgetText) {
                                    paint.setColor(ColorProfile.lightenColor(paint.getColor()));
                                }

                                // Wrapped lines are indented 6 dp instead of 2 dp and placed one
                                // pitch apart below the first baseline.
                                canvas.drawText(workingLine.trim(), posX + ((lineLast == 0) ? 2 : 6) * density,
                                        (lineLast == 0) ? posY : posY + (0.7f * textOfs) + (4.0f * density) + ((lineLast - 1) * textOfs), paint);

                                stringLength += workingLine.length();
                                lineLast++;

                                if (singleLine) {
                                    break;
                                }

                                needsNewLine = true;
                            }

                            // start a new line with the word that did not fit
                            if (!skipEvent && needsNewLine) {
                                // The fit is measured again from the start of the word that did
                                // not fit, and the new line begins with that word.
                                final String rest = lines.substring(workOffsetEnd);
                                parsedLength = paint.breakText(rest, true, width - (4.0f * density), measuredWidth);
                                workingLine = lines.substring(workOffsetEnd, workOffsetStart);
                                needsNewLine = false;
                            }

                            // The end of this word becomes the start of the next one.
                            workOffsetEnd = workOffsetStart;
                        } // while

                        // Counts icons already placed after the text, so each later icon is
                        // shifted right by one slot of textOfs minus 4 dp.
                        int iconOffset = 0;

                        if (event.hasRawDates()) {
                            // draw exception_icon after text

                            final Drawable exceptionDr = getResources().getDrawable(ResourceIds.exceptionIcon);
                            // The icon is tinted with the same color rule as the text: contrast
                            // color for all-day or highlighted entries, dark color for automatic
                            // black text, else the event color.
                            if (event.allDay || ((eventHighlight == 1) && (automaticTextContrast == true))) {
                                exceptionDr.setColorFilter(event.getContrastColor(eventSource, automaticTextContrast), PorterDuff.Mode.MULTIPLY);
                            } else //
                            if (!event.allDay && (automaticTextBlack == true) && (allTextBlack == false)) {
                                exceptionDr.setColorFilter(event.getTextColor(eventSource), PorterDuff.Mode.MULTIPLY);
                            } else {
                                exceptionDr.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
                            }

                            // Icon top aligned with the last drawn line; beyond the first line it
                            // moves 10 px right to follow the wrapped indent.
                            final int p1 = (int) (((lineLast == 1) ? (posY - (0.7f * textOfs)) : (posY - textOfs + (4.0f * density) + ((lineLast - 1) * textOfs))) + (3.0f * density));
                            final int posXoffset = (lineLast == 1) ? 0 : 10;

                            exceptionDr.setBounds((int) (posXoffset + posX + measuredWidth[0] + 6.0f * density + (textOfs - (4.0f * density)) * 0.0f),
                                    p1, (int) (posXoffset + posX + measuredWidth[0] + 6.0f * density + textOfs - (6.0f * density)
                                            + (textOfs - (4.0f * density)) * 0.0f),
                                    (int) (p1 + textOfs - (6.0f * density)));

                            exceptionDr.draw(canvas);
                            iconOffset = 1;
                        }

                        if (event.getVisibility() == 1) {
                            // draw free_busy_icon after text

                            final Drawable exceptionDr = getResources().getDrawable(ResourceIds.freeBusyIcon);
                            if (event.allDay || ((eventHighlight == 1) && (automaticTextContrast == true))) {
                                exceptionDr.setColorFilter(event.getContrastColor(eventSource, automaticTextContrast), PorterDuff.Mode.MULTIPLY);
                            } else //
                            if (!event.allDay && (automaticTextBlack == true) && (allTextBlack == false)) {
                                exceptionDr.setColorFilter(event.getTextColor(eventSource), PorterDuff.Mode.MULTIPLY);
                            } else {
                                exceptionDr.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
                            }

                            final int p1 = (int) (((lineLast == 1) ? (posY - (0.7f * textOfs)) : (posY - textOfs + (4.0f * density) + ((lineLast - 1) * textOfs))) + (3.0f * density));
                            final int posXoffset = (lineLast == 1) ? 0 : 10;

                            // Placed after the exception icon when that one was drawn, because
                            // iconOffset is 1 in that case.
                            exceptionDr.setBounds((int) (posXoffset + posX + measuredWidth[0] + 6.0f * density + (textOfs - (4.0f * density)) * iconOffset),
                                    p1, (int) (posXoffset + posX + measuredWidth[0] + 6.0f * density + textOfs - (6.0f * density)
                                            + (textOfs - (4.0f * density)) * iconOffset),
                                    (int) (p1 + textOfs - (6.0f * density)));

                            exceptionDr.draw(canvas);
                            iconOffset++;
                        }

                        if (CalendarStore.hasAttendees2(context, event)) {
                            // draw mailed_icon after text

                            final Drawable exceptionDr = getResources().getDrawable(ResourceIds.mailedIcon);
                            if (event.allDay || ((eventHighlight == 1) && (automaticTextContrast == true))) {
                                exceptionDr.setColorFilter(event.getContrastColor(eventSource, automaticTextContrast), PorterDuff.Mode.MULTIPLY);
                            } else //
                            if (!event.allDay && (automaticTextBlack == true) && (allTextBlack == false)) {
                                exceptionDr.setColorFilter(event.getTextColor(eventSource), PorterDuff.Mode.MULTIPLY);
                            } else {
                                exceptionDr.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
                            }

                            final int p1 = (int) (((lineLast == 1) ? (posY - (0.7f * textOfs)) : (posY - textOfs + (4.0f * density) + ((lineLast - 1) * textOfs))) + (3.0f * density));
                            final int posXoffset = (lineLast == 1) ? 0 : 10;

                            // The mailed icon is the last one, so iconOffset is not raised after
                            // it.
                            final int iconLeft = (int) (posXoffset + posX + measuredWidth[0] + 6.0f * density + (textOfs - (4.0f * density)) * iconOffset);
                            final float iconRight = posXoffset + posX + measuredWidth[0] + 6.0f * density + textOfs - (6.0f * density);

                            exceptionDr.setBounds(iconLeft, p1, (int) (iconOffset * (textOfs - (4.0f * density)) + iconRight),
                                    (int) (p1 + textOfs - (6.0f * density)));

                            exceptionDr.draw(canvas);
                        }

                        final String loc = event.getLocation();

                        // The location gets its own line only when there is room, in multi-line
                        // mode, and for non-task entries.
                        if (!singleLine && !event.localOnly && (loc != null) && (loc.length() > 0)
                                && (((eventsOnDay + lineLast + 1) * textOfs) + dayOfWeekStart <= height)) {
                            // The location is cut to the characters that fit within the column
                            // minus 4 dp and another 10 px.
                            final int p = paint.breakText(loc, true, width - (4.0f * density) - 10.0f, measuredWidth);

                            if (event.allDay || multiDay) {
                                paint.setColor(textColor);
                                paint.setAlpha(alpha);
                                canvas.drawRect(posX, (lineLast == 0) ? (posY - (0.7f * textOfs)) : ((3.0f * density) + ((lineLast - 1) * textOfs + posY)),
                                        posX + width - 5, (lineLast == 0) ? (4.0f * density) + posY : 1.0f + ((textOfs * lineLast) + posY + (3.0f * density)), paint);
                                paint.setAlpha(255);
                                paint.setColor(event.getContrastColor(eventSource, automaticTextContrast));
                                final StringBuilder bottomText = new StringBuilder();
                                bottomText.append(">>> loc: liCo=").append(lineLast).append(" posY=").append(posY).append(" eventHeight=").append(textOfs).append(" ")
                                        .append((lineLast == 0) ? (posY - (0.7f * textOfs)) : ((lineLast - 1) * textOfs + posY + (3.0f * density))).append("  ")
                                        .append((lineLast == 0) ? (posY + (4.0f * density)) : ((textOfs * lineLast + posY) + (3.0f * density) + 1.0f));
                            }

                            // Drawn at the next line position using the same indent rule as the
                            // wrapped title.
                            canvas.drawText(loc.substring(0, p), posX + ((lineLast == 0) ? 2 : 6) * density,
                                    (lineLast == 0) ? posY : posY + (0.7f * textOfs) + (4.0f * density) + ((lineLast - 1) * textOfs), paint);

                            lineLast++;
                        }

                    }

                } else {

                    // Task branch: an outlined checkbox square of textSize plus 2 followed by the
                    // task text, cut to fit in width minus 6.
                    paint.setAntiAlias(false);
                    paint.setStyle(Paint.Style.STROKE);

                    final int p = paint.breakText(lines, true, width - 6, null);

                    // Tasks whose end is before now and whose status is not 2 get a red box and
                    // text; others are black, or light gray in dimmed widgets.
                    if (event.getEndCalendar().before(Calendar.getInstance()) && (event.repeatValue != 2)) { // overdue tasks
                        paint.setColor(Color.RED);
                    } else {
                        paint.setColor((widgetMode && (dimMode > 0)) ? Color.LTGRAY : Color.BLACK);
                    }

                    canvas.drawRect(posX + 1, posY - (2.0f + textSize), 2.0f + textSize + (posX + 1), posY, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);

                    // Exactly one line is used for a task, whatever the text length.
                    canvas.drawText(lines.substring(0, p), 4.0f + (posX + textSize), posY, paint);
                    lineLast++;
                }
            }
        }

        // Contact entries show a 36 dp photo at the cell's bottom left instead of the calendar
        // icon.
        if (showContactPhoto && (event.isLocalOnly() || (event.alarmTime > 0))) {
            final Bitmap thumbnail = eventSource.getContactPhoto(event);

            if (thumbnail != null) {
                final float top = height + rowStart - 36.0f * density;
                final float right = columnStart + 36.0f * density;
                canvas.drawBitmap(thumbnail, null, new RectF(columnStart + 1, top, right, height + rowStart - 1.0f), paint);
            }
        } else {
            if (!event.calendar.isHidden()) {

                final Bitmap sc = event.getIcon(eventSource);

                // Calendar icons stack leftwards from the bottom right in 25 dp steps. The shared
                // iconSlots counter stops new icons once 17 dp per slot would exceed the column
                // width.
                if ((sc != null) && ((17.0f * density) * (iconSlots[0] + 1) < width)) {
                    iconSlots[0]++;

                    final float left = columnStart + width - 25.0f * density * iconSlots[0];
                    final float top = height + rowStart - 25.0f * density;
                    final float right = columnStart + width - 25.0f * density * (iconSlots[0] - 1);
                    canvas.drawBitmap(sc, null, new RectF(left, top, right, height + rowStart), paint);
                }
            }
        }

        // 0 for hidden or overflowing entries, so they do not push later entries down.
        return lineLast;
    }

    /**
     * Formats the title's month part. With numDays above 1 it names two months: the previous and
     * current month when the calendar's day is before the 15th, else the current and next.
     * Example: day 20 of March gives "Mar/Apr" and the year. Across a year end both years are
     * written.
     */
    @Override
    public final String formatMonthTitle(final Calendar calendar, final int numDays) {

        final SimpleDateFormat fmtMonth = new SimpleDateFormat("MMM");
        String monName = fmtMonth.format(calendar.getTime());
        final int year1 = calendar.get(Calendar.YEAR);

        String monthTitle;

        // numDays comes from onDraw's lastDayOfMonth, which is 2 once the week's day stepping
        // reached a 1st.
        if (numDays > 1) {
            final Calendar c2 = (Calendar) calendar.clone();
            boolean earlyMonth = false;

            if (calendar.get(Calendar.DAY_OF_MONTH) < 15) {
                c2.add(Calendar.MONTH, -1);
                earlyMonth = true;
            } else {
                c2.add(Calendar.MONTH, 1);
            }

            final int year2 = c2.get(Calendar.YEAR);
            final String monName2 = fmtMonth.format(c2.getTime());

            if (earlyMonth) {
                if (year2 == year1) {
                    monthTitle = monName2 + "/" + monName + " " + String.valueOf(year1);
                } else {
                    monthTitle = monName2 + " " + String.valueOf(year2) + "  / " + monName + " " + String.valueOf(year1);
                }

            } else {
                if (year2 == year1) {
                    monthTitle = monName + "/" + monName2 + " " + String.valueOf(year1);
                } else {
                    monthTitle = monName + " " + String.valueOf(year1) + " / " + monName2 + " " + String.valueOf(year2);
                }
            }
        } else {
            monthTitle = monName + " " + String.valueOf(year1);
        }

        return monthTitle;
    }

    /**
     * Updates the matching setting when a preference changes, then redraws or refreshes the event
     * source.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if (key.compareTo("weekView_fontSizeCells") == 0) {
            // Unlike the constructor, a non-numeric value here is not caught, so the
            // NumberFormatException from Float.valueOf leaves the method.
            fontSize = Float.valueOf(sharedPreferences.getString("weekView_fontSizeCells", "10"));
            invalidate();
        } else if (key.compareTo("weekView_fontSizeCellsWidget") == 0) {
            fontSizeWidget = Float.valueOf(sharedPreferences.getString("weekView_fontSizeCellsWidget", "10"));
            eventSource.markChanged();
        } else if (key.compareTo("weekView_layoutCells") == 0) {
            horizontalLayout = preferences.getString("weekView_layoutCells", "vertical").equalsIgnoreCase("horizontal");

            invalidate();
        } else if (key.compareTo("weekView_showMiniCalendar") == 0) {
            showMiniCalendar = sharedPreferences.getBoolean("weekView_showMiniCalendar", true);
            invalidate();
        } else if (key.compareTo("weekView_showCellsEventEndTime") == 0) {
            showCellsEventEndTime = preferences.getBoolean("weekView_showCellsEventEndTime", true);
            eventSource.markChanged();
            invalidate();
        } else if (key.compareTo("weekGridView_singleLine") == 0) {
            singleLine = preferences.getBoolean("weekGridView_singleLine", false);
            invalidate();
        }
    }

    /**
     * Index into dayStarts of the last touch, or -1 when the touch hit no day cell; read by the up
     * handler, resetTapCount and onCalendarHidden.
     */
    int selectedIndex;

    /**
     * Maps a touch to a day cell on ACTION_DOWN and selects that day. ACTION_UP on a non-day area
     * switches view, and ACTION_MOVE marks drags so they are not treated as taps.
     */
    @Override
    public final void onTouch(final MotionEvent event) {
        int index = 0;

        super.onTouch(event);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchPoint.set((int) event.getX(), (int) event.getY());
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // Selection needs a completed draw, because dayStarts stays zero until then; without
            // it index stays 0.
            if ((dayStarts[0] != 0) || (dayStarts[1] != 0)) {

                final int rowHeight = getHeight() / (showMiniCalendar ? 4 : 3);
                final int halfWidth = getWidth() / 2;

                // With the mini calendar: a 1080x1600 view has rows of 400 and columns of 540. A
                // tap at (700, 900) is column 1, row 2, index 6; a tap at y 1300 hits the month
                // grid and gives -1.
                selectedColumn = (x < halfWidth) ? 0 : 1;

                if (showMiniCalendar) {
                    selectedRow = y / rowHeight;

                    index = selectedRow;

                    if (selectedColumn == 1) {
                        if (selectedRow < 3) {
                            index = selectedRow + 4;
                        } else {
                            index = -1;
                            selectedRow = -1;
                        }
                    }
                } else {
                    // Without the mini calendar, right-column taps below two rows use half-height
                    // slots. In a 1600 px view (rows of 533), y 1300 gives (1300-1066)/266+2 = 2,
                    // index 5, and y 1450 gives row 3, index 6.
                    selectedRow = y / rowHeight;
                    index = selectedRow;

                    if (selectedColumn == 1) {
                        if (selectedRow >= 2) {
                            selectedRow = ((y - (2 * rowHeight)) / (rowHeight / 2)) + 2;
                        }

                        index = selectedRow + 3;
                    }
                }

                // Clamped so a tap on the bottom edge cannot index past dayStarts.
                if (index > 6) {
                    index = 6;
                }

                if (index >= 0) {
                    setSelectedDate(dayStarts[index]);
                }
            }

            // Stored even when no cell was drawn yet, so the up handler sees the index of this
            // very touch.
            selectedIndex = index;

            if (selectedIndex >= 0) {
                selectedEvent = null;

                if (getCalendarMode() == 2) {
                    invalidate();
                } else {
                    invalidate();
                }
            }

            break;

        case MotionEvent.ACTION_UP:

            // A touch outside any day cell, such as on the month grid, switches to view 1 on
            // release.
            if (selectedIndex < 0) {
                ((PersonalCalendarMain) context).switchToView(1);
            }

            break;

        case MotionEvent.ACTION_MOVE:

            // Movement of more than 20 px on either axis sets the index to 0, so a later release
            // does not count as a tap on the month grid.
            if ((Math.abs(touchPoint.x - event.getX()) > 20) || (Math.abs(touchPoint.y - event.getY()) > 20)) {
                selectedIndex = 0; // dont switch to day view
            }

            break;
        }
    }

    /**
     * On a vertical fling the main activity applies the current date. Otherwise a touched day is
     * selected and view 6 opened, and a touch outside the days opens view 1.
     */
    @Override
    public final void resetTapCount() {
        if (flingDirection.equals("vertical")) {
            ((PersonalCalendarMain) context).applyDate(Calendar.getInstance(), getCalendarMode());
        } else {
            if (selectedIndex >= 0) {
                setSelectedDate(dayStarts[selectedIndex]);
                ((PersonalCalendarMain) context).switchToView(6);
            } else {
                ((PersonalCalendarMain) context).switchToView(1);
            }
        }
    }

    /**
     * Shows the day's events dialog. With preSelectDay the dialog appears only on a second single
     * tap on the same day, which the stored timestamp detects.
     */
    @Override
    public final void onCalendarHidden() {
        if ((selectedIndex >= 0) && (selectedIndex < dayStarts.length)) {
            if (!preSelectDay) {
                showEventsDialog();
            } else {
                if (useSingleTap && (dayStarts[selectedIndex] == timestamp)) {
                    showEventsDialog();
                }
            }

            // Remembered after the check, so the first tap on a new day only selects it.
            timestamp = dayStarts[selectedIndex];
        }
    }

}
