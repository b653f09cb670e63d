/*
 * Builds a scrollable agenda list of calendar events, day by day, over a date window held in the
 * static fields startDate and endDate, which every instance shares. reload and setDate go through
 * refresh, which sets the window, has the store cover it via syncDates, and then walks each day
 * with collectEntries to fill three index-aligned lists that an EventListAdapter renders.
 * Scrolling or the previous and next buttons extend the window by six months at either end,
 * prepending or appending rows to the same lists. Preference changes re-read the settings and
 * rebuild the list, sometimes with a new adapter.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.EventListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * Class for drawing the agenda view.
 */
public class AgendaView2 extends LinearLayout implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = AgendaView2.class.getSimpleName();
    /**
     * Shared by all instances: the first day the list covers, at local midnight after resetDates
     * or setDate.
     */
    static Calendar startDate;
    private static  Calendar endDate;

    private SimpleDateFormat monthFormat = new SimpleDateFormat("MM'/'yyyy");
    /**
     * Rebuilt by updateDateFormat; formats the dates on the previous and next buttons.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
    private SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");
    private SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMM");

    protected ListView listView;

    protected CalendarStore calendarService;

    protected Context context;

    protected EventListAdapter adapter;

    protected boolean showEmptyDays = false;
    protected boolean compactView = false;
    /**
     * List index of today's first row; refresh sets it to -1, collectEntries fills it in when its
     * day loop reaches today, and loadPreviousMonths shifts it by the number of rows it prepends.
     */
    protected int selectedPosition = 0;
    
    /**
     * One element per row in each of these three lists. Callers pass items and viewTypes to
     * collectEntries in the opposite order to its parameter names, so this field ends up holding
     * the CalendarEvent objects (or null) and items holds the integer row types. The adapter
     * receives the fields in the order viewTypes, items, itemData.
     */
    protected ArrayList viewTypes = new ArrayList();
    ArrayList items = new ArrayList();
    ArrayList itemData = new ArrayList();
    private float fontSize = 12;
    /**
     * Lets refresh auto-append six months only once per view, when the first window yields fewer
     * than five rows.
     */
    private boolean initialLoadPending = true;

    /**
     * Stays 0 until the first measure, and while it is 0 updateButtons leaves button visibility
     * unchanged.
     */
    private int itemHeight = 0;

    private int timeFormat = 24;
        
    public AgendaView2(Context c, AttributeSet as, boolean inWidget) {
        super(c, as);
        context = c;
        // Outside the main activity the store stays null until setCalendarService is called, which
        // has to happen before reload.
        if (context instanceof PersonalCalendarMain) {
            this.calendarService = PersonalCalendarMain.eventStore;
        }
        LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        if (layoutInflater != null) {
            View layout = layoutInflater.inflate(ResourceIds.agendaLayout, this);
            listView = (ListView) layout.findViewById(ViewIds.agendaList);
            setupListeners();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        this.showEmptyDays = prefs.getBoolean("agendaView_showEmptyDays", false);
        this.compactView = prefs.getBoolean("agendaView_compactView", false);
        try {
            // The preference is stored as a string; a non-numeric value falls back to 12.
            fontSize = Float.valueOf(prefs.getString("agendaView_fontSize",	"12"));
        } catch (NumberFormatException nfe) {
            fontSize = 12;
        }
        try {
            timeFormat = Integer.valueOf(prefs.getString("default_timeFormat", "0"));
        } catch (Exception e) {
            timeFormat = 0;
        }
        updateDateFormat();
        // From here on, onSharedPreferenceChanged reloads the list when one of its keys changes.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    public AgendaView2(Context c, boolean inWidget) {
        this(c, null, inWidget);
    }

    public AgendaView2(Context c, AttributeSet as) {
        this(c, as, false);
    }

    protected void setupListeners() {
        listView.setOnItemClickListener(new AgendaView2ItemClickListener(this));
        listView.setOnScrollListener(new AgendaView2ScrollListener(this));
        ((Button) findViewById(ViewIds.previousButton)).setOnClickListener(new AgendaView2PreviousClickListener(this));
        ((Button) findViewById(ViewIds.nextButton)).setOnClickListener(new AgendaView2NextClickListener(this));
    }

    boolean reachedEnd;
    boolean reachedStart;
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A ListView measured with an UNSPECIFIED height reports about one row's height, which
        // updateButtons multiplies by the row count to estimate the full list height.
        this.listView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        this.itemHeight = this.listView.getMeasuredHeight();        
    }

    private void updateButtons() {
        Button prev = (Button) findViewById(ViewIds.previousButton);
        Button next = (Button) findViewById(ViewIds.nextButton);
        prev.setText(getResources().getString(StringIds.previousButtonLabel) + " "+ dateFormat.format(startDate.getTime()));
        next.setText(getResources().getString(StringIds.nextButtonLabel) + " "+ dateFormat.format(endDate.getTime()));
        
        if (itemHeight != 0) {
            // Buttons show only when all rows together are shorter than the parent, so the list
            // cannot scroll to load more. Example: 10 rows of 60 px in a 900 px parent gives 600 <
            // 900, so both buttons appear.
            if (listView.getCount()*itemHeight < ((View)this.getParent()).getHeight()) {
                prev.setVisibility(View.VISIBLE);
                next.setVisibility(View.VISIBLE);
                postDelayed(new AgendaView2LayoutRunnable(this), 10);
            } else {
                prev.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                postDelayed(new AgendaView2RefreshRunnable(this), 10);
            }
        }
    }

    /**
     * Loads the previous months (6) in front of the current entries and keeps
     * the list positioned at the formerly first entry.
     *
     * @param view The agenda view to extend.
     * @param notify Not evaluated; the adapter is always notified.
     */
    static void loadPreviousMonths(AgendaView2 view, boolean notify) {
        // The old start becomes the end of the new chunk, so the six months before it are
        // collected without overlapping existing rows; startDate is changed in place, so the
        // shared window grows at once.
        long newEnd = startDate.getTimeInMillis();
        startDate.add(Calendar.MONTH, -6);
        long newStart = startDate.getTimeInMillis();
        view.calendarService.extendRulesDefault(true);
        CalendarView.ensureEventRange(newStart, newEnd, view.calendarService);
        ArrayList viewTypesTemp = new ArrayList();
        ArrayList itemsTemp = new ArrayList();
        ArrayList itemDataTemp = new ArrayList();
        view.collectEntries(newStart, newEnd, itemsTemp, viewTypesTemp, itemDataTemp, false);

        int added = itemsTemp.size();
        if (added > 0) {
            view.items.addAll(0, itemsTemp);
            view.viewTypes.addAll(0, viewTypesTemp);
            view.itemData.addAll(0, itemDataTemp);
            if (view.adapter != null) {
                view.adapter.notifyDataSetChanged();
            }
            // Prepending shifts every old row by added, so today's index and the list position
            // move by the same amount. For example, 12 new rows put the former first row at index
            // 12 and keep it at the top.
            view.selectedPosition += added;
            view.listView.setSelection(added);
        } else {
            // An empty half-year marks the start as reached, although the window has still moved
            // back six months.
            view.reachedStart = true;
        }
        view.updateButtons();
    }
    
    /**
     * Loads the next months (6) into the View
     * 
     * @param notify Should the adapter be notified of the new entries.
     */
    public final void loadNextMonths(boolean notify) {
        // The old end starts the new chunk, and endDate moves six months forward in place.
        long newStart = endDate.getTimeInMillis();
        endDate.add(Calendar.MONTH, 6);
        long newEnd = endDate.getTimeInMillis();
        calendarService.extendRulesDefault(false);
        CalendarView.ensureEventRange(newStart, newEnd, calendarService);
        ArrayList viewTypesTemp = new ArrayList();
        ArrayList itemsTemp = new ArrayList();
        ArrayList itemDataTemp = new ArrayList();
        collectEntries(newStart, newEnd, itemsTemp, viewTypesTemp, itemDataTemp, false);

        if (itemsTemp.size() > 0) {
            items.addAll(itemsTemp);
            viewTypes.addAll(viewTypesTemp);
            itemData.addAll(itemDataTemp);
            // refresh passes false because it notifies or creates the adapter itself afterwards.
            if (notify) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            reachedEnd = true;
        }
        updateButtons();
    }
    
    public void setCalendarService(CalendarStore service) {
        calendarService = service;
        // endDate is cloned from the store only when no window exists yet, so a window that is
        // already set survives a store change.
        if (endDate == null) {
            endDate = (Calendar) service.endCalendar.clone();
        }
    }

    protected void syncDates() {
        // The current window is handed to the store first; then both ends are replaced by the
        // store's lastLoadTime and lastUpdateTime, so the shared fields follow the range the store
        // reports.
        long start = startDate.getTimeInMillis();
        long end = endDate.getTimeInMillis();
        
        if (context instanceof PersonalCalendarMain) {
            if (calendarService == null) {
                calendarService = PersonalCalendarMain.eventStore;
                if (calendarService == null) {
                    Toast.makeText(context, getResources().getString(StringIds.calendarServiceMissing), Toast.LENGTH_LONG).show();
                    PersonalCalendarMain.eventStore = new CalendarStore();
                    PersonalCalendarMain.eventStore.initialize(context);
                    PersonalCalendarMain.eventStore.createCalendarAdapter(0);
                    PersonalCalendarMain.eventStore.loadContactEvents(context);
                    calendarService = PersonalCalendarMain.eventStore;
                }
            }
        }
        CalendarView.ensureEventRange(start, end, calendarService);
        startDate.setTimeInMillis(calendarService.lastLoadTime);
        endDate.setTimeInMillis(calendarService.lastUpdateTime);
    }

    private static void resetDates() {
        // Default window runs from local midnight three weeks before today to nine weeks later,
        // six weeks ahead of today. AM_PM, HOUR and HOUR_OF_DAY are all cleared so both the
        // 12-hour and 24-hour fields agree on midnight.
        startDate = Calendar.getInstance();
        startDate.set(Calendar.AM_PM, 0);
        startDate.set(Calendar.HOUR, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        startDate.add(Calendar.WEEK_OF_YEAR, -3);
        endDate = (Calendar) startDate.clone();
        endDate.add(Calendar.WEEK_OF_YEAR, 9);
    }

    public void setDate(Calendar date) {
        showEmptyDays = false;
        // With the scroll listener removed, a single-day list does not grow by six-month chunks
        // while scrolled.
        listView.setOnScrollListener(null);
        if (startDate == null) {
            startDate = Calendar.getInstance();
        }
        startDate.setTimeInMillis(date.getTimeInMillis());
        startDate.set(Calendar.AM_PM, 0);
        startDate.set(Calendar.HOUR, 0);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);
        if (endDate == null) {
            endDate = Calendar.getInstance();
        }
        // The end is the next local midnight after the start, so collectEntries visits just this
        // one day.
        endDate.setTimeInMillis(startDate.getTimeInMillis());
        endDate.add(Calendar.DAY_OF_YEAR, 1);

        // setDates is false, so collectEntries walks the passed one-day range even though
        // syncDates then moves the shared fields.
        refresh(false, startDate.getTimeInMillis(), endDate.getTimeInMillis());
    }

    public final void reload() {
        if (startDate == null || endDate == null) {
            resetDates();
        }
        refresh(true, startDate.getTimeInMillis(), endDate.getTimeInMillis());
    }

    private void refresh(boolean setDates, long newStart, long newEnd) {
        if (setDates) {
            // The reload path always starts from the default window, whatever was shown before.
            resetDates();
        }
        syncDates();
        if (setDates) {
            newStart = startDate.getTimeInMillis();
            newEnd = endDate.getTimeInMillis();
        }

        // The three lists are cleared together so they stay aligned with one element per row.
        viewTypes.clear();
        items.clear();
        itemData.clear();
        
        // -1 is the marker collectEntries checks before recording today's row index.
        selectedPosition = -1;
        reachedStart = false;
        reachedEnd = false;

        if (startDate == null || endDate == null) {
            resetDates();
        }
        collectEntries(newStart, newEnd, items, viewTypes, itemData, true);

        // Only a fresh default window with fewer than five rows gets one extra half-year, added
        // without notifying because the adapter is notified just below.
        if (setDates && viewTypes.size() < 5 && initialLoadPending) {
            initialLoadPending = false;
            loadNextMonths(false);
        }
        
        // A null adapter (first load, or after a preference change that alters rows) is rebuilt so
        // it picks up compactView and fontSize; otherwise the existing one just receives the
        // refilled lists.
        if (adapter == null) {
            adapter = new EventListAdapter(context, calendarService,
                    viewTypes, items, itemData, compactView);
            listView.setAdapter(adapter);
            adapter.setTextSize(fontSize);
            adapter.notifyDataSetChanged();
        } else {
            adapter.setData(viewTypes, items, itemData);
            adapter.notifyDataSetChanged();
        }

        listView.setSelection(selectedPosition);
        
    }

    /**
     * Walks from newStart one calendar day at a time, always visiting at least the first day, and
     * stops once the next day reaches newEnd; Monday 00:00 to Tuesday 00:00 visits only Monday.
     * Per day it appends plain events (types 0 and 1, no data), then recurring events and events
     * ending that day (types 3 and 4, with a day map), and, if showEmptyDays is set and nothing
     * was added, one type 2 row with a null event.
     */
    protected void collectEntries(long newStart, long newEnd, ArrayList viewTypes, ArrayList items, ArrayList itemData, boolean changeMonth) {
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(newStart);
        // The title uses the shared startDate and endDate, not newStart and newEnd, so after an
        // extension it spans the whole window.
        String startMonth = monthFormat.format(startDate.getTime());
        boolean newDay = true;
        boolean repeat = false;
        int pos = 0;
        while (!repeat) {
            int dayOfWeek = nextDay.get(Calendar.DAY_OF_WEEK);

            // The comparison is exact to the millisecond, so today matches only when nextDay and
            // todayCalendar hold the same instant; pos is the row index within this call's lists.
            if (selectedPosition == -1 && nextDay.compareTo(CalendarView.todayCalendar) == 0) {
                selectedPosition = pos;
            }

        	// A ConcurrentModificationException drops only the remaining events of this source for
        	// this day. Rows added before it stay aligned, because each row adds to all three
        	// lists before pos moves on.
        	try {
	            for (Object event : calendarService.getEventsOnDay(nextDay)) {
		            // Each element returned is itself a list of events.
		            for (CalendarEvent currentEvent : (ArrayList<CalendarEvent>) event) {
		                if (currentEvent.localOnly || CalendarView.isEventFiltered(currentEvent, context, calendarService, false)) {
		                    // hidden or filtered events are not listed
		                } else {
		                    items.add(currentEvent);
		                    // 0: first entry of the day, 1: further entry
		                    if (newDay) {
		                        viewTypes.add(0);
		                    } else {
		                        viewTypes.add(1);
		                    }
		
		                    itemData.add(null);
		                    pos++;
		                    newDay = false;
		                }
		            }
	            }
        	} catch (ConcurrentModificationException e) {
        		 // the day's events changed meanwhile; skip the rest of them
        	}

        	try {
		        for (Object event : calendarService.getRecurringEventsOnDay(nextDay)) {
		            for (CalendarEvent currentEvent : (ArrayList<CalendarEvent>) event) {
		                if (currentEvent.localOnly || CalendarView.isEventFiltered(currentEvent, context, calendarService, false)) {
		                    // hidden or filtered events are not listed
		                } else {
		                    items.add(currentEvent);
		                    // 3: first entry of the day, 4: further entry
		                    if (newDay) {
		                        viewTypes.add(3);
		                    } else {
		                        viewTypes.add(4);
		                    }
		
		                    // Recurring rows get a map with date fields and colour, where plain
		                    // events get null.
		                    HashMap map = new HashMap();
		                    fillDayMap(map, newDay, dayOfWeek, nextDay);
		                    itemData.add(map);
		                    pos++;
		                    newDay = false;
		                }
		            }
		        }
        	} catch (ConcurrentModificationException e) {
       		 	// the day's events changed meanwhile; skip the rest of them
        	}

        	long offset = 0;
            try {
		        for (Object event : calendarService.getEndEventsOnDay(nextDay)) {
		            for (CalendarEvent currentEvent : (ArrayList<CalendarEvent>) event) {
                        // offset is the zone's offset in ms at the end instant, turning UTC millis
                        // into local wall-clock time.
                        offset = currentEvent.getTimeZone2().getOffset(currentEvent.getEndMillis());
		                // An event that ends exactly at local midnight does not reach into this
		                // day, so it is skipped unless it is all-day; an end at 00:00 local leaves
		                // remainder 0, while 00:30 leaves 1,800,000 and is listed.
		                if (((currentEvent.getEndMillis()+offset)%86400000L > 0 ||  currentEvent.allDay) && !currentEvent.localOnly && !CalendarView.isEventFiltered(currentEvent, context, calendarService, false)) {
		                    items.add(currentEvent);
		                    if (newDay) {
		                        viewTypes.add(3);
		                    } else {
		                        viewTypes.add(4);
		                    }
		
		                    HashMap map = new HashMap();
		                    fillDayMap(map, newDay, dayOfWeek, nextDay);
		                    itemData.add(map);
		                    pos++;
		                    newDay = false;
		                }
		            }
		        }
            } catch (ConcurrentModificationException e) {
	       		 // the day's events changed meanwhile; skip the rest of them
        	}
	        if (showEmptyDays && newDay) {
	            // 2: day without entries
	            viewTypes.add(2);
	            HashMap map = new HashMap();
	            fillDayMap(map, newDay, dayOfWeek, nextDay);
	            itemData.add(map);
	            pos++;
	            items.add(null);
	        }
	        // newDay goes back to true so the next day's first row gets a first-entry type and its
	        // weekday name.
	        nextDay.add(Calendar.DAY_OF_YEAR, 1);
	        newDay = true;
	        if (nextDay.getTimeInMillis() >= newEnd) {
	            repeat = true;
	        }
        }
        if (context instanceof PersonalCalendarMain && ((PersonalCalendarMain)context).viewMode != 3) {
            String endMonth = monthFormat.format(endDate.getTime());
            String title = startMonth + " - " + endMonth;
            // changeMonth is true only when called from refresh; the extensions pass false and use
            // the update call.
            if (changeMonth) {
                ((PersonalCalendarMain) context).setMonthRangeTitle(title);
            } else {
                ((PersonalCalendarMain) context).updateMonthRangeTitle(title);
            }
        }
    }

    private void fillDayMap(HashMap map, boolean newDay, int dayOfWeek, Calendar nextDay) {
        // Only a day's first row carries the weekday name; later rows of the same day get an empty
        // string.
        map.put("weekday", newDay?weekdayFormat.format(nextDay.getTime()):"");
        map.put("day", String.valueOf(nextDay.get(Calendar.DATE)));
        map.put("month", monthNameFormat.format(nextDay.getTime()));
        map.put("year", String.valueOf(nextDay.get(Calendar.YEAR)));
        // Colour ints are stored as decimal strings, like every other value in the map.
        switch (dayOfWeek) {
        case Calendar.SATURDAY:
            map.put("dayColor", String.valueOf(ColorProfile.currentProfile.getSaturdayColor()));
            break;
        case Calendar.SUNDAY:
            map.put("dayColor", String.valueOf(ColorProfile.currentProfile.getSundayColor()));
            break;
        default:
            map.put("dayColor", String.valueOf(ColorProfile.currentProfile.weekday1Color));
            break;
        }
    }

    public final void scrollToSelection() {
        listView.setSelection(selectedPosition);
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// Each branch re-reads only its own key; keys not listed here are ignored.
		if (key.compareTo("agendaView_showEmptyDays") == 0) {
			showEmptyDays = sharedPrefs.getBoolean("agendaView_showEmptyDays", false);
			reload();
		} else if (key.compareTo("agendaView_compactView") == 0) {
			compactView = sharedPrefs.getBoolean("agendaView_compactView", false);
            // Compact view changes the row layouts, so existing child views are dropped and reload
            // builds a new adapter.
            listView.removeAllViewsInLayout();
			adapter = null;
			reload();
		} else if (key.compareTo("agendaView_fontSize") == 0) {
			try {
				// A non-numeric value resets fontSize to 12 without a reload, so the list keeps
				// its old text size until the next rebuild.
				fontSize = Float.valueOf(sharedPrefs.getString("agendaView_fontSize", "12"));
				adapter = null;
				reload();
			} catch (NumberFormatException nfe) {
				fontSize = 12;
			}
		} else if (key.compareTo("pref_automaticTextBlack") == 0) {
			// Text colour preferences only take effect through a newly built adapter.
			adapter = null;
			reload();
		} else if (key.compareTo("pref_allTextBlack") == 0) {
			adapter = null;
			reload();
		} else if (key.compareTo("default_timeFormat") == 0) {
	        try {
	            // Falls back to 0 on a non-numeric value, as the constructor does.
	            timeFormat = Integer.valueOf(sharedPrefs.getString("default_timeFormat", "0"));
	        } catch (NumberFormatException nfe) {
	            timeFormat = 0;
	        }
	        updateDateFormat();
	        reload();
	    }
	}
	
	private void updateDateFormat() {
        dateFormat = new SimpleDateFormat("dd.MM.yy");
        // From API 18 the locale's preferred order of day, month and two-digit year replaces the
        // fixed dd.MM.yy pattern.
        if (Build.VERSION.SDK_INT >= 18) {
            String dateForm = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMddyy");
            dateFormat = new SimpleDateFormat(dateForm);
	    }
	}
}
