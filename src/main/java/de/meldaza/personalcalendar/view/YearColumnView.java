/*
 * Draws a year as side-by-side month columns with 31 day rows each, and fills every day cell with
 * its weekday shading, week number, day name and the events that start, run through or end on that
 * day. Stepping years, measuring and preference changes reload the year's events through
 * clearState and set needsRedraw, which invalidate and onDraw use to recompute row height, text
 * size and content size before painting. In widget mode the view sizes itself from the measure
 * width and may show fewer months starting at the current one; otherwise it sits inside nested
 * scroll views and pans, flings and zooms them from its own touch handling. Several methods reach
 * fixed ancestors (the HorizontalScrollView four levels up, the vertical ScrollView two levels
 * up), so the view only works inside that exact layout.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import unnamed.CalendarEvent;
import unnamed.ColorProfile;

public class YearColumnView extends CalendarView {
  
  private static final String TAG = YearColumnView.class.getSimpleName();

  /**
   * Formats the year shown as the action bar title after each full draw.
   */
  private SimpleDateFormat yearFormat = new SimpleDateFormat("y");
  /**
   * Short month name printed under the day name on the first day of each week.
   */
  private SimpleDateFormat monthFormat4 = new SimpleDateFormat("MMM");
  
  /**
   * Number of month columns; stays 12 outside widget mode, and in widget mode onMeasure derives it
   * from the available width.
   */
  int monthCount = 12;
  /**
   * Column width in density-independent units; multiply by density for pixels. setZoom never lets
   * it drop below 200.
   */
  int columnWidthPx = 200;
  private int visibleRows;
  /**
   * Pixel height of one day row, recomputed in onDraw or invalidate depending on expandCells.
   */
  float rowHeight;
  private float monthWidth, dayNumberOffset, lineWidth, baselineOffset;
  private int cellTextSize;
  /**
   * Last zoom factors applied by setZoom; a new factor must differ by more than the threshold to
   * take effect. lastScaleX starts at 0, lastScaleY at 1.
   */
  private float lastScaleX, lastScaleY = 1f;
	private VelocityTracker velocityTracker = null;
	/**
	 * Reference point for drag scrolling; ACTION_MOVE overwrites it with each new position, so it
	 * holds the previous move point rather than the original touch.
	 */
	private float touchDownX;
  private float touchDownY;
  /**
   * Position of the initial ACTION_DOWN only; orthogonal scrolling compares against it to pick the
   * dominant axis of the whole gesture.
   */
  private float touchLastX;
  private float touchLastY;
	/**
	 * 0 means "not yet known": onMeasure and invalidate then derive it from an ancestor's height.
	 */
	public int contentHeight;
	int contentWidth;
	/**
	 * Day hit by the last ACTION_DOWN, built from the touched column and row; ACTION_UP reads its
	 * month and year for the selection overlay.
	 */
	private Calendar selectedCalendar2;
  /**
   * Used as the cell text size in widget mode.
   */
  public int cellRows = 8;
	
	private ScrollView sv;
	private HorizontalScrollView hsv;
	/**
	 * Overlay marking the selected day cell; looked up lazily by tag on the first tap and hidden
	 * whenever the layout changes.
	 */
	View selectionView;

	/**
	 * When true, each row is made tall enough for the busiest day of the year instead of 31 rows
	 * fitting the view height.
	 */
	public boolean expandCells = false;
	boolean eventsHidden = false;
	/**
	 * When true a drag scrolls only along its dominant axis instead of both scroll views at once.
	 */
	private boolean orthogonalScrolling = false;
	/**
	 * When set, onDraw uses the current calendar and always starts at January rather than at
	 * today's month.
	 */
	public boolean showCurrentDate = false;
  
  private ScaleGestureDetector sgd;
  private GestureDetector gd;
  
  /**
   * Initial content width covers all 12 columns at the default width, e.g. 200 × 12 × density 2 =
   * 4800 px; the height is left at 0 so it is derived on the first measure.
   */
  public YearColumnView(Context context, AttributeSet attrs, int defStyle, boolean launchedFromWidget) {
    super(context, attrs, defStyle, launchedFromWidget);
    new SimpleDateFormat("MMMM");

    contentWidth = (int)(columnWidthPx * monthCount * density);
    contentHeight = 0;
    
    expandCells = preferences.getBoolean("yearColumnsView_expandCells", false);
    orthogonalScrolling = preferences.getBoolean("yearColumnsView_orthogonalScrolling", false);
    setBackgroundColor(widgetMode ? Color.TRANSPARENT : Color.rgb(250, 250, 250));

    // Gesture and scale detectors are only created outside widget mode.
    if(!widgetMode) {
      gd = new GestureDetector(context, new YearColumnGestureListener());
      sgd = new ScaleGestureDetector(context, new YearColumnScaleListener());
    }
  }
  
  public YearColumnView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, false);
  }
  
  public YearColumnView(Context context, AttributeSet attrs) {
    this(context, attrs, 0, false);
  }
  
  public YearColumnView(Context context, boolean launchedFromWidget) {
    this(context, null, 0, launchedFromWidget);
  }
  
  public YearColumnView(Context context) {
    this(context, null, 0, false);
  }
    
  /**
   * Advances the current year by one whatever the direction value, reloads that year's events and
   * re-lays out.
   */
  @Override
  public final void onCalendarStep(int direction) {
    getCurrentCalendar().add(Calendar.YEAR, 1);
    clearState();
    setMeasuredDimension(contentWidth, contentHeight);

    requestLayout();
    // Relies on the HorizontalScrollView being the fourth ancestor; any other layout throws a
    // ClassCastException here.
    HorizontalScrollView parent = (HorizontalScrollView)this.getParent().getParent().getParent().getParent();
    // The 200 ms delay lets the pending layout pass finish before the scroll jumps back to
    // January.
    parent.postDelayed(new ScrollToTopRunnable(this, parent), 200);
    
    if(selectionView != null) selectionView.setVisibility(INVISIBLE); //cancel selection
  }

  /**
   * Moves the current year back by one and then scrolls to the last months of that year, so
   * stepping backwards lands at December.
   */
  @Override
  public final void onScrollChanged(int direction) {    
    getCurrentCalendar().add(Calendar.YEAR, -1);   
    clearState();
    setMeasuredDimension(contentWidth, contentHeight);
    
    requestLayout();
    HorizontalScrollView parent = (HorizontalScrollView)this.getParent().getParent().getParent().getParent();
    parent.postDelayed(new ScrollToPeriodRunnable(this, parent), 200);    

    if(selectionView != null) selectionView.setVisibility(INVISIBLE); //cancel selection
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // super.onMeasure runs first because the measured size it sets is overwritten right after.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
    if(!widgetMode) {
      // The height comes from the sixth ancestor minus the static title row height, clamped at 0,
      // and is computed only once until something resets it to 0.
      if(contentHeight == 0)
        contentHeight = Math.max(((View)getParent().getParent().getParent().getParent().getParent().getParent()).getHeight() - (int)YearColumnTitleView.rowHeight, 0);
      setMeasuredDimension(contentWidth, contentHeight);
  
      requestLayout();
    }
    else {
      // In widget mode the measure spec value is used as the content width directly.
      contentWidth = widthMeasureSpec;

      // Example: contentWidth 600 and density 2 give 600 / 150 = 4 month columns of 600 / (4 × 2)
      // = 75 units each.
      monthCount = showCurrentDate ? 12 : contentWidth / 150;
      columnWidthPx = (int)(contentWidth / (monthCount * density));
    }
  }
  
  /**
   * needsRedraw doubles as a guard: after one page turn, further calls do nothing until a redraw
   * clears the flag. true turns to the next page, false to the previous one.
   */
  @Override
  public final void onSelectionChanged(boolean whichWay) {
    if(!needsRedraw) {
      needsRedraw = true;
      if(whichWay) ((PersonalCalendarMain)context).nextPage();
      else ((PersonalCalendarMain)context).previousPage();
    }
  }
  
  @Override
  public final void onFilterChanged(boolean added) {
  }
  
  /**
   * Copies the given instant shifted by its own zone and DST offsets, truncates the result to
   * local midnight, reloads the year and returns that midnight in milliseconds.
   */
  @Override
  public final long measureEventTime(Calendar calendar) {
    new StringBuilder("setDate(calendar) to ").append(calendar.getTimeInMillis()).append(" ms");
    getCurrentCalendar().setTimeInMillis(calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
    // AM_PM, HOUR and HOUR_OF_DAY are all cleared so the time resolves to midnight whichever hour
    // field the Calendar uses last.
    getCurrentCalendar().set(Calendar.AM_PM, Calendar.AM);
    getCurrentCalendar().set(Calendar.HOUR, 0);
    getCurrentCalendar().set(Calendar.HOUR_OF_DAY, 0);
    getCurrentCalendar().set(Calendar.MINUTE, 0);
    getCurrentCalendar().set(Calendar.SECOND, 0);
    getCurrentCalendar().set(Calendar.MILLISECOND, 0);
    clearState();

    monthWidth = columnWidthPx * density;
    needsRedraw = true;
    
    return getCurrentCalendar().getTimeInMillis();
  }
  
  /**
   * Treats the argument as milliseconds, not a pixel position: it becomes the current date
   * truncated to midnight, and the year around it is reloaded.
   */
  @Override
  public final long getTimeForRow(long pointerY) {
    long startMillis = pointerY;
    getCurrentCalendar().setTimeInMillis(startMillis);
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
   * Computes 1 January of the current year and 1 January of the next one (keeping the current time
   * of day), e.g. any day of year Y gives [1 Jan Y, 1 Jan Y+1). Events for that span are loaded
   * and the selected date is restored to the original instant afterwards.
   */
  @Override
  protected final void clearState() {
    Calendar startCalendar = (Calendar)getCurrentCalendar().clone();
    long originalMillis = startCalendar.getTimeInMillis();
    startCalendar.set(Calendar.DATE, 1);
    startCalendar.set(Calendar.MONTH, 0);
    long startMillis = startCalendar.getTimeInMillis();
    startCalendar.add(Calendar.YEAR, 1);
    long endMillis = startCalendar.getTimeInMillis();
    
    // setSelectedDate is called with the range start and then the end before loading; the order
    // matters because the original date is only set again after loadEvents.
    setSelectedDate(startMillis);
    setSelectedDate(endMillis);
    loadEvents(startMillis, endMillis);
    setSelectedDate(originalMillis);
  }

  @Override
  public void invalidate() {
    super.invalidate();
    // Only does layout work once per needsRedraw and only while attached, because the height
    // fallback below walks up the parent chain.
    if(needsRedraw && getParent() != null) {
      needsRedraw = false;
      if(expandCells) {
        // With expanded cells the row height fits the busiest day, e.g. 3 events × text 12 × 1.2 ×
        // density 2 = 86.4 px per row and 2678 px for 31 rows.
        visibleRows = Math.max(countMaxRows(), 1);
        cellTextSize = (int)baseTextSize;
        rowHeight = visibleRows * cellTextSize * 1.2f * density;
        contentHeight = (int)(rowHeight * 31);
        contentWidth = (int)(columnWidthPx * monthCount * density);
        setMeasuredDimension(contentWidth, contentHeight);
        requestLayout();
      }
      // When the height is still unknown it is taken from the ancestor, and needsRedraw is set
      // again so the next invalidate recomputes with the new size; the vertical zoom is reset to
      // 1.
      if(contentHeight == 0) {
        contentHeight = Math.max(((View)getParent().getParent().getParent().getParent().getParent().getParent()).getHeight() - (int)YearColumnTitleView.rowHeight, 0);
        measure(contentWidth, contentHeight);
        needsRedraw = true;
        lastScaleY = 1f;
      }
    }
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    
    System.gc();
    
    Calendar tmpDate;
    
    // A widget without showCurrentDate always draws around today; otherwise it draws the current
    // calendar.
    if(widgetMode && !showCurrentDate)
      tmpDate = Calendar.getInstance();
    else tmpDate = (Calendar)getCurrentCalendar().clone();
    
    tmpDate.set(Calendar.AM_PM, Calendar.AM);
    tmpDate.set(Calendar.HOUR, 0);
    tmpDate.set(Calendar.HOUR_OF_DAY, 0);
    tmpDate.set(Calendar.MINUTE, 0);
    tmpDate.set(Calendar.SECOND, 0);
    tmpDate.set(Calendar.MILLISECOND, 0);
    tmpDate.get(Calendar.YEAR);
    // First month column; forced to 0 when all 12 months are shown, so only a narrow widget starts
    // at the current month.
    int currentMonth = showCurrentDate ? 0 : tmpDate.get(Calendar.MONTH);
    int currentDay = tmpDate.get(Calendar.DAY_OF_MONTH);
    
    if(monthCount == 12) currentMonth = 0;
    
    // maxDays counts grid rows here; inside the month loop it is reused for each month's length.
    int maxDays = 31;
    int firstDay = 1; //in case we scroll below
    if(!expandCells) {
      // Fits 31 rows into the view height, e.g. height 1550 gives rowHeight 50.1; with base size
      // 14 and density 2 the text is min(14, 18.5) = 14 and visibleRows = 50.1 / 33.6 = 1 line per
      // cell.
      rowHeight = (float)getHeight() / (float)31 + 0.1f;
      cellTextSize = (int)Math.min(widgetMode ? (float)cellRows : baseTextSize, rowHeight * 0.37f);
      visibleRows = (int)(rowHeight / (cellTextSize * 1.2f * density));
    }
    else if(widgetMode) {
      visibleRows = Math.max(countMaxRows(), 1);
      cellTextSize = cellRows;
      rowHeight = visibleRows * cellTextSize * 1.2f * density;
      // In an expanded widget only as many rows as fit are drawn, and firstDay slides the window
      // so today stays visible.
      int rows = (int)(getHeight() / rowHeight);
      rowHeight = (float)getHeight() / (float)(rows + 0.1f);
      maxDays = tmpDate.getActualMaximum(Calendar.DAY_OF_MONTH);
      if(rows < maxDays) {
        // Example: today is day 20, the month has 31 days and 10 rows fit, so firstDay = min(19,
        // 21) = 19 and days 19 to 28 are shown, keeping yesterday in view. On day 1 it starts at
        // 1.
        firstDay = Math.min(currentDay - (currentDay == 1 ? 0 : 1), maxDays - rows);
      }
    }
    
    dayNumberOffset = 5 * density;
    baselineOffset = (float)(cellTextSize + (widgetMode ? 1 : 2)) * density;
    monthWidth = columnWidthPx * density;
    lineWidth = widgetMode ? 1 : 2;
    
    // One-element arrays let drawEvent change a value the caller sees: printedMonth gates the
    // per-event cell tint and is reset to false for each day.
    boolean printedMonth[] = new boolean[1];
    
    if(!widgetMode) {
      paint.setAntiAlias(false);
      paint.setColor(Color.rgb(224, 224, 224));
      paint.setStrokeWidth(lineWidth * density);
      // monthCount + 1 vertical lines so both outer edges of the grid get a border.
      for(int i = 0; i <= monthCount; i++)
        canvas.drawLine(i * monthWidth, 0, i * monthWidth, getHeight(), paint);
      
      for(int i = 0; i < maxDays; i++)
        canvas.drawLine(0, i * rowHeight, getWidth(), i * rowHeight, paint);
    }

    Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    
    SimpleDateFormat sdfDay = new SimpleDateFormat("EE");
    DateFormatSymbols symbols = sdfDay.getDateFormatSymbols();
    String[] dayNames = symbols.getShortWeekdays();
    
    int currentDayOfWeek;
    // Counts icons drawn in the current cell so each next icon moves one slot left and the "+N"
    // marker is placed left of all of them.
    int bitmapDrawn[] = new int[1];
    
    // A month index past 11 rolls into January of the next year through the lenient Calendar, so a
    // narrow widget starting late in the year continues across the boundary.
    for(int month = currentMonth; month < monthCount + currentMonth; month++) {
      
      paint.setTypeface(boldTypeface);
      paint.setTextSize(cellTextSize * density);
      tmpDate.set(Calendar.MONTH, month);
      tmpDate.set(Calendar.DAY_OF_MONTH, firstDay);
      // Day of week is read once per month and then advanced by hand for each day instead of
      // querying the Calendar again.
      maxDays = tmpDate.getActualMaximum(Calendar.DAY_OF_MONTH);
      currentDayOfWeek = tmpDate.get(Calendar.DAY_OF_WEEK);
      
      // The loop always runs to 31 so every column has the same number of rows; days past the
      // month's end become filler cells.
      for(int day = firstDay; day <= 31; day++) {
        
        bitmapDrawn[0] = 0;
        
        // Filler cells past the month's end get only the alternating month stripe colour, faded in
        // dim mode, and none of the day content.
        if(day > maxDays) {
          int color;
          if(month % 2 == 0) color = ColorProfile.currentProfile.weekday1Color;
          else color = ColorProfile.currentProfile.weekday2Color;
          
          paint.setAntiAlias(false);
          paint.setColor(color);
          if(dimMode > 0) paint.setAlpha(32);
          else paint.setAlpha(255);
          paint.setStyle(Paint.Style.FILL);
          // Cell edges are inset by half the grid line width so fills do not paint over the lines.
          float l = (month - currentMonth) * monthWidth + lineWidth * density / 2;
          float t = (day - firstDay) * rowHeight + lineWidth * density / 2;
          float r = (month - currentMonth + 1) * monthWidth - lineWidth * density / 2;
          float b = (day - firstDay + 1) * rowHeight - lineWidth * density / 2;
          canvas.drawRect(l, t, r, b, paint);
          continue;
        }
        int textColor;
        int backgroundColor;        
        
        // Calendar.SATURDAY and SUNDAY are the constants 7 and 1, which matches the manually
        // advanced currentDayOfWeek.
        switch(currentDayOfWeek) {
          case Calendar.SATURDAY:
            if(dimMode > 0) textColor = Color.GRAY;
            else textColor = Color.DKGRAY;
            backgroundColor = ColorProfile.currentProfile.getSaturdayColor();
            break;
          case Calendar.SUNDAY:
            textColor = ColorProfile.currentProfile.holidayTextColor;
            backgroundColor = ColorProfile.currentProfile.getSundayColor();
            break;
          default:
            if(dimMode > 0) textColor = Color.GRAY;
            else textColor = Color.DKGRAY;
            
            if(month % 2 == 0) backgroundColor = ColorProfile.currentProfile.weekday1Color;
            else backgroundColor = ColorProfile.currentProfile.weekday2Color;            
            break;
        }
        
        // compareTo compares instants, so this matches only when todayCalendar holds exactly this
        // day's midnight value.
        if(tmpDate.compareTo(todayCalendar) == 0) { //day is today
          backgroundColor = ColorProfile.currentProfile.getActiveColor();
        }
        
        paint.setAntiAlias(false);
        paint.setColor(backgroundColor);
        // In dim mode level 2 and up hides ordinary cell backgrounds completely (alpha 0) and
        // keeps today faintly visible.
        if(dimMode > 0) {
          if(tmpDate.compareTo(todayCalendar) == 0) paint.setAlpha(dimMode > 1 ? 32 : 80);
          else paint.setAlpha(dimMode > 1 ? 0 : 32);
        }
        else paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        float l = (month - currentMonth) * monthWidth + lineWidth * density / 2;
        float t = (day - firstDay) * rowHeight + lineWidth * density / 2;
        float r = (month - currentMonth + 1) * monthWidth - lineWidth * density / 2;
        float b = (day - firstDay + 1) * rowHeight - lineWidth * density / 2;
        canvas.drawRect(l, t, r, b, paint);
        
        // Calendar weekdays start at Sunday = 1, so a week start offset of 0 matches Sunday and
        // the day numbering shifts by one.
        int wns = widgetMode ? weekStart : weekStartDay;
        
        if(tmpDate.get(Calendar.DAY_OF_WEEK) == wns + 1) { //beginning of new week
          // The week number may be up to twice the cell text size but no taller than the row, and
          // it is centred vertically against the cell's right edge, 8 dp in.
          int textSize = (int)Math.min(rowHeight - lineWidth - 4, cellTextSize * 2 *  density);
          paint.setTextSize(textSize);
          paint.setColor(dimMode > 0 ? Color.GRAY : Color.rgb(191, 191, 191));
          paint.setTextAlign(Paint.Align.RIGHT);
          canvas.drawText(String.valueOf(tmpDate.get(Calendar.WEEK_OF_YEAR)), (month - currentMonth + 1) * monthWidth - 8 * density, 0 + (day - firstDay + 1) * rowHeight - (lineWidth + 2) * density / 2 - (rowHeight - textSize) / 2, paint);
          paint.setTextSize(cellTextSize * density);
        }

        int row[] = new int[1];
        
        if(!eventsHidden) {

          printedMonth[0] = false;
          
          // Each collection returned here holds lists of events, so iteration is two levels deep.
          Collection startingEvents = eventSource.getEventsOnDay(tmpDate);
          row[0] = 0;
          try {
            Iterator iterator = startingEvents.iterator();
            while(iterator.hasNext()) {
              for(CalendarEvent calendarEvent : (ArrayList<CalendarEvent>)iterator.next()) {
                // Skips local-only entries unless they are single-day and non-repeating, entries
                // filtered for this view, and local-only entries of repeat kind 3 or 2 when the
                // open-tasks or Google-tasks switch is on.
                if((calendarEvent.localOnly && (calendarEvent.getDays() != 1 || calendarEvent.matchesRepeatRule()))
                  || isFilteredHere(calendarEvent) || (showOpenTasksOnly && calendarEvent.localOnly && calendarEvent.repeatKind == 3)
                  || (showGoogleTasksOnly && calendarEvent.localOnly && calendarEvent.repeatKind == 2))
                  continue;
                drawEvent(calendarEvent, row, visibleRows, month, day - firstDay + 1, currentMonth, canvas, printedMonth, bitmapDrawn);
              }
            }
          }
          catch(ConcurrentModificationException e) { }
          
          // Ongoing and ending passes share the same row counter, so lines continue under the
          // starting events.
          Collection ongoingEvents = eventSource.getRecurringEventsOnDay(tmpDate);
          try {
            Iterator iterator = ongoingEvents.iterator();
            while(iterator.hasNext()) {
              for(CalendarEvent calendarEvent : (ArrayList<CalendarEvent>)iterator.next()) {
                if(calendarEvent.localOnly || isFilteredHere(calendarEvent))
                  continue;
                drawEvent(calendarEvent, row, visibleRows, month, day - firstDay + 1, currentMonth, canvas, printedMonth, bitmapDrawn);
              }
            }
          }
          catch(ConcurrentModificationException e) { }
          
          Collection endingEvents = eventSource.getEndEventsOnDay(tmpDate);
          try {
            Iterator iterator = endingEvents.iterator();
            while(iterator.hasNext()) {
              for(CalendarEvent calendarEvent : (ArrayList<CalendarEvent>)iterator.next()) {
                // only events that do not end exactly at midnight
                if((calendarEvent.getEndMillis() + eventSource.getTimeZone().getOffset(calendarEvent.getEndMillis())) % 86400000L > 0L
                  && !calendarEvent.localOnly && !isFilteredHere(calendarEvent))
                  drawEvent(calendarEvent, row, visibleRows, month, day - firstDay + 1, currentMonth, canvas, printedMonth, bitmapDrawn);
              }
            }
          }
          catch(ConcurrentModificationException e) { }
          
          // drawEvent counts every shown event even when no line is left for it, so the surplus is
          // displayed, e.g. 5 events with 2 visible lines gives "+3".
          if(row[0] > visibleRows) {
            paint.setTypeface(boldTypeface);            
            paint.setAntiAlias(true);
            paint.setColor(Color.RED);
            paint.setTextAlign(Paint.Align.RIGHT);
            // The marker is pushed left by one icon width per icon already drawn in this cell so
            // they do not overlap.
            canvas.drawText("+" + String.valueOf(row[0] - visibleRows), (month - currentMonth + 1) * monthWidth - 3 - bitmapDrawn[0] * (cellTextSize * 2) * density, baselineOffset + (day - firstDay) * rowHeight, paint);
          }
        }
        
        paint.setTypeface(boldTypeface);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Day number is right-aligned to end one text size past the left offset, so one- and
        // two-digit days line up.
        canvas.drawText(String.valueOf(day), dayNumberOffset + cellTextSize * density + (month - currentMonth) * monthWidth, baselineOffset + (day - firstDay) * rowHeight, paint);
        paint.setTypeface(regularTypeface);
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        String dayName = dayNames[currentDayOfWeek];
        // Day name starts at 1.4 text sizes from the left, just right of the day number.
        canvas.drawText(dayName, dayNumberOffset + (float)cellTextSize * 1.4f * density + (month - currentMonth) * monthWidth, baselineOffset + (day - firstDay) * rowHeight, paint);
        
        float x[] = new float[1];
        
        // breakText stores the pixel width of the day name in x[0]; the month name below is
        // right-aligned to that same end point.
        paint.breakText(dayName, true, monthWidth, x);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Month name is printed only on week-start days and only when cells have room for a second
        // text line.
        if(visibleRows > 1 && currentDayOfWeek == wns + 1) {
          paint.setAntiAlias(true);
          String monthName = monthFormat4.format(tmpDate.getTime());
          canvas.drawText(monthName, dayNumberOffset + (float)cellTextSize * 1.4f * density + (month - currentMonth) * monthWidth + x[0], baselineOffset + (day - firstDay) * rowHeight + (cellTextSize + 2) * density, paint);
        }          
        paint.setTextAlign(Paint.Align.LEFT);
        
        tmpDate.add(Calendar.DAY_OF_MONTH, 1);
        
        if(tmpDate.get(Calendar.HOUR_OF_DAY) != 1)
          tmpDate.get(Calendar.HOUR);

        // Wraps Saturday (7) back to Sunday (1) to follow Calendar's numbering.
        currentDayOfWeek++;
        if(currentDayOfWeek > 7) currentDayOfWeek = 1;
      }
    }
    
    // The action bar shows the year of the current calendar after every full draw outside widget
    // mode.
    if(!widgetMode && !eventsHidden) ((PersonalCalendarMain)context).setActionBarTitle(yearFormat.format(getCurrentCalendar().getTime()));
    needsRedraw = false;
  }

  /**
   * Draws one event in the cell at column month and 1-based visible row day: an optional tint, a
   * text line at position row[0], and a contact photo or calendar icon. row[0] is incremented for
   * every event that passes isHiddenIn, even when its line does not fit.
   */
  private void drawEvent(CalendarEvent calendarEvent, int[] row, int visibleRows, int month, int day, int currentMonth, Canvas canvas, boolean[] printedMonth, int[] bitmapDrawn) {

    boolean hasColor = false;
    
    if(calendarEvent.isShownIn(context, ignoreImportedContacts, hideFreeEvents, showCancelledEvents, widgetMode, eventSource)) {
      int textColor = allTextBlack ? Color.BLACK : calendarEvent.resolveColor(eventSource);
      
      // A usable event colour tints the whole cell at alpha 48 while printedMonth is false; with
      // several coloured events the tints stack.
      if(calendarEvent.hasUsableColor(eventSource)) {
        if(calendarEvent.hasUsableColor(eventSource) && !printedMonth[0]) {
          paint.setColor(calendarEvent.resolveColor(eventSource));
          paint.setAlpha(48);
          float l = (month - currentMonth) * monthWidth + lineWidth * density / 2;
          float t = (day - 1) * rowHeight + lineWidth * density / 2;
          float r = (month - currentMonth + 1) * monthWidth - lineWidth * density / 2;
          float b = day * rowHeight - lineWidth * density / 2;
          canvas.drawRect(l, t, r, b, paint);
          paint.setAlpha(255);
          hasColor = true;
        }
      }
      
      if(calendarEvent.isHiddenIn(eventSource)) {
        paint.setAntiAlias(true);
        
        paint.setTextAlign(Paint.Align.LEFT);
        // Text colour priority: contrast colour over a tinted cell, then the event's own text
        // colour for timed events when automatic black is on, otherwise the resolved event colour
        // (or black).
        if(hasColor && automaticTextContrast)
          paint.setColor(calendarEvent.getContrastColor(eventSource, automaticTextContrast));
        else if(!calendarEvent.allDay && automaticTextBlack && !allTextBlack)
          paint.setColor(calendarEvent.getTextColor(eventSource));
        else
          paint.setColor(textColor);

        if(widgetMode && dimMode > 0 && doubleTapPending)
          paint.setColor(ColorProfile.lightenColor(paint.getColor()));

        // Local-only events and events with visibility 1 are set in italics.
        if(calendarEvent.localOnly || calendarEvent.getVisibility() == 1) paint.setTypeface(italicTypeface);
        else paint.setTypeface(regularTypeface);
        paint.setTextSize((float)cellTextSize * density);
  
        float breakText[] = new float[1];
        
        // Width left for the title after the day number and day name columns and a 7 dp margin.
        float max = monthWidth - (dayNumberOffset + (2.5f * (cellTextSize + 3) + 7f) * density);
        
        // Timed events are prefixed with their start time; all-day and local-only ones get only a
        // leading space and the title.
        String text = calendarEvent.allDay || calendarEvent.localOnly ? "" : hourMinuteLongFormat.format(calendarEvent.getStartCalendar().getTime());
        text += " " + calendarEvent.getDisplayTitle();
        // breakText returns how many characters fit in the available width minus 4 dp; the text is
        // cut there instead of wrapping.
        int count = paint.breakText(text, true, max - 4f * density, breakText);
        if(row[0] < visibleRows) {
          // Lines are stacked under the day name, each one text size plus 2 units lower.
          canvas.drawText(text.substring(0, count), (float)(dayNumberOffset + 2.5f * ((float)cellTextSize * 1.4f) * density + (month - currentMonth) * monthWidth), (float)(baselineOffset + (day - 1) * rowHeight + row[0] * (cellTextSize + 2) * density), paint);
        }
        
        row[0]++;
      }
    }
    
    // This block is independent of the isShownIn check above: contact and alarm events get their
    // contact photo as a square one row high at the cell's right edge.
    if(showContactPhoto && (calendarEvent.isLocalOnly() || calendarEvent.alarmTime > 0)) {
      Bitmap bitmap = eventSource.getContactPhoto(calendarEvent);
      
      if(bitmap != null) {

        float left = (month - currentMonth + 1) * monthWidth - lineWidth * density / 2 - rowHeight;
        float top = (day - 1) * rowHeight + lineWidth * density / 2;
        float right = (month - currentMonth + 1) * monthWidth - lineWidth * density / 2;
        float bottom = day * rowHeight - lineWidth * density / 2;
        
        RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawBitmap(bitmap, null, rectF, paint);
      }
    }
    else if(!calendarEvent.calendar.isHidden()) {
      Bitmap bitmap = calendarEvent.getIcon(eventSource);
      // Icons are twice the text size but capped at 4 px less than the row height.
      float bitmapSize = cellTextSize * 2;
      
      if(bitmapSize > rowHeight - 4) bitmapSize = rowHeight - 4;
      
      // An icon is only added while 4.25 icon widths times the new count still fit in the column,
      // which leaves room for the text.
      if(bitmap != null && 4.25f * density * bitmapSize * (bitmapDrawn[0] + 1) < monthWidth) {
        float right = (month - currentMonth + 1) * monthWidth - lineWidth * density / 2;
        // Example: bitmapSize 20, density 2: the first icon spans right−40 to right, the second
        // right−80 to right−40, filling slots from the right edge.
        float left = right - density * bitmapSize * ++bitmapDrawn[0];
        float bottom = day * rowHeight + lineWidth * density / 2;
        float top = bottom - density * bitmapSize;
        right -= bitmapSize * density * (bitmapDrawn[0] - 1);
        bottom = day * rowHeight - lineWidth * density / 2;
        
        RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawBitmap(bitmap, null, rectF, paint);
      }
    }
  }
  
  /**
   * Returns the largest number of events on any single day of the months shown, counting only
   * events for which isHiddenIn is true and using the same local-only rules as drawing. It always
   * scans whole months from day 1, independent of any widget row window.
   */
  private int countMaxRows() {
    Calendar testDate = (Calendar)getCurrentCalendar().clone();
    testDate.set(Calendar.AM_PM, Calendar.AM);
    testDate.set(Calendar.HOUR, 0);
    testDate.set(Calendar.HOUR_OF_DAY, 0);
    testDate.set(Calendar.MINUTE, 0);
    testDate.set(Calendar.SECOND, 0);
    testDate.set(Calendar.MILLISECOND, 0);
    int currentMonth = testDate.get(Calendar.MONTH);
    
    // Same column start rule as onDraw, so the counted months match the drawn ones.
    if(monthCount == 12) currentMonth = 0;
    
    int maxRows = 0;
    int dayOfMonth;
    int maxDays;
    
    for(int month = currentMonth; month < monthCount + currentMonth; month++) {
      testDate.set(Calendar.MONTH, month);
      testDate.set(Calendar.DAY_OF_MONTH, 1);
      maxDays = testDate.getActualMaximum(Calendar.DAY_OF_MONTH);
      testDate.get(Calendar.DAY_OF_WEEK);
      
      for(dayOfMonth = 1; dayOfMonth <= maxDays; dayOfMonth++) {
        
        Collection startingEvents = eventSource.getEventsOnDaySafe(testDate);
        int row = 0;
        
        try {
          Iterator iterator = startingEvents.iterator();
          row = 0;
          while(iterator.hasNext()) {
            for(CalendarEvent calendarEvent : (ArrayList<CalendarEvent>)iterator.next()) {
              if((calendarEvent.localOnly && (calendarEvent.getDays() != 1 || calendarEvent.matchesRepeatRule())) || !calendarEvent.isHiddenIn(eventSource))
                continue;
              row++;
            }
          }
        }
        catch(ConcurrentModificationException e) { }

        Collection ongoingEvents = eventSource.getRecurringEventsOnDay(testDate);
        try {
          Iterator iterator = ongoingEvents.iterator();
          while(iterator.hasNext()) {
            for(CalendarEvent calendarEvent : (ArrayList<CalendarEvent>)iterator.next()) {
              if(calendarEvent.localOnly || !calendarEvent.isHiddenIn(eventSource))
                continue;
              row++;
            }
          }
        }
        catch(ConcurrentModificationException e) { }
        
        Collection endingEvents = eventSource.getEndEventsOnDaySafe(testDate);
        try {
          Iterator iterator = endingEvents.iterator();
          while(iterator.hasNext()) {
            for(CalendarEvent calendarEvent : (ArrayList<CalendarEvent>)iterator.next()) {
              if(calendarEvent.localOnly || !calendarEvent.isHiddenIn(eventSource))
                continue;
              row++;
            }
          }
        }
        catch(ConcurrentModificationException e) { }
        
        if(row > maxRows) maxRows = row;
        
        testDate.add(Calendar.DAY_OF_MONTH, 1);
      }
    }

    new StringBuilder("maxRows set to ").append(maxRows);
    return maxRows;
  }
  
  /**
   * Applies horizontal and vertical scale values from the pinch detector, ignoring changes smaller
   * than 0.05 × density. Columns never go below the 200 unit default, and the height never below
   * the scroll view's height. It always returns true.
   */
  public final boolean setZoom(float newScaleX, float newScaleY) {
    boolean changed = false;
    float threshold = 0.05f * getResources().getDisplayMetrics().density;
    
    if(Math.abs(newScaleX - lastScaleX) > threshold) {
      // Example: a scale of 1.5 gives 300 units per column; anything under 1 stays at 200.
      columnWidthPx = (int)Math.max(200 * newScaleX, 200);

      contentWidth = (int)(columnWidthPx * monthCount * density);
      lastScaleX = newScaleX;
      changed = true;
    }

    if(Math.abs(newScaleY - lastScaleY) > threshold) {
      contentHeight = Math.max((int)(getResources().getDisplayMetrics().heightPixels * newScaleY), ((View)getParent().getParent()).getHeight());
      lastScaleY = newScaleY;
      changed = true;
    }

    if(changed) {
      measure(contentWidth, contentHeight);
      ((YearColumnTitleView)((View)getParent().getParent().getParent().getParent()).findViewWithTag("YCTView")).setColumnWidth(columnWidthPx);
      needsRedraw = true;
      if(selectionView != null) selectionView.setVisibility(INVISIBLE); //cancel selection
    }
    
    return true;
  }

  /**
   * Both scrolls are posted so they run after any pending layout; the horizontal one picks the
   * month column, the vertical one the day row.
   */
  public final void scrollToDate2(Calendar date) {
    HorizontalScrollView horizontalScroll = (HorizontalScrollView)getParent().getParent().getParent().getParent();
    horizontalScroll.post(new ScrollToMonthRunnable(this, date, horizontalScroll));
    ScrollView verticalScroll = (ScrollView)getParent().getParent();
    verticalScroll.post(new ScrollToDayRunnable(this, date, verticalScroll));
  }
  
  /**
   * Shows the events dialog right away unless days are pre-selected; with single-tap mode it opens
   * only when the same day is selected twice in a row, tracked through timestamp.
   */
  @Override
  public final void onCalendarHidden() {
    
    Calendar selectedCalendar = getSelectedCalendar();
    if(selectedCalendar == null) return;
    long selectedMillis = selectedCalendar.getTimeInMillis();
    
    if(!preSelectDay)
      showEventsDialog();
    else if(useSingleTap && selectedMillis == timestamp)
      showEventsDialog();
    
    timestamp = selectedMillis;    
  }
  
  @Override
  public final void onTouch(MotionEvent event) {

    super.onTouch(event);

    // The scroll views are looked up again on every touch, since the view hierarchy fixes their
    // positions: the horizontal one is the fourth ancestor, the vertical one is found by tag under
    // it.
    hsv = (HorizontalScrollView)getParent().getParent().getParent().getParent();
    sv = (ScrollView)hsv.findViewWithTag("vScroll");

    // A two-finger event goes only to the scale detector, so pinching does not also pan.
    if(event.getPointerCount() == 2) {
      sgd.onTouchEvent(event);
    }
    else {
      try {
        gd.onTouchEvent(event);
      } catch(Exception e) { }
      
      switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          touchDownX = event.getX();
          touchDownY = event.getY();
          touchLastX = event.getX();
          touchLastY = event.getY();
          
          int location[] =new int[2];
          hsv.getLocationOnScreen(location);
  
          // Maps the touch to a cell, e.g. columns of 200 × density 2 = 400 px, touch x 100 and
          // scrollX 900 give (100 + 900) / 400 = 2, March.
          int x = (int)((event.getRawX() + hsv.getScrollX()) / (columnWidthPx * density));
          // The row is made 1-based after removing the scroll view's screen top and the title row,
          // e.g. an offset of 260 px with 50 px rows gives day 6; it is then clamped to the
          // month's length.
          int y = (int)((event.getRawY() + sv.getScrollY() - location[1] - YearColumnTitleView.rowHeight) / rowHeight) + 1;
          selectedCalendar2 = (Calendar)getCurrentCalendar().clone();
          selectedCalendar2.set(Calendar.MONTH, x);
          selectedCalendar2.set(Calendar.DAY_OF_MONTH, Math.min(y, selectedCalendar2.getActualMaximum(Calendar.DAY_OF_MONTH)));
          setSelectedDate(selectedCalendar2.getTimeInMillis());
          
          if(velocityTracker != null) velocityTracker.recycle();
          velocityTracker = VelocityTracker.obtain();
          
          break;
        case MotionEvent.ACTION_UP:
          float x0 = event.getX();
          float y0 = event.getY();
          
          // With orthogonal scrolling only the axis with the larger total movement since the touch
          // began is scrolled.
          if(orthogonalScrolling) {
            if(Math.abs(touchLastX - x0) > Math.abs(touchLastY - y0))
              hsv.scrollBy((int)(touchDownX - x0), (int)(touchDownY - y0));
            else sv.scrollBy((int)(touchDownX - x0), (int)(touchDownY - y0));
          }
          else {
            hsv.scrollBy((int)(touchDownX - x0), (int)(touchDownY - y0));
            sv.scrollBy((int)(touchDownX - x0), (int)(touchDownY - y0));
          }

          if(velocityTracker != null) {
            // Velocity in pixels per second; flings are negated because content moves opposite to
            // the finger.
            velocityTracker.computeCurrentVelocity(1000);
            
            if(orthogonalScrolling) {
              if(Math.abs(touchLastX - x0) > Math.abs(touchLastY - y0))
                hsv.fling((int)-velocityTracker.getXVelocity());
              else sv.fling((int)-velocityTracker.getYVelocity());
            }
            else {
              hsv.fling((int)-velocityTracker.getXVelocity());
              sv.fling((int)-velocityTracker.getYVelocity());
            }

            // A release slower than 100 px/s on both axes counts as a tap and places the selection
            // overlay on the selected day, but only when it lies in the same year as the touched
            // cell.
            if(Math.abs(velocityTracker.getXVelocity()) < 100 && Math.abs(velocityTracker.getYVelocity()) < 100) {
              Calendar activeCalendar = getSelectedCalendar();
              int selectedCalendarYear = selectedCalendar2.get(Calendar.YEAR);
              
              if((markSelectedDay || useSingleTap) && activeCalendar != null && activeCalendar.get(Calendar.YEAR) == selectedCalendarYear) {
                paint.setAntiAlias(false);
                paint.setColor(Color.rgb(143, 207, 255));
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(96);

                int activeMonth = activeCalendar.get(Calendar.MONTH);
                int activeDay = activeCalendar.get(Calendar.DAY_OF_MONTH);
                int currentMonth = selectedCalendar2.get(Calendar.MONTH);
                // With fewer than 12 columns the overlay position is relative to the touched
                // cell's month instead of January.
                int l = (int)((activeMonth - (monthCount == 12 ? 0 : currentMonth)) * monthWidth + lineWidth * density / 2);
                int t = (int)((activeDay - 1) * rowHeight + lineWidth * density / 2);
                  
                if(selectionView == null)
                  selectionView = ((View)getParent()).findViewWithTag("SelectionView");

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)selectionView.getLayoutParams();
                lp.height = (int)rowHeight;
                lp.width = (int)monthWidth;
                lp.leftMargin = l;
                lp.topMargin = t;
                selectionView.setLayoutParams(lp);
                selectionView.setVisibility(VISIBLE);
              }                
            }
            
            try {
              // Recycling a tracker twice throws IllegalStateException, which is ignored here.
              velocityTracker.recycle();
            }
            catch(IllegalStateException e) { }
            velocityTracker = null;
          }
          break;
        case MotionEvent.ACTION_MOVE:
          float x1 = event.getX();
          float y1 = event.getY();
          
          if(orthogonalScrolling) {
            if(Math.abs(touchLastX - x1) > Math.abs(touchLastY - y1))
              hsv.scrollBy((int)(touchDownX - x1), (int)(touchDownY - y1));
            else sv.scrollBy((int)(touchDownX - x1), (int)(touchDownY - y1));
          }
          else {
            hsv.scrollBy((int)(touchDownX - x1), (int)(touchDownY - y1));
            sv.scrollBy((int)(touchDownX - x1), (int)(touchDownY - y1));
          }
          
          // Scrolling uses the delta since the previous move, so the reference point is advanced
          // after each step.
          touchDownX = x1;
          touchDownY = y1;
          
          if(velocityTracker != null)
            velocityTracker.addMovement(event);
          break;
      }
    }
  }
  
  @Override
  protected final void markDirty() {
    super.markDirty();
    if(selectionView != null) {
      if(markSelectedDay) selectionView.setVisibility(VISIBLE);
      else selectionView.setVisibility(INVISIBLE);
    }
  }

  /**
   * visibleRows falls back to 1 until the next draw or invalidate recomputes it for the new mode.
   */
  public void setExpandCells(boolean expandCells) {
    this.expandCells = expandCells;
    visibleRows = 1;
  }
  
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    super.onSharedPreferenceChanged(sharedPreferences, key);

    if(key.compareTo("yearColumnsView_expandCells") == 0) {
      expandCells = preferences.getBoolean("yearColumnsView_expandCells", false);
      // Resetting the height to 0 and flagging a redraw makes invalidate recompute the height for
      // the new cell mode.
      contentHeight = 0;
      needsRedraw = true;
      invalidate();
    }
    
    if(key.compareTo("yearColumnsView_orthogonalScrolling") == 0)
      orthogonalScrolling = preferences.getBoolean("yearColumnsView_orthogonalScrolling", false);
  }

  @Override
  public final void showEventsDialog() {
    // Flagging before invalidate makes the layout pass run before the base class opens the dialog.
    needsRedraw = true;
    invalidate();
    super.showEventsDialog();
  }
  
  @Override
  public void setOrientation(int orientation) {
    needsRedraw = true;

    // Estimates the bar above the content as screen width minus the sixth ancestor's height, and
    // h2 as the fourth ancestor's width minus the title row and that bar.
    int topBar = getResources().getDisplayMetrics().widthPixels - ((View)getParent().getParent().getParent().getParent().getParent().getParent()).getHeight();
    int h2 = ((View)getParent().getParent().getParent().getParent()).getWidth() - (int)YearColumnTitleView.rowHeight - topBar;

    new StringBuilder("h=").append(h2).append("  topBar=").append(topBar);
    contentHeight = h2;

    contentWidth = ((View)getParent().getParent()).getWidth();
    lastScaleY = 1;

    ((ScrollView)getParent().getParent()).setLayoutParams(new LinearLayout.LayoutParams(contentWidth, h2));

    needsRedraw = true;
    contentHeight = (int)(rowHeight * 31);
    setMeasuredDimension(contentWidth, contentHeight);
    
    requestLayout();    
    invalidate();
    
    if(selectionView != null) selectionView.setVisibility(INVISIBLE); //cancel selection
  }
  
  /**
   * In widget mode a double tap opens the base class dialog directly; outside it, double taps open
   * the dialog only for pre-selected days without single-tap mode.
   */
  private class YearColumnGestureListener extends GestureDetector.SimpleOnGestureListener {

    public boolean onDoubleTap(MotionEvent event) {
      super.onDoubleTap(event);
      if(widgetMode) {
        // Calls the base implementation, which skips the redraw flag this class's showEventsDialog
        // sets.
        YearColumnView.super.showEventsDialog();
      }
      return true;
    }
    
    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
      if(widgetMode) return true;
      if(event.getAction() != MotionEvent.ACTION_UP) return true;
      Calendar selectedCalendar = getSelectedCalendar();
      if(selectedCalendar == null) return false;
      long selectedMillis = selectedCalendar.getTimeInMillis();
      
      if(preSelectDay && !useSingleTap) showEventsDialog();
      timestamp = selectedMillis;
      
      return true;
    }
    
    @Override
    public boolean onDown(MotionEvent event) {
      // Claims the down event outside widget mode; in widget mode it falls back to the default,
      // which returns false.
      if(!widgetMode) return true;
      else return super.onDown(event);
    }
  }
  
  /**
   * All three scale callbacks forward the zoom implied by the finger spans since the pinch began to
   * setZoom, whose threshold filters small changes.
   */
  private class YearColumnScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    private float startSpanX, startSpanY, startScaleX, startScaleY;

    public boolean onScaleBegin(ScaleGestureDetector detector) {
      startSpanX = detector.getCurrentSpanX();
      startSpanY = detector.getCurrentSpanY();
      startScaleX = columnWidthPx / 200f;
      startScaleY = lastScaleY;
      setZoom(startScaleX, startScaleY);
      return true;
    }

    private void zoomBySpan(ScaleGestureDetector detector) {
      // as the stand-alone scale listener: a quarter of the base width or screen height adds 1
      float scaleX = startScaleX + (detector.getCurrentSpanX() - startSpanX) / (2400 / 4);
      float scaleY = startScaleY + (detector.getCurrentSpanY() - startSpanY) / (getResources().getDisplayMetrics().heightPixels / 4);
      setZoom(scaleX, scaleY);
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
      zoomBySpan(detector);
    }

    public boolean onScale(ScaleGestureDetector detector) {
      zoomBySpan(detector);
      return true;
    }    
  }

  private class ScrollToMonthRunnable implements Runnable {

    private HorizontalScrollView hsv;
    private Calendar date;
    private ScrollToMonthRunnable(final YearColumnView yearColumnView, Calendar date, HorizontalScrollView hsv) {
      this.hsv = hsv;
      this.date = date;
    }

    public void run() {
      // Scrolls so the date's month column is at the left edge, e.g. month 3 with 200 units at
      // density 2 gives 2400 px.
      int scrollX = (int)(date.get(Calendar.MONTH) * columnWidthPx * density);
      hsv.scrollTo(scrollX, 0);
    };
  }

  private class ScrollToDayRunnable implements Runnable {

    private ScrollView sv;
    private Calendar date;
    private ScrollToDayRunnable(final YearColumnView yearColumnView, Calendar date, ScrollView sv) {
      this.sv = sv;
      this.date = date;
    }

    public void run() {
      // Scrolls to the date's row using the day row height, e.g. day 6 gives 5 ×
      // that height.
      int scrollY = (int)((date.get(Calendar.DAY_OF_MONTH) - 1) * rowHeight);
      sv.scrollTo(0, scrollY);
    };    
  }
  
  /**
   * Used after stepping forward a year to bring January back into view.
   */
  private class ScrollToTopRunnable implements Runnable {

    private HorizontalScrollView hsv;
    private ScrollToTopRunnable(final YearColumnView yearColumnView, HorizontalScrollView hsv) {
      this.hsv = hsv;
    }

    public void run() {
      hsv.scrollTo(0, 0);
    };
  }

  private class ScrollToPeriodRunnable implements Runnable {

    private HorizontalScrollView hsv;
    private ScrollToPeriodRunnable(final YearColumnView yearColumnView, HorizontalScrollView hsv) {
      this.hsv = hsv;
    }

    // scrolls to the last months of the year
    public void run() {
      // Scroll position = content width minus the visible width, e.g. 200 × 2 × 12 = 4800 px minus
      // 1080 px gives 3720 px.
      hsv.scrollTo((int)(columnWidthPx * density * monthCount) - Math.min(getResources().getDisplayMetrics().widthPixels, hsv.getWidth()), 0);
    }
  }
}
