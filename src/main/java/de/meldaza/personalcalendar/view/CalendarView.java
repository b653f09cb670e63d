/*
 * Provides the shared base view for the calendar screens and for widget mode. Display settings
 * live in static fields: the first full view reads them from the default SharedPreferences, and
 * every instance keeps them current through its preference listener. Events come from a
 * CalendarStore, whose lastLoadTime and lastUpdateTime bound the loaded window. ensureEventRange,
 * scrollToDate and setSelectedDate widen that window and the recurrence range as the user moves.
 * Day listings are gathered into start-ordered TreeMaps by getEventsForDay2, then turned into
 * string maps for list rows by buildEventListData or buildTaskListData. A constructor must run
 * before drawing, because it sets up todayCalendar, the icons and the date formatters.
 */
package de.meldaza.personalcalendar.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.EventListAdapter2;
import de.meldaza.personalcalendar.utils.WeatherForecast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Most state is static, so every instance sees the same selected date, selected event, settings
 * and icons. Per-instance fields hold the paint, the week start copied at construction, the text
 * contrast flags, the hit rectangles and the date formatters.
 */
public class CalendarView extends View
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Set to 4 when the "weekView_preferredView" preference equals "columns" and to 5 for any
     * other value, both at construction and on change.
     */
    public static int preferredViewMode;
    protected static boolean showCancelledEvents = false;
    protected static boolean hideFreeEvents = false;
    protected static boolean showContactPhoto = false;
    /**
     * Display density multiplier applied to dp-based sizes such as text and icon size. It keeps
     * its previous value, 0 before any successful read, if reading the display metrics throws.
     */
    public static float density;
    /**
     * Read from the calendarTextSize dimension on every construction. drawMonthGrid derives its
     * header, weekday and day-number sizes from it by subtracting 1 to 3 and multiplying by
     * density.
     */
    protected static float baseTextSize;
    protected static Bitmap eventIcon;
    protected static Bitmap taskIcon;
    protected static boolean markSelectedDay;
    protected static boolean drawEventTransparent;
    protected static boolean markPassedEvents;
    public static boolean ignoreImportedContacts;
    protected static int iconSize;
    /**
     * Maps an integer condition code to a square bitmap of iconSize pixels. It is built once per
     * process, and several codes point at the same Bitmap instance.
     */
    protected static HashMap weatherIcons;
    /**
     * Shared by all views. It is moved by setSelectedDate and scrollToDate, saved and restored
     * with the view state, and used as the day for the events dialog.
     */
    protected static Calendar selectedCalendar = Calendar.getInstance();
    public static CalendarEvent selectedEvent = null;
    /**
     * 0 means the week starts on Sunday and 1 means Monday, derived from weekBeginning. Each
     * instance copies it into weekStart when constructed.
     */
    public static int weekStartDay = 0;
    private static String weekBeginning;
    /**
     * Set after the first full view has tried its initial three-month load. Later views only
     * attach to the shared store and never load that range again.
     */
    public static boolean eventsLoaded = false;
    public static boolean hideWeekend = true;
    public static boolean showMoonPhase = true;
    protected static String flingDirection = "vertical";
    /**
     * Only a non-widget construction sets this. Until then, every construction, including widget
     * ones, rereads the preferences block.
     */
    private static boolean initialized = false;
    protected static boolean useSingleTap = true;
    protected static boolean showOpenTasksOnly = true;
    protected static boolean showGoogleTasksOnly = true;
    /**
     * 12 or 24 forces that clock, and 0 follows the system setting. It is parsed from a string
     * preference.
     */
    public static int timeFormat = 24;
    protected static boolean preSelectDay = false;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first loads this
     * class.
     */
    private static Handler handler = new Handler();
    protected static boolean showWeather = false;
    public static SharedPreferences preferences;
    protected static long timestamp;
    public GestureDetector gestureDetector;
    protected Paint paint;
    protected int weekStart;
    public boolean widgetMode;
    public boolean needsRedraw = true;
    public boolean automaticTextContrast;
    public boolean automaticTextBlack = true;
    public boolean allTextBlack;
    /** widget setting "lightenTextColor": dimmed widget text is drawn lighter */
    public boolean lightenWidgetText = true;
    protected CalendarStore eventSource;
    protected Context context;
    protected WeatherForecast forecast;
    /**
     * Maps rectangles on screen to the CalendarEvent drawn inside them. getEventAt uses it for hit
     * testing, and the constructor creates it empty.
     */
    protected HashMap eventRects;
    /**
     * 0 draws normal colours. Values above 0 make drawMonthGrid fade the cell backgrounds; 1, 2
     * and 3 also select grey date text.
     */
    public int dimMode;
    /**
     * Midnight of the current local day, rebuilt by updateToday. drawMonthGrid compares each cell
     * against it to mark today.
     */
    protected static Calendar todayCalendar;
    public boolean pendingUpdate;
    public int calendarMode;
    public boolean doubleTapPending;
    public int textColor = 0xff000000;
    public static int todayMarker = 0;
    /**
     * Two-letter week start code, "MO" or "SU", set together with weekStartDay.
     */
    public static String weekStartCode = "MO";
    public final static Typeface regularTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    public final static Typeface italicTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
    private static final String logTag = CalendarView.class.getSimpleName();
    /**
     * True between an ACTION_DOWN and the next ACTION_UP seen by onTouch.
     */
    boolean pressed;

    /**
     * All constructors delegate to the four-argument one, which does the real setup.
     */
    public CalendarView(Context context) {
        this(context, null, 0, false);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, false);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, false);
    }

    public CalendarView(Context context, boolean widget) {
        this(context, null, 0, widget);
    }

    /**
     * Setup runs in this order. It reads display metrics and text size, prepares the widget day,
     * then on a first or widget construction reads the shared settings and decodes the icons. It
     * then reads the per-instance contrast flags, creates the paint and hit map, and for a full
     * view attaches the event store and possibly loads events. It builds the formatters last.
     * Failures reading metrics or resources leave the previous static values in place.
     */
    public CalendarView(Context context, AttributeSet attrs,
        int defStyle, boolean widget)  {
      super(context, attrs, defStyle);
      new SimpleDateFormat("dd.MM.yy");
      this.widgetMode = widget;
      // getCalendarMode returns this value only in widget mode. Full views ask the activity
      // instead.
      calendarMode = 1;

      this.context = context;
      try{
          density = context.getResources().getDisplayMetrics().density;
      }catch(Exception e){
      }

      try{
          baseTextSize = context.getResources().getDimension(ResourceIds.calendarTextSize);
      }catch(Resources.NotFoundException e){
      }

      // In widget mode the view keeps its own midnight day in dayCalendar, which
      // getCurrentCalendar returns instead of the activity's current date.
      if(widgetMode){
          resetDayCalendar();
      }

      // the shared settings are read only once, widgets read them every time
      if(!initialized){
          try{
              // If this throws, preferences stays null and the whole settings block below is
              // skipped, so the static defaults stay in force.
              preferences = PreferenceManager.getDefaultSharedPreferences(context);
          }catch(Exception e){
          }

          if (preferences != null){
              // Set when any guarded read throws, for example ClassCastException when a key is
              // stored with a different type. Defaults are then written back below.
              boolean resetFlag = false;

              try{
                  weekBeginning = preferences.getString("weekBeginning", "default");
              }catch(Exception e){
                  weekBeginning = "default";
                  resetFlag = true;
              }

              // "default" takes the locale's first weekday. getFirstDayOfWeek returns 1 for Sunday
              // or 2 for Monday, so subtracting 1 gives 0 or 1. Any other first day, such as
              // Saturday (7), leaves weekStartDay at 6 and falls into the Monday label and code.
              if (weekBeginning.equals("default")){
                  if(selectedCalendar == null){
                      selectedCalendar = Calendar.getInstance();
                  }

                  weekStartDay = selectedCalendar.getFirstDayOfWeek() - 1;

                  if(weekStartDay == 0){
                      weekBeginning = "sunday";
                      weekStartCode = "SU";
                  }else{
                      weekBeginning = "monday";
                      weekStartCode = "MO";
                  }
              }else{
                  // A stored value other than "default", "monday" or "sunday" leaves weekStartDay
                  // and weekStartCode unchanged.
                  if (weekBeginning.equals("monday")){
                      weekStartDay = 1;
                      weekStartCode = "MO";
                  }else if (weekBeginning.equals("sunday")){
                      weekStartDay = 0;
                      weekStartCode = "SU";
                  }
              }

              try{
                  String preferredViewString = preferences.getString("weekView_preferredView", "cells");
                  if(preferredViewString.equals("columns")){
                      preferredViewMode = 4;
                  }else{
                      preferredViewMode = 5;
                  }
              }catch(Exception e){
                  preferredViewMode = 5;
                  resetFlag = true;
              }

              try{
                  flingDirection = preferences.getString("default_flingDirection", "horizontal");
              }catch(Exception e){
                  flingDirection = "horizontal";
                  resetFlag = true;
              }

              try{
                  hideWeekend = preferences.getBoolean("weekView_hideWeekend", true);
              }catch(Exception e){
                  hideWeekend = true;
                  resetFlag = true;
              }

              try{
                  showMoonPhase = preferences.getBoolean("default_showMoonPhase", false);
              }catch(Exception e){
                  showMoonPhase = false;
                  resetFlag = true;
              }

              try{
                  showContactPhoto = preferences.getBoolean("default_showContactPhoto", false);
              }catch(Exception e){
                  showContactPhoto = false;
                  resetFlag = true;
              }

              try{
                  showCancelledEvents = preferences.getBoolean("showCancelledEvents", false);
              }catch(Exception e){
                  showCancelledEvents = false;
                  resetFlag = true;
              }

              try{
                  hideFreeEvents = preferences.getBoolean("hideFreeEvents", false);
              }catch(Exception e){
                  hideFreeEvents = false;
                  resetFlag = true;
              }

              try{
                  markSelectedDay = preferences.getBoolean("markSelectedDay", true);
              }catch(Exception e){
                  markSelectedDay = true;
                  resetFlag = true;
              }

              try{
                  drawEventTransparent = preferences.getBoolean("pref_drawEventTransparent", false);
              }catch(Exception e){
                  drawEventTransparent = false;
                  resetFlag = true;
              }

              try{
                  markPassedEvents = preferences.getBoolean("pref_markPassedEvents", false);
              }catch(Exception e){
                  markPassedEvents = false;
                  resetFlag = true;
              }

              try{
                  ignoreImportedContacts = preferences.getBoolean("pref_ignoreImportedContacts", false);
              }catch(Exception e){
                  ignoreImportedContacts = false;
                  resetFlag = true;
              }

              try{
                  showOpenTasksOnly = preferences.getBoolean("taskView_showOpenTasksOnlyInTasksView", true);
              }catch(Exception e){
                  showOpenTasksOnly = true;
                  resetFlag = true;
              }

              try{
                  showGoogleTasksOnly = preferences.getBoolean("taskView_showGoogleTasksOnlyInTasksView", true);
              }catch(Exception e){
                  showGoogleTasksOnly = true;
                  resetFlag = true;
              }

              try{
                  // The time format is stored as a string. A non-numeric value raises
                  // NumberFormatException, which falls back to 0, the system setting.
                  timeFormat = Integer.valueOf(preferences.getString("default_timeFormat", "0"));
              }catch(Exception e){
                  timeFormat = 0;
                  resetFlag = true;
              }

              try{
                  // Parsed the same way as the time format. A bad value becomes 0 and triggers the
                  // rewrite below.
                  todayMarker = Integer.valueOf(preferences.getString("todayMarker", "0"));
              }catch(Exception e){
                  todayMarker = 0;
                  resetFlag = true;
              }

              useSingleTap = preferences.getBoolean("useSingleTap", true);
              preSelectDay = preferences.getBoolean("preSelectDay", false);

              showWeather = preferences.getBoolean("default_showWeather", false);

              // unreadable settings are written back with their defaults
              if(resetFlag == true){
                  // Every listed key is rewritten, not only the one that failed. commit writes
                  // synchronously before the constructor continues.
                  try{
                      SharedPreferences.Editor editor = preferences.edit();

                      editor.putString("weekBeginning", "default");
                      editor.putString("weekView_preferredView", "cells");
                      editor.putString("default_flingDirection", "horizontal");
                      editor.putBoolean("weekView_hideWeekend", true);
                      editor.putBoolean("default_showMoonPhase", false);
                      editor.putBoolean("default_showContactPhoto", false);
                      editor.putBoolean("showCancelledEvents", false);
                      editor.putBoolean("markSelectedDay", true);
                      editor.putBoolean("pref_drawEventTransparent", false);
                      editor.putBoolean("pref_useContactsEventColor", false);
                      editor.putInt("pref_contactsEventColor", 0xff888888);
                      editor.putBoolean("pref_markPassedEvents", false);
                      editor.putBoolean("pref_ignoreImportedContacts", false);
                      editor.putString("default_timeFormat", "24");
                      editor.putString("todayMarker", "0");
                      editor.commit();
                  }catch(Exception e){
                  }
              }
          }

          // todayCalendar must exist before any drawing, because drawMonthGrid compares cells
          // against it.
          updateToday();

          // The icons are static and null-checked, so they are decoded once per process even
          // though this block can run again for widgets.
          if(eventIcon == null){
              eventIcon = BitmapFactory.decodeResource(getResources(), ResourceIds.eventIcon);
          }
          if(taskIcon == null){
              taskIcon = BitmapFactory.decodeResource(getResources(), ResourceIds.taskIcon);
          }
          // icons keyed by weather condition code
          if(weatherIcons == null){
              // 24 dp converted to pixels. At density 2.0, for example, 24 × 2.0 gives 48 px
              // square icons.
              iconSize = (int)(24 * density);
              weatherIcons = new HashMap<Integer, Bitmap>();
              weatherIcons.put(800, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon800), iconSize, iconSize, false));
              weatherIcons.put(8000, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon8000), iconSize, iconSize, false));
              weatherIcons.put(801, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon801), iconSize, iconSize, false));
              weatherIcons.put(8010, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon8010), iconSize, iconSize, false));
              weatherIcons.put(802, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon802), iconSize, iconSize, false));
              // Codes without their own bitmap reuse another code's Bitmap object rather than a
              // copy.
              weatherIcons.put(803, weatherIcons.get(802));
              weatherIcons.put(804, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon804), iconSize, iconSize, false));

              weatherIcons.put(300, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon300), iconSize, iconSize, false));
              weatherIcons.put(301, weatherIcons.get(300));
              weatherIcons.put(302, weatherIcons.get(300));
              weatherIcons.put(310, weatherIcons.get(300));
              weatherIcons.put(311, weatherIcons.get(300));
              weatherIcons.put(312, weatherIcons.get(300));
              weatherIcons.put(313, weatherIcons.get(300));
              weatherIcons.put(314, weatherIcons.get(300));
              weatherIcons.put(321, weatherIcons.get(300));

              weatherIcons.put(500, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon500), iconSize, iconSize, false));
              weatherIcons.put(5000, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon5000), iconSize, iconSize, false));
              weatherIcons.put(5002, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon5002), iconSize, iconSize, false));
              weatherIcons.put(501, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon501), iconSize, iconSize, false));
              weatherIcons.put(502, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon502), iconSize, iconSize, false));
              weatherIcons.put(503, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon503), iconSize, iconSize, false));
              weatherIcons.put(504, weatherIcons.get(503));
              weatherIcons.put(511, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon511), iconSize, iconSize, false));
              // Codes 520 to 531 reuse the bitmap stored under 300, not one from the 500 series.
              weatherIcons.put(520, weatherIcons.get(300));
              weatherIcons.put(521, weatherIcons.get(300));
              weatherIcons.put(522, weatherIcons.get(300));
              weatherIcons.put(531, weatherIcons.get(300));

              weatherIcons.put(600, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon600), iconSize, iconSize, false));
              weatherIcons.put(601, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon601), iconSize, iconSize, false));
              weatherIcons.put(602, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon602), iconSize, iconSize, false));
              weatherIcons.put(611, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon611), iconSize, iconSize, false));
              weatherIcons.put(612, weatherIcons.get(611));
              weatherIcons.put(615, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon615), iconSize, iconSize, false));
              weatherIcons.put(616, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon616), iconSize, iconSize, false));
              // Codes 620 to 622 reuse the bitmap stored under 600.
              weatherIcons.put(620, weatherIcons.get(600));
              weatherIcons.put(621, weatherIcons.get(600));
              weatherIcons.put(622, weatherIcons.get(600));

              weatherIcons.put(200, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon200), iconSize, iconSize, false));
              weatherIcons.put(201, weatherIcons.get(200));
              weatherIcons.put(202, weatherIcons.get(200));
              weatherIcons.put(210, weatherIcons.get(200));
              weatherIcons.put(211, weatherIcons.get(200));
              weatherIcons.put(212, weatherIcons.get(200));
              weatherIcons.put(221, weatherIcons.get(200));
              weatherIcons.put(230, weatherIcons.get(200));
              weatherIcons.put(231, weatherIcons.get(200));
              weatherIcons.put(232, weatherIcons.get(200));

              weatherIcons.put(701, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), ResourceIds.weatherIcon701), iconSize, iconSize, false));
              weatherIcons.put(711, weatherIcons.get(701));
              weatherIcons.put(721, weatherIcons.get(701));
              weatherIcons.put(731, weatherIcons.get(701));
              weatherIcons.put(741, weatherIcons.get(701));
              weatherIcons.put(751, weatherIcons.get(701));
              weatherIcons.put(761, weatherIcons.get(701));
              weatherIcons.put(762, weatherIcons.get(701));
              weatherIcons.put(771, weatherIcons.get(701));
              weatherIcons.put(781, weatherIcons.get(701));
          }

          // A widget built first does not mark initialization done, so a later full view still
          // reads the settings and icons itself.
          if(!widgetMode){
              initialized = true;
          }
      }

      if (preferences != null){
          // Every instance registers itself, so each live view receives change callbacks and
          // rereads the shared statics. The three contrast flags are per instance and are read on
          // every construction.
          preferences.registerOnSharedPreferenceChangeListener(this);
          automaticTextContrast = preferences.getBoolean("pref_automaticTextContrast", false);
          automaticTextBlack = preferences.getBoolean("pref_automaticTextBlack", false);
          allTextBlack = preferences.getBoolean("pref_allTextBlack", false);
      }

      paint = new Paint();
      this.weekStart = weekStartDay;
      eventRects = new HashMap();

      // isInEditMode is true inside the layout editor, where no event store is touched.
      if(!widget && !this.isInEditMode()){
        // the first full calendar view loads the events of three months around today
        if (!eventsLoaded && !(this instanceof WeekCaptionView) && !(this instanceof DateView) && !(this instanceof DayView)){
            setCalendarService(PersonalCalendarMain.eventStore);

            // The range runs from the 15th of the previous month to the 15th of the month two
            // ahead, both at local midnight. For a day in month M, that is from the 15th of M−1 to
            // the 15th of M+2. Fixing the day at 15 before adding months avoids clamping that a
            // 31st would suffer in shorter months.
            Calendar startCalendar = Calendar.getInstance(Locale.getDefault());
            startCalendar.set(Calendar.DAY_OF_MONTH, 15);
            startCalendar.add(Calendar.MONTH, -1);
            startCalendar.set(Calendar.AM_PM, 0);
            startCalendar.set(Calendar.HOUR, 0);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);

            long startTime = startCalendar.getTimeInMillis();
            startCalendar.add(Calendar.MONTH, 3);
            long endTime = startCalendar.getTimeInMillis();

            // A failed load is swallowed, and eventsLoaded is still set below, so later views do
            // not attempt the initial load again.
            try{
                loadEvents(startTime, endTime);
            }catch(Exception e){
                new StringBuilder("constructor: error reading events ").append(e.getStackTrace().toString());
            }

            eventsLoaded = true;
        }else{
            eventSource = PersonalCalendarMain.eventStore;
        }
      }

      // Builds this instance's formatters from the static timeFormat. Field initialisers run
      // before this constructor body, so this overwrites their defaults.
      setTimeFormat(context, timeFormat);
    }

    public void setWidgetMode(boolean widget){
        this.widgetMode = widget;
    }

    /**
     * Sets dayCalendar to today's local midnight. HOUR, HOUR_OF_DAY and AM_PM are all cleared, so
     * whichever field Calendar resolves last gives hour 0.
     */
    public final void resetDayCalendar(){
        dayCalendar = Calendar.getInstance();

        dayCalendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        dayCalendar.set(Calendar.AM_PM, 0);
        dayCalendar.set(Calendar.HOUR, 0);
        dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dayCalendar.set(Calendar.MINUTE, 0);
        dayCalendar.set(Calendar.SECOND, 0);
        dayCalendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Builds a new midnight Calendar for today and stores it. It must be called again after the
     * date changes, otherwise today stays on the old day. The returned object is the shared field
     * itself, so changing it changes todayCalendar.
     */
    public static Calendar updateToday(){
        todayCalendar = Calendar.getInstance(Locale.getDefault());
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        todayCalendar.set(Calendar.HOUR, 0);
        todayCalendar.set(Calendar.AM_PM, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MILLISECOND, 0);

        return todayCalendar;
    }

    /**
     * Creates todayCalendar lazily when no constructor or updateToday call has done so yet.
     */
    public static Calendar getTodayCalendar(){
        if(todayCalendar == null){
            updateToday();
        }

        return todayCalendar;
    }

    /**
     * Full views take the mode from the hosting activity, so their context must be
     * PersonalCalendarMain or the cast throws ClassCastException. Widgets return their own
     * calendarMode.
     */
    public final int getCalendarMode(){
        if(!widgetMode){
            return ((PersonalCalendarMain)context).currentView;
        }
        return calendarMode;
    }

    /**
     * Only attaches the store. Loading is done separately by loadEvents or ensureEventRange.
     */
    public void setCalendarService(CalendarStore calendarStore)
    {
      this.eventSource = calendarStore;
      new StringBuilder("setCalendarService  widgetMode=").append(widgetMode);
    }

    protected void clearState(){
    }

    /**
     * Loads through this view's eventSource. Nothing happens when the store is null.
     */
    public final void loadEvents(long startTime, long endTime)
    {
      new StringBuilder("read calendar events").append(getClass().getSimpleName());
      ensureEventRange(startTime, endTime, eventSource);
    }

    // queries only the parts of the range that are not loaded yet
    public static void ensureEventRange(long startTime, long endTime, CalendarStore calendarStore)
    {
      // A null store is ignored, so views without a store can call this freely.
      if (calendarStore == null){
          return;
      }

      // Either bound at 0 means nothing is loaded yet. In that case the requested range is queried
      // in full and becomes the loaded window.
      if(calendarStore.lastLoadTime == 0 || calendarStore.lastUpdateTime == 0){
        calendarStore.queryEvents(startTime, endTime);
        calendarStore.lastLoadTime = startTime;
        calendarStore.lastUpdateTime = endTime;
      }else if (startTime < calendarStore.lastLoadTime || endTime > calendarStore.lastUpdateTime){
          if (startTime < calendarStore.lastLoadTime){
              calendarStore.queryEvents(startTime, calendarStore.lastLoadTime - 1L);
              calendarStore.lastLoadTime = startTime;
          }
          if (endTime > calendarStore.lastUpdateTime){
              calendarStore.queryEvents(calendarStore.lastUpdateTime + 1L, endTime);
              calendarStore.lastUpdateTime = endTime;
          }
      }
    }

    /**
     * Restores the selected date and the store's loaded window from the Bundle built by
     * onSaveInstanceState. The keys must match there, and eventSource must be non-null or the
     * writes throw.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state){
      // Any state that is not a Bundle is passed to View unchanged, and nothing of this class is
      // restored.
      if (!(state instanceof Bundle)){
        System.err.println("CalendarView: onRestoreInstanceState Error!");
        super.onRestoreInstanceState(state);
        return;
      }

      Bundle bundle = (Bundle)state;
      Parcelable superState = bundle.getParcelable("super_state");
      selectedCalendar.setTimeInMillis(bundle.getLong("cv_date_selected"));
      eventSource.lastLoadTime = bundle.getLong("cv_calServiceStartDate");
      eventSource.lastUpdateTime = bundle.getLong("cv_calServiceEndDate");

      // View receives its own nested state back, unwrapped from the Bundle.
      super.onRestoreInstanceState(superState);
    }

    /**
     * Wraps View's state under "super_state" together with the selected date and the store's
     * loaded window. Restoring the window means the next ensureEventRange call does not reload
     * what it covers. eventSource must be non-null here.
     */
    @Override
    protected Parcelable onSaveInstanceState(){
      Bundle bundle = new Bundle();

      bundle.putParcelable("super_state", super.onSaveInstanceState());
      bundle.putLong("cv_date_selected", selectedCalendar.getTimeInMillis());
      bundle.putLong("cv_calServiceStartDate", eventSource.lastLoadTime);
      bundle.putLong("cv_calServiceEndDate", eventSource.lastUpdateTime);

      return bundle;
    }

    public static Calendar getSelectedCalendar(){
      return selectedCalendar;
    }

    // extends the recurrence rules when the date comes within 90 days of their range
    public static void setSelectedDate(long millis){
      // The selected date is set directly. Only the recurrence rules are widened below; no events
      // are loaded here.
      selectedCalendar.setTimeInMillis(millis);
      // a widget drawn while the main has not run: there is no main store whose rules to widen
      if (PersonalCalendarMain.eventStore == null){
        return;
      }

      // The comparison is in whole seconds: 7776000 = 90 × 86400. A date past endCalendar gives a
      // negative difference and also extends. Both checks can fire for the same date when the rule
      // range is shorter than 180 days.
      if (PersonalCalendarMain.eventStore.endCalendar.getTimeInMillis() / 1000L - millis / 1000L < 7776000L){
        PersonalCalendarMain.eventStore.extendRulesDefault(false);
      }

      if (millis / 1000L - PersonalCalendarMain.eventStore.startCalendar.getTimeInMillis() / 1000L < 7776000L){
        PersonalCalendarMain.eventStore.extendRulesDefault(true);
      }
    }

    /**
     * Moves the selected date to calendar and widens the loaded window when the date lies outside
     * it. A date before the window steps one month back, extends the rules to there, and loads
     * from there to the window end. A date after the window does the same one month forward.
     * Unlike setSelectedDate, this skips the 90-day check. The calendar argument is returned to
     * its original millis before the method ends.
     */
    public static void scrollToDate(Calendar calendar){
      Context appContext;
      long millis = calendar.getTimeInMillis();
      // For example, with the window ending at E and a target date D after E, the rules are
      // extended to D plus one month and events are loaded from the window start up to D plus one
      // month.
      if (millis < PersonalCalendarMain.eventStore.lastLoadTime){
        calendar.add(Calendar.MONTH, -1);
        PersonalCalendarMain.eventStore.extendRules(true, calendar);
        long rangeStart = calendar.getTimeInMillis();
        long rangeEnd = PersonalCalendarMain.eventStore.lastUpdateTime;

        CalendarStore store = PersonalCalendarMain.eventStore;
        appContext = PersonalCalendarMain.appContext;
        ensureEventRange(rangeStart, rangeEnd, store);
      }else if (millis > PersonalCalendarMain.eventStore.lastUpdateTime){
        calendar.add(Calendar.MONTH, 1);
        PersonalCalendarMain.eventStore.extendRules(false, calendar);

        long rangeStart = PersonalCalendarMain.eventStore.lastLoadTime;
        long rangeEnd = calendar.getTimeInMillis();

        CalendarStore store = PersonalCalendarMain.eventStore;

        appContext = PersonalCalendarMain.appContext;

        ensureEventRange(rangeStart, rangeEnd, store);
      }

      calendar.setTimeInMillis(millis);
      selectedCalendar.setTimeInMillis(millis);
    }

    /**
     * Month names come from the default locale. With months of 1 or less the result is "Mar Y".
     * With 2 or more only the following month is added: "Mar/Apr Y" within one year, or "Dec Y /
     * Jan Y+1" across a year end, where Y is the year.
     */
    public String formatMonthTitle(Calendar calendar, int months) {
      SimpleDateFormat monthFormatter = new SimpleDateFormat("MMM");
      String title = monthFormatter.format(calendar.getTime());

      int year = calendar.get(Calendar.YEAR);

      Calendar nextMonth;
      String suffix = "";

      if (months > 1) {
        nextMonth = (Calendar)calendar.clone();
        nextMonth.add(Calendar.MONTH, 1);
        int nextYear = nextMonth.get(Calendar.YEAR);
        if (nextYear == year){
          suffix = "/" + monthFormatter.format(nextMonth.getTime());
          title = title + suffix + " " + String.valueOf(year);
        }else{
          suffix = " " + String.valueOf(year) + " / " + monthFormatter.format(nextMonth.getTime()) + " " + String.valueOf(nextYear);
          title = title + suffix;
        }
      }else{
          suffix = " " + String.valueOf(year);
          title = title + suffix;
      }

      return title;
    }

    public long measureEventTime(Calendar calendar){
        return 0;
    }

    public long getTimeForRow(long row){
        return 0;
    }

    /**
     * Full views share the activity's current date. Widgets return dayCalendar, which is null
     * until resetDayCalendar has run, for instance after setWidgetMode(true) on a view built
     * without widget mode.
     */
    public Calendar getCurrentCalendar(){
      if(!widgetMode){
          return PersonalCalendarMain.currentDate;
      }
      return dayCalendar;
    }

    public void onCalendarStep(int step){
    }

    public void onScrollChanged(int offset){
    }

    public static CalendarEvent getSelectedEvent(){
        return selectedEvent;
    }

    public static void clearSelectedEvent(){
        selectedEvent = null;
    }

    public void onSelectionChanged(boolean selected){
    }

    public void onFilterChanged(boolean changed){
    }

    public boolean onSwipe(float distance){
        return false;
    }

    /**
     * Dispatches on the changed key and updates the matching static setting. Settings that affect
     * drawing also set needsRedraw and invalidate this view. Every live instance is registered, so
     * each one rereads the same value and redraws itself. Keys not listed are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        if(key.compareTo("weekBeginning") == 0){
            // A missing key counts as "monday" here, whereas the constructor uses "default".
            weekBeginning = sharedPreferences.getString("weekBeginning", "monday");

            if (weekBeginning.equals("default")){
                if (selectedCalendar == null){
                    selectedCalendar = Calendar.getInstance();
                }

                // The locale's first weekday maps to 0 for Sunday or 1 for Monday. Any other day
                // gives 6 with the Monday label.
                weekStartDay = selectedCalendar.getFirstDayOfWeek() - 1;

                if(weekStartDay == 0){
                    weekBeginning = "sunday";
                    weekStartCode = "SU";
                }else{
                    weekBeginning = "monday";
                    weekStartCode = "MO";
                }
            }else{
                // Here every value other than "monday", including unknown ones, selects Sunday.
                if (weekBeginning.equals("monday")){
                    weekStartDay = 1;
                    weekStartCode = "MO";
                }else{
                    weekStartDay = 0;
                    weekStartCode = "SU";
                }
            }

            // Only the static weekStartDay changes. The per-instance weekStart copied in the
            // constructor keeps its old value.
            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("weekView_preferredView") == 0){
            String preferredViewString = preferences.getString("weekView_preferredView", "cells");
            if(preferredViewString.equals("columns")){
                preferredViewMode = 4;
            }else{
                preferredViewMode = 5;
            }
        }else if(key.compareTo("weekView_hideWeekend") == 0){
            hideWeekend = preferences.getBoolean("weekView_hideWeekend", true);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("default_showMoonPhase") == 0){
            showMoonPhase = preferences.getBoolean("default_showMoonPhase", false);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("default_showContactPhoto") == 0){
            showContactPhoto = preferences.getBoolean("default_showContactPhoto", false);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("widget_startBehaviour") == 0){
            // Two activity settings are mirrored here as well, so they track changes only while
            // some view is registered.
            PersonalCalendarMain.widgetStartBehaviour = preferences.getBoolean("widget_startBehaviour", true);
        }else if(key.compareTo("default_backMode") == 0){
            PersonalCalendarMain.backMode = preferences.getString("default_backMode", "last");
        }else if(key.compareTo("default_flingDirection") == 0){
            flingDirection = preferences.getString("default_flingDirection", "horizontal");
        }else if(key.compareTo("showCancelledEvents") == 0){
            showCancelledEvents = preferences.getBoolean("showCancelledEvents", false);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("hideFreeEvents") == 0){
            hideFreeEvents = preferences.getBoolean("hideFreeEvents", false);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("markSelectedDay") == 0){
            // markDirty does the same as setting needsRedraw and invalidating.
            markSelectedDay = preferences.getBoolean("markSelectedDay", true);

            markDirty();
        }else if(key.compareTo("pref_drawEventTransparent") == 0){
            drawEventTransparent = preferences.getBoolean("pref_drawEventTransparent", false);

            needsRedraw = true;
            invalidate();

            // Transparency also marks the attached store as changed, and does so only when a store
            // is attached.
            if(eventSource != null){
                eventSource.markChanged();
            }
        }else if(key.compareTo("pref_markPassedEvents") == 0){
            markPassedEvents = preferences.getBoolean("pref_markPassedEvents", false);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("pref_ignoreImportedContacts") == 0){
            ignoreImportedContacts = preferences.getBoolean("pref_ignoreImportedContacts", false);

            needsRedraw = true;
            // Ignoring imported contacts changes which events pass isShownIn, so the activity's
            // filterChanged flag is raised as well as the redraw.
            PersonalCalendarMain.filterChanged = true;
            invalidate();
        }else if(key.compareTo("pref_automaticTextContrast") == 0){
            automaticTextContrast = preferences.getBoolean("pref_automaticTextContrast", false);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("pref_automaticTextBlack") == 0){
            automaticTextBlack = preferences.getBoolean("pref_automaticTextBlack", false);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("pref_allTextBlack") == 0){
            allTextBlack = preferences.getBoolean("pref_allTextBlack", false);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("useSingleTap") == 0){
            useSingleTap = preferences.getBoolean("useSingleTap", true);
        }else if(key.compareTo("preSelectDay") == 0){
            preSelectDay = preferences.getBoolean("preSelectDay", false);
        }else if(key.compareTo("default_showWeather") == 0){
            showWeather = preferences.getBoolean("default_showWeather", false);

            // Turning weather on or off broadcasts the WEATHER_UPDATED action so that receivers
            // registered for it can refresh. This view itself does not invalidate.
            Intent weatherUpdatedIntent = new Intent("de.meldaza.personalcalendar.WEATHER_UPDATED");
            context.sendBroadcast(weatherUpdatedIntent);
        }else if(key.compareTo("taskView_showOpenTasksOnlyInTasksView") == 0){
            showOpenTasksOnly = preferences.getBoolean("taskView_showOpenTasksOnlyInTasksView", true);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("taskView_showGoogleTasksOnlyInTasksView") == 0){
            showGoogleTasksOnly = preferences.getBoolean("taskView_showGoogleTasksOnlyInTasksView", true);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("default_timeFormat") == 0){
            // A non-numeric value falls back to 0, the system setting. The formatters are then
            // rebuilt only for the instance receiving this call.
            try{
                timeFormat = Integer.valueOf(preferences.getString("default_timeFormat", "0"));
            }catch(NumberFormatException e){
                timeFormat = 0;
            }

            setTimeFormat(context, timeFormat);

            needsRedraw = true;
            invalidate();
        }else if(key.compareTo("todayMarker") == 0){
            try{
                todayMarker = Integer.valueOf(preferences.getString("todayMarker", "0"));
            }catch(NumberFormatException e){
                todayMarker = 0;
            }
        }
    }

    /**
     * Marks this view for a full redraw and schedules onDraw through invalidate.
     */
    protected void markDirty(){
        needsRedraw = true;
        invalidate();
    }

    // -1 and -2 start the week one or two days before today
    public void setWeekstart(int start){
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. So -1 gives today's weekday as 0
        // to 6, and -2 gives the day before it, with negative results wrapped by adding 7. For
        // example, on a Sunday -2 gives 1 − 2 = -1, which wraps to 6. Other values are stored as
        // given, without a range check.
        switch (start){
        case -1:
            weekStart = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
            break;

        case -2:
            weekStart = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2);
            break;

        default:
            weekStart = start;
            break;
        }

        if (weekStart < 0){
            weekStart = (7 + weekStart);
        }
    }

    /**
     * The orientation value is not used. The view is only flagged for a full redraw, without
     * invalidate.
     */
    public void setOrientation(int orientation){
        this.needsRedraw = true;
    }

    /**
     * Posted by onTouch 360 ms after the first press of a sequence. It holds this view.
     */
    private Runnable tapResetTask = new CalendarViewClickRunnable(this);

    /**
     * Closes the fast view on every touch event. tapCount is static and shared, and only the first
     * press of a sequence posts tapResetTask. So two presses within 360 ms leave tapCount at 2
     * with a single pending post. tapCount returns to 0 only through resetTapCount.
     */
    public void onTouch(MotionEvent event){
        PersonalCalendarMain.closeFastView();

        switch (event.getAction()){
        case MotionEvent.ACTION_DOWN:
            this.pressed = true;

            tapCount += 1;
            if(tapCount == 1){
                handler.postDelayed(tapResetTask, 360);
            }

            break;

        case MotionEvent.ACTION_UP:
            this.pressed = false;
            break;
        }
    }

    /**
     * Shared by all instances, so presses on different views add to the same count.
     */
    public static int tapCount = 0;

    public void resetTapCount() {
        tapCount = 0;
    }

    public void onCalendarHidden(){
    }

    /**
     * Prevents a second day dialog while one is open. The branch with no events clears it again
     * straight away, because no dialog is shown there.
     */
    boolean dialogShowing = false;

    /**
     * Lists the selected day's events in a dialog, with item clicks, an event picker, a new-event
     * button and, while PersonalCalendarMain.copiedEvent is set, a paste button. When no event
     * passes the filters, it opens the editor for a new event on that day instead. The same
     * TreeMap supplies both the adapter's event list and its row data, so both follow the same
     * start order. The context must be PersonalCalendarMain.
     */
    public void showEventsDialog(){
        if(dialogShowing){
            return;
        }

        dialogShowing = true;

        // All events are included, all-day or not and local-only or not, as long as isShownIn
        // accepts them.
        TreeMap eventSet = getEventsForDay2(context, selectedCalendar, eventSource, false, false);
        if (eventSet.size() > 0){
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ResourceIds.dayEventsDialogLayout);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, d. MMMM");
            ((TextView)dialog.findViewById(ViewIds.dayEventsTitle)).setText(simpleDateFormat.format(selectedCalendar.getTime()));

            // eventsList is null here, so only the row maps are built. The adapter takes the
            // events from eventSet.values(), in the same key order.
            ArrayList thisEventsList = CalendarView.buildEventListData(context, eventSet, selectedCalendar, eventSource, false, null);
            EventListAdapter2 adapter = new EventListAdapter2((PersonalCalendarMain)context,
                    eventSource, new ArrayList(eventSet.values()), thisEventsList,
                    true, ResourceIds.dayEventsItemLayout);
            ListView eventsView = (ListView)dialog.findViewById(ViewIds.dayEventsList);
            eventsView.setAdapter(adapter);
            eventsView.setOnItemClickListener(new CalendarViewEventItemClickListener(this, eventSet, dialog));
            adapter.setEventPicker(new CalendarViewEventPicker(this, dialog));

            ((Button)dialog.findViewById(ViewIds.newEventButton)).setOnClickListener(new
                    CalendarViewNewEventClickListener(this, dialog));

            Button shareButton = (Button)dialog.findViewById(ViewIds.pasteEventButton);
            if (PersonalCalendarMain.copiedEvent != null){
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(new CalendarViewShareClickListener(this, dialog));
            }else{
                shareButton.setVisibility(View.GONE);
            }

            dialog.setOnDismissListener(new CalendarViewDismissListener(this));

            dialog.show();
        }else{
            dialogShowing = false;

            // AM with HOUR 12 resolves to 0 × 12 + 12 = 12:00, so the new event starts at noon on
            // the selected day. Minutes and seconds are left unchanged.
            selectedCalendar.set(Calendar.AM_PM, 0);
            selectedCalendar.set(Calendar.HOUR, 12);
            ((PersonalCalendarMain)context).openEventEditor(null, selectedCalendar, -1);
        }
    }

    // keys are start times plus a running counter, so events with equal start stay apart
    public static TreeMap getEventsForDay2(Context context, Calendar calendar,
            CalendarStore eventStore, boolean fullDayEventsOnly, boolean excludeLocalEvents){
        // The counter is added to the start in milliseconds. If events A and B both start at t, A
        // gets key t and B gets t+1, so neither overwrites the other in the TreeMap. One counter
        // spans all three passes below.
        int secondsToAdd = 0;
        new StringBuilder("getEventsForDay(): date=").append(calendar.getTimeInMillis());
        TreeMap eventSet = new TreeMap();
        // There are three passes: events stored for the day, recurring occurrences on the day, and
        // events that end on the day. Each pass applies the same local-only, isShownIn and all-day
        // filters.
        Collection eventsOnDay = eventStore.getEventsOnDay(calendar);
        try{
            Iterator iterator = eventsOnDay.iterator();
            while (iterator.hasNext()){
                ArrayList arrayList = (ArrayList)iterator.next();
                Iterator iterator2 = arrayList.iterator();
                while (iterator2.hasNext()){
                    CalendarEvent calendarEvent = (CalendarEvent)iterator2.next();
                    new StringBuilder("getEventsForDay(): processing ").append(calendarEvent.toString());
                    // Local-only events are dropped only when excludeLocalEvents is set.
                    // fullDayEventsOnly keeps only allDay events.
                    if (calendarEvent.localOnly && excludeLocalEvents){
                        continue;
                    }
                    if (calendarEvent.isShownIn(context, ignoreImportedContacts, hideFreeEvents, showCancelledEvents, false, eventStore) &&
                            (calendarEvent.allDay || !fullDayEventsOnly)){
                        long startTime = calendarEvent.getStartMillis();

                        eventSet.put(startTime + secondsToAdd, calendarEvent);
                        secondsToAdd++;
                    }else{
                        new StringBuilder("getEventsForDay(): ").append(calendarEvent.toString()).append(" not added");
                    }
                }
            }
        }catch (ConcurrentModificationException e){
            System.err.println("Concurrent Modication in MonthView");
        }

        Collection recurringEventsOnDay = eventStore.getRecurringEventsOnDay(calendar);
        try{
            Iterator iterator2 = recurringEventsOnDay.iterator();
            while (iterator2.hasNext()){
                ArrayList arrayList = (ArrayList)iterator2.next();
                Iterator iterator3 = arrayList.iterator();
                while (iterator3.hasNext()){
                    CalendarEvent calendarEvent = (CalendarEvent)iterator3.next();

                    if ((calendarEvent.localOnly && excludeLocalEvents) ||
                            !calendarEvent.isShownIn(context, ignoreImportedContacts, hideFreeEvents, showCancelledEvents, false, eventStore) ||
                            (!calendarEvent.allDay && fullDayEventsOnly)){
                        continue;
                    }
                    long startTime = calendarEvent.getStartMillis();

                    eventSet.put(startTime + secondsToAdd, calendarEvent);
                    secondsToAdd++;
                }
            }
        }catch (ConcurrentModificationException e){
          System.err.println("Concurrent modication in MonthView");
        }

        Collection endEventsOnDay = eventStore.getEndEventsOnDay(calendar);
        try{
            Iterator iterator4 = endEventsOnDay.iterator();
            while (iterator4.hasNext()){
                ArrayList arrayList = (ArrayList)iterator4.next();
                Iterator iterator5 = arrayList.iterator();

                while (iterator5.hasNext()){
                    CalendarEvent calendarEvent = (CalendarEvent)iterator5.next();

                    // Adding the zone offset at the end instant turns UTC millis into local wall
                    // time. 86400000 is one day in ms, so the remainder is the local time of day
                    // of the end. For example, in UTC+1 an end at 23:00 UTC is 00:00 local, the
                    // remainder is 0, and the event is skipped because it ends exactly at
                    // midnight.
                    long offset = eventStore.getTimeZone().getOffset(calendarEvent.getEndMillis());

                    // events ending exactly at midnight are left out
                    if (((calendarEvent.getEndMillis() + offset) % 86400000L <= 0L) || ((calendarEvent.localOnly) && (excludeLocalEvents)) ||
                            (!calendarEvent.isShownIn(context, ignoreImportedContacts, hideFreeEvents, showCancelledEvents, false, eventStore)) ||
                            ((!calendarEvent.allDay) && (fullDayEventsOnly))){
                        continue;
                    }
                    long startTime = calendarEvent.getStartMillis();

                    eventSet.put(startTime + secondsToAdd, calendarEvent);
                    secondsToAdd++;
                }
            }
        }catch (ConcurrentModificationException e){
          System.err.println("Concurrent Modication in MonthView");
        }

        return eventSet;
    }

    /**
     * Collects every stored event for which matchesRepeatRule is false and whose start is before
     * date plus one day, so past events are included as well. Keys are start millis plus a counter
     * beginning at 100. The caller's Calendar is moved forward by one day.
     */
    public static TreeMap getUpcomingEvents(CalendarStore eventStore, Calendar date){
        TreeMap eventSet = new TreeMap();
        date.add(Calendar.DAY_OF_MONTH, 1);
        int secondsToAdd = 100;

        Iterator iterator = eventStore.eventsByKey.keySet().iterator();
        while (iterator.hasNext()){
            try{
                String key = (String)iterator.next();
                CalendarEvent currentEvent = (CalendarEvent)eventStore.eventsByKey.get(key);

                if (currentEvent == null || currentEvent.matchesRepeatRule() || !currentEvent.getStartCalendar().before(date)){
                    continue;
                }

                long startTime = currentEvent.getStartMillis();

                eventSet.put(startTime + secondsToAdd, currentEvent);
                secondsToAdd++;
            }catch(ConcurrentModificationException e){
                break;
            }
        }

      return eventSet;
    }

    /**
     * Turns each event of eventSet, in key order, into a map of strings for a list row. Every row
     * has "date", "title" and "color". When showDates is false, it also has "repeat",
     * "repeat_exclude", "reminder" and "guests" as "true" or "false". calendar is the day the list
     * belongs to. A non-null eventsList receives the events in the same order, so row i matches
     * event i.
     */
    public static ArrayList buildEventListData(Context context, TreeMap eventSet, Calendar calendar, CalendarStore eventStore,
            boolean showDates, ArrayList eventsList){
        ArrayList eventListData = new ArrayList();

        String itemDate;
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.");
        new SimpleDateFormat("HH:mm");

        SimpleDateFormat timeFormatter;

        // Rows follow the system 12/24-hour setting, not the timeFormat preference.
        if (!DateFormat.is24HourFormat(context)){
            timeFormatter = new SimpleDateFormat("h:mm a");
        }else{
            timeFormatter = new SimpleDateFormat("HH:mm");
        }

        Iterator i = eventSet.keySet().iterator();
        while (i.hasNext()){
            long key = (Long)i.next();
            CalendarEvent currentEvent = (CalendarEvent)eventSet.get(key);

            HashMap itemData = new HashMap();

            // All-day items show the task label when local-only. Otherwise they show either the
            // relative date or the all-day label.
            if (currentEvent.allDay){
                if (currentEvent.localOnly){
                    itemDate = context.getResources().getString(StringIds.taskLabel);
                }else{
                    if (showDates){
                        itemDate = formatEventDate(context, currentEvent, calendar, dayFormat);
                    }else{
                        itemDate = context.getResources().getString(StringIds.allDayLabel);
                    }
                }
            }else{
                // events spanning several days show 00:00 on the days they don't start or end
                if (currentEvent.getDays() > 1){
                    // get(6) is DAY_OF_YEAR and get(1) is YEAR, so this tests whether the event
                    // starts on the listed day. For an event with getDays above 1 that starts at
                    // 22:00, the start day shows "22:00 00:00", the end day shows "00:00" followed
                    // by the end time, and the days between show "00:00 00:00".
                    if ((currentEvent.getStartCalendar().get(6) == calendar.get(6)) && (currentEvent.getStartCalendar().get(1) == calendar.get(1))){
                        itemDate = timeFormatter.format(currentEvent.getStartCalendar().getTime()) + " 00:00";
                    }else{
                        if ((currentEvent.getEndCalendar().get(6) == calendar.get(6)) && (currentEvent.getEndCalendar().get(1) == calendar.get(1))){
                            itemDate = "00:00 " + timeFormatter.format(currentEvent.getEndCalendar().getTime());
                        }else{
                            itemDate = "00:00 00:00";
                        }
                    }
                }else{
                    itemDate = timeFormatter.format(currentEvent.getStartCalendar().getTime());
                    // A zero duration shows only the start, such as "09:30". Otherwise the row
                    // shows a range such as "09:30 - 10:15".
                    if (currentEvent.getDurationSeconds() > 0){
                        itemDate += " - " + timeFormatter.format(currentEvent.getEndCalendar().getTime());
                    }
                }
            }

            itemData.put("date", itemDate);

            String title;
            // An empty display title is replaced by the untitled label, so no row appears blank.
            if (currentEvent.getDisplayTitle().length() == 0){
                title = context.getString(StringIds.untitledLabel);
            }else{
                title = currentEvent.getDisplayTitle();
            }

            itemData.put("title", title);

            if (!showDates){
                String repeat;
                // The flags are stored as the strings "true" and "false" because every value in
                // the row map is a String.
                if (currentEvent.getSelected()){
                    repeat = "true";
                }else{
                    repeat = "false";
                }
                itemData.put("repeat", repeat);

                String repeatExclude;
                if (currentEvent.hasRawDates()){
                    repeatExclude = "true";
                }else{
                    repeatExclude = "false";
                }
                itemData.put("repeat_exclude", repeatExclude);

                String reminder;
                if (currentEvent.hasAlarmList()){
                    reminder = "true";
                }else{
                    reminder = "false";
                }
                itemData.put("reminder", reminder);

                String guests;
                if (CalendarStore.hasAttendees2(context, currentEvent)){
                    guests = "true";
                }else{
                    guests = "false";
                }

                itemData.put("guests", guests);
            }

            // The calendar colour is stored as a decimal string, which is negative for ARGB values
            // whose alpha exceeds 127.
            itemData.put("color", String.valueOf(currentEvent.calendar.getColor()));

            eventListData.add(itemData);

            if(eventsList != null){
                eventsList.add(currentEvent);
            }
        }

        return eventListData;
    }

    /**
     * Appends today, tomorrow or in x days to the event's start date, counting by day of year. An
     * event day of year lower than the current one is taken as next year: the difference is days
     * in the current year + eventDay − currentDay. For example, day 364 of a 365-day year with an
     * event on day 2 gives 365 + 2 − 364 = 3. Every "x" in the inXDays string is replaced by the
     * count.
     */
    public static String formatEventDate(Context context, CalendarEvent currentEvent, Calendar calendar, SimpleDateFormat dateFormat){
        int currentDay = calendar.get(6);
        int eventDay = currentEvent.getStartCalendar().get(6);
        int diffDays = 0;
        String itemDate = "";
        if (currentDay > eventDay){
            diffDays = calendar.getActualMaximum(6) + eventDay - currentDay;
        }else{
            diffDays = eventDay - currentDay;
        }

        itemDate = dateFormat.format(currentEvent.getStartCalendar().getTime());
        if (diffDays == 0){
            itemDate = itemDate + " ("+context.getString(StringIds.today)+")";
        }else{
            if (diffDays == 1){
                itemDate = itemDate + " ("+context.getString(StringIds.tomorrow)+")";
            }else{
                itemDate = itemDate + " ("+context.getString(StringIds.inXDays).replace("x", String.valueOf(diffDays))+ ")";
            }
        }

        return itemDate;
    }

    /**
     * Works like buildEventListData without times. Local-only items get the task label and
     * "show_task", plus a fixed "event_color" string when they ended before calendar. All rows get
     * the title, flags and colour. eventsList must be non-null because every event is appended to
     * it.
     */
    public static ArrayList buildTaskListData(Context context, TreeMap eventSet, CalendarStore eventStore, Calendar calendar, ArrayList eventsList){
        ArrayList eventListData = new ArrayList();

        Iterator i = eventSet.keySet().iterator();
        while (i.hasNext()){
            long key = (Long)i.next();
            CalendarEvent currentEvent = (CalendarEvent)eventSet.get(key);

            HashMap itemData = new HashMap();

            if (currentEvent.localOnly){
                itemData.put("date", context.getResources().getString(StringIds.taskLabel));
                itemData.put("show_task", "true");

                if (currentEvent.getEndCalendar().before(calendar)){
                    itemData.put("event_color", "-65536");
                }
            }

            String title;
            if (currentEvent.getDisplayTitle().length() == 0){
                title = context.getString(StringIds.untitledLabel);
            }else{
                title = currentEvent.getDisplayTitle();
            }

            itemData.put("title", title);

            String repeat;
            if (currentEvent.getSelected()){
                repeat = "true";
            }else{
                repeat = "false";
            }
            itemData.put("repeat", repeat);

            String repeatExclude;
            if (currentEvent.hasRawDates()){
                repeatExclude = "true";
            }else{
                repeatExclude = "false";
            }
            itemData.put("repeat_exclude", repeatExclude);

            String reminder;
            if (currentEvent.hasAlarmList()){
                reminder = "true";
            }else{
                reminder = "false";
            }
            itemData.put("reminder", reminder);

            String guests;
            if (CalendarStore.hasAttendees2(context, currentEvent)){
                guests = "true";
            }else{
                guests = "false";
            }
            itemData.put("guests", guests);

            itemData.put("color", String.valueOf(currentEvent.calendar.getColor()));

            eventListData.add(itemData);
            eventsList.add(currentEvent);
        }

      return eventListData;
    }

    /**
     * An event that is neither new-server nor local-only forces serverType to 3. A selected event
     * goes to showEventDialog. Otherwise serverType 3 shows an OK dialog handled by
     * EventActionDialogListener, and any other value opens the editor at the shared selected date,
     * which requires context to be PersonalCalendarMain.
     */
    public static void openEvent(final CalendarEvent currentEvent, final Context context, int serverType){
        if(!currentEvent.isNewServer() && !currentEvent.isLocalOnly()){
            serverType = 3;
        }

        if (currentEvent.getSelected()){
            showEventDialog(context, currentEvent);
        }else{
            if(serverType == 3){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(context.getResources().getString(StringIds.eventTitle));
                alertDialogBuilder.setMessage(StringIds.eventServerMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new EventActionDialogListener(context, currentEvent));
                alertDialogBuilder.create().show();
            }else{
                ((PersonalCalendarMain)context).openEventEditor(currentEvent, selectedCalendar, -1);
            }
        }
    }

    /**
     * Scans the recorded rectangles and returns the first that contains the point, or null when
     * none does. HashMap order is unspecified, so overlapping rectangles can return either event.
     */
    protected final CalendarEvent getEventAt(float x, float y){
        for (RectF rect : (Set<RectF>) eventRects.keySet()){
            if (rect.contains(x, y)){
                return (CalendarEvent) eventRects.get(rect);
            }
        }
        return null;
    }

    protected final boolean isFilteredHere(CalendarEvent event){
        return isEventFiltered(event, context, eventSource, widgetMode);
    }

    /**
     * Returns true when the event must be hidden, and widgets never hide anything. Events rejected
     * by isShownIn are hidden in every other context. In PersonalCalendarMain, an event without a
     * colour key stays hidden until categoriesFiltered is true, and a key in pendingEvents is always shown.
     * Any other key is hidden unless selectedCategories contains it, or it is empty while categoriesFiltered is
     * set. Other contexts show what isShownIn accepts.
     */
    public static boolean isEventFiltered(CalendarEvent event, Context context, CalendarStore eventSource, boolean widgetMode){
        if(widgetMode){
            return false;
        }

        if(!event.isShownIn(context, ignoreImportedContacts, hideFreeEvents, showCancelledEvents, widgetMode, eventSource)){
            return true;
        }

        if(context instanceof PersonalCalendarMain){
            if(event.getColorKey() == null){
                return !CalendarStore.categoriesFiltered;
            } else {
                if(CalendarStore.pendingEvents.contains(event.getColorKey())){
                    return false;
                }

                return (!CalendarStore.selectedCategories.contains(event.getColorKey()) && !(event.getColorKey().length() == 0 && CalendarStore.categoriesFiltered));
            }
        }else{
            new StringBuilder("isFiltered called within invalid context(").append(context).append(")");

            return false;
        }
    }

    /**
     * Shows the options for an existing event, with newEvent false, hour 0 and no store.
     */
    public static void showEventDialog(final Context context, final CalendarEvent event){
        showEventOptions(context, event, false, 0, null);
    }

    /**
     * Picks the dialog by event kind. Local-only events get an information dialog without buttons.
     * Events not on a new server get a message whose OK is handled by ContextEntryClickListener. A
     * null or new-server event gets an option list handled by ConditionalEntryClickListener, which
     * also receives hour and eventStore. newEvent only switches titles, messages and option
     * arrays.
     */
    public static void showEventOptions(final Context context, final CalendarEvent event,
            boolean newEvent, final int hour, final CalendarStore eventStore){
        if ((event != null) && (event.isLocalOnly())){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(context.getResources().getString(newEvent ? StringIds.newEventTitle : StringIds.eventTitle));
            alertDialogBuilder.setMessage(newEvent ? StringIds.newEventLocalMessage : StringIds.eventLocalMessage);
            alertDialogBuilder.create().show();
        }else{
            if ((event != null) && (!event.isNewServer())){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(context.getResources().getString(newEvent ? StringIds.newEventTitle : StringIds.eventTitle));
                alertDialogBuilder.setMessage(newEvent ? StringIds.newEventServerMessage : StringIds.eventServerMessage);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new ContextEntryClickListener(context, event));
                alertDialogBuilder.create().show();
            }else{
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(context.getResources().getString(newEvent ? StringIds.newEventTitle : StringIds.eventTitle));
                alertDialogBuilder.setItems(context.getResources().getTextArray(newEvent ? ResourceIds.newEventOptions : ResourceIds.eventOptions),
                        new ConditionalEntryClickListener(newEvent, context, event, hour, eventStore));
                alertDialogBuilder.create().show();
            }
        }
    }

    // draws a six week month grid with a weekday header; highlightDay is a day of the year
    protected final void drawMonthGrid(Canvas canvas, int left, float top,
      int width, float height, int highlightDay)
    {
      SimpleDateFormat dayNameFormat = new SimpleDateFormat("EE");
      Typeface monthTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
      Typeface normalTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

      // This local shadows the weekStart field and comes from the static weekBeginning: "monday"
      // gives 1 and anything else gives 0.
      int weekStart = weekBeginning.equals("monday") ? 1 : 0;

      Calendar now = Calendar.getInstance();
      Calendar cellDate = (Calendar)getCurrentCalendar().clone();
      cellDate.set(Calendar.DAY_OF_MONTH, 1);
      cellDate.set(Calendar.AM_PM, Calendar.AM);
      cellDate.set(Calendar.HOUR, 0);
      cellDate.set(Calendar.HOUR_OF_DAY, 0);
      cellDate.set(Calendar.MINUTE, 0);
      cellDate.set(Calendar.SECOND, 0);
      cellDate.set(Calendar.MILLISECOND, 0);

      // offset is the number of days the grid starts before the 1st, which is always between 0 and
      // 6. DAY_OF_WEEK counts Sunday as 1. With a Monday start, a 1st on Wednesday gives 4 − 1 − 1
      // = 2, and a 1st on Sunday gives 0 + 7 − 1 = 6. Six rows of seven cells, 42 in all,
      // therefore always cover 6 + 31 days.
      int offset = cellDate.get(Calendar.DAY_OF_WEEK) - weekStart;
      if (offset <= 0){
          offset += 7;
      }
      offset--;

      cellDate.add(Calendar.DAY_OF_MONTH, 0 - offset);
      // Integer division plus one: width 700 gives 101, so the seventh column ends at left + 707.
      int cellWidth = width / 7 + 1;
      float headerHeight = (baseTextSize - 2.0F) * density;

      paint.setStrokeWidth(0.0F);
      paint.setStyle(Paint.Style.FILL);

      // The header strip is translucent black in widget mode and light grey otherwise.
      if(widgetMode){
          paint.setColor(Color.argb(112, 0, 0, 0));
      }else{
        paint.setColor(0xffcccccc);
      }

      canvas.drawRect(left, top, left + width, top + headerHeight, paint);
      RectF cellRect = new RectF();
      // The six week rows share the height left below the header equally.
      float rowHeight = (height - headerHeight) / 6.0F;

      int boldDays = 0;
      for (int row = 0; row < 6; row++) {
        for (int col = 0; col < 7; col++) {
          int month = cellDate.get(Calendar.MONTH);
          int day = cellDate.get(Calendar.DAY_OF_WEEK);

          // The first row also prints the weekday names in the header. Names longer than two
          // characters are cut to two uppercase letters.
          if (row == 0){
            paint.setAntiAlias(true);
            paint.setTypeface(monthTypeface);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize((baseTextSize - 3.0F) * density);
            if(widgetMode){
                paint.setColor(0xffffffff);
            }else{
                paint.setColor(0xff444444);
            }

            String dayName = dayNameFormat.format(cellDate.getTime());
            if (dayName.length() > 2){
                canvas.drawText(dayName.substring(0, 2).toUpperCase(), col * cellWidth + left + cellWidth / 2 - 9, top + (baseTextSize - 3.0F) * density, paint);
            }else{
                canvas.drawText(dayName, col * cellWidth + left + cellWidth / 2 - 9, top + (baseTextSize - 3.0F) * density, paint);
            }
          }

          // Only cells of the displayed month get weekday or weekend colours. Weekday colours
          // alternate by the parity of the month number, and cells from neighbouring months use
          // offColor.
          if ((month >= getCurrentCalendar().get(Calendar.MONTH)) && (month <= getCurrentCalendar().get(Calendar.MONTH))){
              switch (day){
              case Calendar.SUNDAY:
                paint.setColor(ColorProfile.currentProfile.getSundayColor());
                break;
              case Calendar.SATURDAY:
                paint.setColor(ColorProfile.currentProfile.getSaturdayColor());
                break;
              default:
                if (month % 2 == 0){
                  paint.setColor(ColorProfile.currentProfile.weekday1Color);
                }else{
                  paint.setColor(ColorProfile.currentProfile.weekday2Color);
                }
              }
            }else{
                paint.setColor(ColorProfile.currentProfile.offColor);
            }

            // compareTo compares instants, so today matches only because both cellDate and
            // todayCalendar sit at local midnight. todayCalendar must be set and current.
            if(cellDate.compareTo(todayCalendar) == 0){
                paint.setColor(ColorProfile.currentProfile.getActiveColor());
            }

            // setAlpha comes after setColor because setColor replaces the alpha too. When dimmed,
            // today gets 80 and other cells 32.
            if (dimMode > 0){
              if(cellDate.compareTo(todayCalendar) == 0){
                paint.setAlpha(80);
              }else{
                  paint.setAlpha(32);
              }
            }else{
                paint.setAlpha(255);
            }

            // Each cell is inset by 1 px on its left and top, exactly where the grid lines are
            // drawn.
            cellRect.set(col * cellWidth + left + 1, headerHeight + top + row * rowHeight + 1.0F,
              (1 + col) * cellWidth + left,
              headerHeight + top + (1 + row) * rowHeight);
            canvas.drawRect(cellRect, paint);

            paint.setAntiAlias(true);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize((baseTextSize - 1.0F) * density);
            int dayOfMonth = cellDate.get(Calendar.DAY_OF_MONTH);
            int dayOfYear = cellDate.get(Calendar.DAY_OF_YEAR);

            // week grids print the whole highlighted week in bold
            if (dayOfYear == highlightDay){
                // boldDays counts down over cells in drawing order. In a week grid, the
                // highlighted day and the next six cells are bold, which wraps into the following
                // row unless the highlighted day is in the first column.
                if(this instanceof WeekGridView){
                    boldDays = 7;
                }else{
                    boldDays = 1;
                }
            }

            if (boldDays > 0){
                paint.setTypeface(monthTypeface);
                boldDays--;
            }else{
                paint.setTypeface(normalTypeface);
            }

            // Sunday numbers always use holidayTextColor. A dimMode outside 0 to 3 keeps whatever
            // colour the paint already has.
            if (day == Calendar.SUNDAY){
                paint.setColor(ColorProfile.currentProfile.holidayTextColor);
            }else{
              switch (dimMode){
              case 0:
                paint.setColor(ColorProfile.currentProfile.dateTextColor);
                break;

              case 1:
                paint.setColor(0xff888888);
                break;

              case 2:
                paint.setColor(0xffcccccc);
                break;

              case 3:
                paint.setColor(0xff444444);
                break;
              }
            }

            canvas.drawText(String.valueOf(dayOfMonth), col * cellWidth + left + 4, headerHeight + top + row * rowHeight + (baseTextSize - 1.0F) * density, paint);

            // cellDate advances after every cell and crosses month ends freely, so the last row
            // can show days of the next month.
            cellDate.add(Calendar.DAY_OF_MONTH, 1);

            // In the last row, vertical separators for columns 1 to 6 run from below the header
            // down to the view's full height, not to top + height.
            if ((row == 5) && (col > 0) && (col < 7)){
              paint.setAntiAlias(false);
              paint.setStrokeWidth(1.0F);

              paint.setColor(dimMode > 0 ? 0xff888888 : 0xffcccccc);
              canvas.drawLine(cellWidth * col + left, headerHeight + top + 1.0F, cellWidth * col + left, getHeight(), paint);
              paint.setStrokeWidth(1.0F);
            }
          }

          // For rows after the first, a horizontal line runs from the left edge to the view's full
          // width along the top edge of the row.
          if (row > 0){
            paint.setAntiAlias(false);
            paint.setStrokeWidth(0.0F);

            paint.setColor(dimMode > 0 ? 0xff888888 : 0xffcccccc);
            canvas.drawLine(left + 1, headerHeight + top + row * rowHeight, getWidth(), headerHeight + top + row * rowHeight, paint);
            paint.setStrokeWidth(1.0F);
          }
        }
      }

    /**
     * The widget's own day, set only by resetDayCalendar.
     */
    private Calendar dayCalendar;

    public void setForecast(WeatherForecast forecast) {
      this.forecast = forecast;
    }

    /**
     * Rebuilds this instance's formatters. Timeformat 12 and 24 force "h" and "H" patterns.
     * getBestDateTimePattern exists only from API 18, so below that timeFormat 0 first becomes 12
     * or 24 from the system setting and fixed date patterns are used. From API 18, date formats
     * and the timeFormat-0 hour formats come from locale patterns. Below API 18, values other than
     * 0, 12 and 24 leave the hour formatters unchanged, and fullDateFormat keeps its initial
     * pattern.
     */
    public void setTimeFormat(Context context, int timeFormat) {
      boolean defaultFormat24 = DateFormat.is24HourFormat(context);
      if (Build.VERSION.SDK_INT < 18 && timeFormat == 0){
          timeFormat = defaultFormat24 ? 24 : 12;
      }

      monthFormat = new SimpleDateFormat("MMM");
      monthLongFormat = new SimpleDateFormat("MMMM");

      if (Build.VERSION.SDK_INT >= 18){
        longDateFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEdMMMM"));
        shortDateFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEdMMM"));
        fullDateFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMMdyyyy"));
        new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMddyy"));
      }else{
        longDateFormat = new SimpleDateFormat("EEEE, d. MMMM");
        shortDateFormat = new SimpleDateFormat("EE, d. MMM");
      }

      // 0 follows the system setting
      if (timeFormat == 12){
        hourFormat = new SimpleDateFormat("h");
        hourMinuteFormat = new SimpleDateFormat("h:mm");
        hourMinuteLongFormat = new SimpleDateFormat("h:mm a");
        weekdayTimeFormat = new SimpleDateFormat("EE h:mm a");
      }else if (timeFormat == 24){
        hourFormat = new SimpleDateFormat("H");
        hourMinuteFormat = new SimpleDateFormat("H:mm");
        hourMinuteLongFormat = new SimpleDateFormat("HH:mm");
        weekdayTimeFormat = new SimpleDateFormat("EE HH:mm");
      }else{
        if (Build.VERSION.SDK_INT >= 18){
          hourFormat = new SimpleDateFormat(defaultFormat24 ? "H" : "h");
          hourMinuteFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), defaultFormat24 ? "H:mm" : "h:mm"));
          hourMinuteLongFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), defaultFormat24 ? "HH:mm" : "hh:mm"));
          weekdayTimeFormat = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), defaultFormat24 ? "EEHH:mm" : "EEhh:mm"));
        }
      }
    }

    /**
     * These initialisers run before every constructor body even though they appear last. The
     * setTimeFormat call at the end of the constructor then replaces them.
     */
    public SimpleDateFormat hourFormat = new SimpleDateFormat("H");
    public SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("H:mm");
    public SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
    public SimpleDateFormat longDateFormat = new SimpleDateFormat("EEEE, d. MMMM");
    public SimpleDateFormat shortDateFormat = new SimpleDateFormat("EE, d. MMM");
    public SimpleDateFormat hourMinuteLongFormat = new SimpleDateFormat("HH:mm");
    public SimpleDateFormat monthLongFormat = new SimpleDateFormat("MMMM");
    public SimpleDateFormat weekdayTimeFormat = new SimpleDateFormat("EE HH:mm");
    public SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd. MMMM yyyy");
}
