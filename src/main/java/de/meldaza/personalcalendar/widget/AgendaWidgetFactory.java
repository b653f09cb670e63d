/*
 * Supplies the rows of an app-widget list showing calendar events from today through the following
 * 60 days. The constructor reads display options from intent extras and loads the data, and
 * onDataSetChanged reloads it the same way. Loading walks one day at a time through a
 * CalendarStore. It appends each accepted event to three lists (events, viewTypes, itemMaps) that
 * share one index, and that index later serves as the row position. getViewAt picks a layout from
 * the options, fills the date header, title, time line, colors and icon, and attaches a fill-in
 * intent that opens the app at the event's date.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.meldaza.personalcalendar.utils.ErrorLogger;
import de.meldaza.personalcalendar.view.CalendarView;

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

/**
 * RemoteViewsFactory providing the list view data for the agenda widget
 *
 */
@SuppressLint("NewApi")
public class AgendaWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String tag = AgendaWidgetFactory.class.getSimpleName();
    /**
     * Formatters are shared statics using the default locale and time zone; EE gives the short
     * weekday name and MMM the short month name.
     */
    private static SimpleDateFormat weekdayFormat = new SimpleDateFormat("EE");
    private static SimpleDateFormat dateFormatForTitle = new SimpleDateFormat("MM'/'yyyy");
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Day, month and two-digit year; getViewAt clones it before switching the copy to UTC, so this
     * shared instance keeps the default zone for timed events.
     */
    @SuppressLint("SimpleDateFormat")
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

    private Context context;

    /**
     * Row kind per position: 0 is the first regular event of a day, 1 a later regular event, 3 the
     * first recurring or ending event of a day, 4 a later one; kind 0 takes its date header from
     * the event, kind 3 from the matching itemMaps entry.
     */
    private ArrayList viewTypes = new ArrayList();
    private CalendarStore eventStore;
    /**
     * Same length as events; holds null for regular rows and, for recurring and ending rows, the
     * date of the walked day, because such an event's own start can lie on an earlier day.
     */
    private ArrayList<HashMap<String, String>> itemMaps = new ArrayList<HashMap<String, String>>();
    private ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
    /**
     * 0 selects the plain layouts and any other value the styled ones; above 1 the row background
     * becomes transparent, 3 also turns the texts black, and the day tint alpha is 48 for 1 and 16
     * for higher values.
     */
    private int design;
    private boolean lighten;
    private boolean singleLine;
    private boolean hideBetweenEvents;
    /**
     * Base text size in sp; the 11 default is replaced by the fontsize extra in the constructor,
     * and 12 or more selects the large multi-line layout.
     */
    private float fontSize = 11;
    /**
     * Keys are Integer row positions of regular all-day events longer than two days, recorded only
     * when hideBetweenEvents is set; getViewAt labels those rows as the start and any other such
     * row as continued.
     */
    private HashMap continuationFlags = new HashMap();

    public AgendaWidgetFactory(Context context, Intent intent) {
        this.context = context;
        final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        final ColorProfile colorProfile = new ColorProfile(
                context);
        final int shift = intent.getIntExtra("shift", 0);
        this.design = intent.getIntExtra("design", 0);
        this.lighten = intent.getBooleanExtra("lighten", false);
        this.singleLine = intent.getBooleanExtra("singleline", false);
        this.hideBetweenEvents = intent.getBooleanExtra("hideBetweenEvents", false);
        // The extra is an int but is kept as a float, so the size ratios in getViewAt are computed
        // without integer division.
        this.fontSize = intent.getIntExtra("fontsize", 11);
        loadEvents();
    }

    /**
     * Rebuilds all row data from scratch; the four collections are cleared first so their indices
     * stay aligned, and the store is created once and reused across reloads, but its caches are
     * dropped each time.
     */
    private void loadEvents() {
        viewTypes.clear();
        itemMaps.clear();
        events.clear();
        continuationFlags.clear();
        boolean isFirst = true;
        if (eventStore == null) {
            eventStore = new CalendarStore();
        }
        eventStore.clearCaches();
        eventStore.initialize(context);
        Calendar visibleDay = Calendar.getInstance();
        int i, k;
        // Truncate to local midnight today so startMillis is the start of the first listed day;
        // AM_PM, HOUR and HOUR_OF_DAY are all zeroed.
        visibleDay.set(Calendar.AM_PM, 0);
        visibleDay.set(Calendar.HOUR_OF_DAY, 0);
        visibleDay.set(Calendar.HOUR, 0);
        visibleDay.set(Calendar.MINUTE, 0);
        visibleDay.set(Calendar.SECOND, 0);
        visibleDay.set(Calendar.MILLISECOND, 0);
        long startMillis = visibleDay.getTimeInMillis();
        // endMillis is 8 weeks (56 days) after today's midnight; the day walk below is separate
        // from this and covers 61 days.
        visibleDay.add(Calendar.WEEK_OF_YEAR, 8);
        long endMillis = visibleDay.getTimeInMillis();
        // The store's month window is set relative to the month 8 weeks ahead, from two months
        // before it to four months after it; under Calendar's default lenient mode, values outside
        // 0 to 11 roll into the neighbouring year, e.g. -2 becomes November of the year before.
        eventStore.startCalendar.set(Calendar.MONTH, visibleDay.get(Calendar.MONTH) - 2);
        eventStore.endCalendar.set(Calendar.MONTH, visibleDay.get(Calendar.MONTH) + 4);
        eventStore.queryEvents(startMillis, endMillis);
        // Step back to today so the day loop starts at the first queried day.
        visibleDay.add(Calendar.WEEK_OF_YEAR, -8);
        boolean isDone = false;
        int j = 0;
        i = 0;
        HashMap<String, String> itemMap;
        // One day per pass; i counts passes and the loop stops once i exceeds 60, so days 0
        // through 60 (61 days) are listed.
        while (!isDone) {
            // k is the weekday of the walked day, which fillItemMap uses for the header color.
            k = visibleDay.get(Calendar.DAY_OF_WEEK);
            // Reset for each day so only a day's first accepted row carries a date header.
            isFirst = true;
            // Within a day, regular events come first, then recurring ones, then events ending
            // that day; null buckets in the regular list are skipped.
            for (ArrayList<CalendarEvent> dayEvents : eventStore.getEventsOnDay(visibleDay)) {
                if (dayEvents != null) {
                    for (CalendarEvent dayEvent : dayEvents) {
                        if (dayEvent.localOnly || CalendarView.isEventFiltered(dayEvent, context, eventStore, true)) {
                            continue;
                        }
                        events.add(dayEvent);
                        if (isFirst) {
                            viewTypes.add(0);
                        } else {
                            viewTypes.add(1);
                        }
                        // Placeholder that keeps itemMaps aligned with events; regular rows read
                        // their date from the event itself.
                        itemMaps.add(null);
                        // j equals events.size() - 1 at this point, i.e. the position of the row
                        // just added.
                        if (hideBetweenEvents && dayEvent.allDay && dayEvent.getDays() > 2) {
                            continuationFlags.put(j, true);
                        }
                        j++;
                        isFirst = false;
                    }
                }
            }
            for (ArrayList<CalendarEvent> dayEvents : eventStore.getRecurringEventsOnDay(visibleDay)) {
                for (CalendarEvent dayEvent : dayEvents) {
                    // With hideBetweenEvents set, every recurring all-day event is left out.
                    if (dayEvent.localOnly || CalendarView.isEventFiltered(dayEvent, context, eventStore, false)
                            || dayEvent.allDay && hideBetweenEvents) {
                        continue;
                    }
                    events.add(dayEvent);
                    if (isFirst) {
                        viewTypes.add(3);
                    } else {
                        viewTypes.add(4);
                    }
                    itemMap = new HashMap<String, String>();
                    // Header text comes from the walked day, not from the occurrence's stored
                    // start.
                    fillItemMap(itemMap, isFirst, k, visibleDay);
                    itemMaps.add(itemMap);
                    j++;
                    isFirst = false;
                }
            }
            for (ArrayList<CalendarEvent> dayEvents : eventStore.getEndEventsOnDay(visibleDay)) {
                for (CalendarEvent dayEvent : dayEvents) {
                    // Adding the zone offset to the UTC end time and taking it modulo one day
                    // (86,400,000 ms) gives the local time of day of the end; an end at exactly
                    // local midnight gives 0 and is not listed, while a local end of 10:30 gives
                    // 37,800,000 and is.
                    if (((dayEvent.getEndMillis() + dayEvent.getTimeZone2().getOffset(dayEvent.getEndMillis())) % 86400000L) > 0 &&
                            !dayEvent.localOnly && !CalendarView.isEventFiltered(dayEvent, context, eventStore, false)) {
                        events.add(dayEvent);
                        if (isFirst) {
                            viewTypes.add(3);
                        } else {
                            viewTypes.add(4);
                        }
                        itemMap = new HashMap<String, String>();
                        fillItemMap(itemMap, isFirst, k, visibleDay);
                        itemMaps.add(itemMap);
                        j++;
                        isFirst = false;
                    }
                }
            }
            // Calendar.add rolls across month and year boundaries, so the walk continues past the
            // end of a month or year.
            visibleDay.add(Calendar.DAY_OF_YEAR, 1);
            i++;
            if (i > 60) {
                isDone = true;
            }
        }
        new StringBuilder().append(j).append(" events found (i=").append(i).append(")");
    }

    /**
     * Fills the date header strings for one recurring or ending row; weekday stays empty on every
     * row but a day's first, and the color follows weekday k (Saturday, Sunday, otherwise
     * weekday1Color). Any exception is logged, and the map keeps whatever keys were written before
     * it.
     */
    private static void fillItemMap(HashMap itemMap, boolean isFirst,
                                    int k, Calendar cal) {
        try {
            itemMap.put("weekday", isFirst ? weekdayFormat.format(cal.getTime())
                    : "");
            itemMap.put("day", String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            itemMap.put("month", monthFormat.format(cal.getTime()));
            itemMap.put("year", String.valueOf(cal.get(Calendar.YEAR)));
            switch (k) {
                case Calendar.SATURDAY:
                    itemMap.put("dayColor", String.valueOf(ColorProfile.currentProfile.getSaturdayColor()));
                    break;
                case Calendar.SUNDAY:
                    itemMap.put("dayColor", String.valueOf(ColorProfile.currentProfile.getSundayColor()));
                    break;
                default:
                    itemMap.put("dayColor", String
                            .valueOf(ColorProfile.currentProfile.weekday1Color));
                    break;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void onCreate() {

    }

    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // One row per accepted event.
        return events.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; rows shift on every reload, which is why hasStableIds
        // returns false.
        return (long) position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The layout depends only on singleLine, fontSize and design: single-line ignores font
        // size, multi-line uses the large variant from 12 sp up, and design 0 picks the plain
        // variant while any other value picks the styled one.
        int layout;
        if (singleLine) {
            // single line view
            if (design == 0) {
                layout = ResourceIds.agendaItemSingle;
            } else {
                layout = ResourceIds.agendaItemSingleStyled;
            }
        } else {
            // multi line view
            if (fontSize >= 12) {
                if (design == 0) {
                    layout = ResourceIds.agendaItemLarge;
                } else {
                    layout = ResourceIds.agendaItemLargeStyled;
                }
            } else {
                if (design == 0) {
                    layout = ResourceIds.agendaItem;
                } else {
                    layout = ResourceIds.agendaItemStyled;
                }
            }
        }
        RemoteViews rv = new RemoteViews(context.getPackageName(), layout);
        try {
            // A position beyond the loaded rows returns the inflated layout without any text,
            // colors or click intent.
            if (position < events.size()) {
                if (design > 1) {
                    // Color 0 is fully transparent in ARGB, which removes the item background for
                    // designs 2 and up.
                    rv.setInt(ViewIds.itemRoot, "setBackgroundColor", 0);
                    if (design == 3) {
                        rv.setTextColor(ViewIds.weekdayText, Color.BLACK);
                        rv.setTextColor(ViewIds.dayText, Color.BLACK);
                        rv.setTextColor(ViewIds.monthText, Color.BLACK);
                        rv.setTextColor(ViewIds.extraText, Color.BLACK);
                        rv.setTextColor(ViewIds.timeText, Color.BLACK);
                        rv.setTextColor(ViewIds.descriptionText, Color.BLACK);
                    }
                }
                CalendarEvent event = events.get(position);
                // API 16 and up set sizes in sp through setTextViewTextSize with values cut to
                // int; older versions call setTextSize with the exact float, which TextView also
                // treats as sp. For fontSize 11, title 14.67 becomes 14, day 18.86 becomes 18,
                // weekday and month 9.17 become 9, and description stays 11.
                if (Build.VERSION.SDK_INT >= 16) {
                    rv.setTextViewTextSize(ViewIds.titleText, TypedValue.COMPLEX_UNIT_SP, (int) (fontSize + fontSize / 3));
                    if (singleLine) {
                        rv.setTextViewTextSize(ViewIds.timeText, TypedValue.COMPLEX_UNIT_SP, (int) (fontSize + fontSize / 3));
                    } else {
                        rv.setTextViewTextSize(ViewIds.timeText, TypedValue.COMPLEX_UNIT_SP, (int) fontSize);
                    }
                    rv.setTextViewTextSize(ViewIds.descriptionText, TypedValue.COMPLEX_UNIT_SP, (int) fontSize);
                    rv.setTextViewTextSize(ViewIds.dayText, TypedValue.COMPLEX_UNIT_SP, (int) (fontSize + fontSize * 5.0f / 7f));
                    rv.setTextViewTextSize(ViewIds.weekdayText, TypedValue.COMPLEX_UNIT_SP, (int) (fontSize - fontSize / 6));
                    rv.setTextViewTextSize(ViewIds.monthText, TypedValue.COMPLEX_UNIT_SP, (int) (fontSize - fontSize / 6));
                } else {
                    rv.setFloat(ViewIds.titleText, "setTextSize", fontSize + fontSize / 3);
                    if (singleLine) {
                        rv.setFloat(ViewIds.timeText, "setTextSize", fontSize + fontSize / 3);
                    } else {
                        rv.setFloat(ViewIds.timeText, "setTextSize", fontSize);
                    }
                    rv.setFloat(ViewIds.descriptionText, "setTextSize", fontSize);
                    rv.setFloat(ViewIds.dayText, "setTextSize", fontSize + fontSize * 5.0f / 7f);
                    rv.setFloat(ViewIds.weekdayText, "setTextSize", fontSize - fontSize / 6);
                    rv.setFloat(ViewIds.monthText, "setTextSize", fontSize - fontSize / 6);
                }
                // Kind 0 rows take the header from the event's own start and kind 3 rows from the
                // walked day stored in itemMaps; kinds 1 and 4 clear it so only a day's first row
                // shows a date.
                if (viewTypes == null || (int) viewTypes.get(position) == 0) {
                    rv.setTextViewText(ViewIds.weekdayText, weekdayFormat
                            .format(event.getStartCalendar().getTime()));
                    rv.setTextViewText(ViewIds.dayText,
                            String.valueOf(event.getStartCalendar()
                                    .get(Calendar.DAY_OF_MONTH)));
                    rv.setTextViewText(ViewIds.monthText, monthFormat
                            .format(event.getStartCalendar().getTime()));
                } else if ((int) viewTypes.get(position) == 2) {
                    HashMap<String, String> itemMap = itemMaps.get(position);
                    rv.setTextViewText(ViewIds.weekdayText, itemMap.get("weekday"));
                    rv.setTextViewText(ViewIds.dayText, itemMap.get("day"));
                    rv.setTextViewText(ViewIds.monthText, itemMap.get("month"));
                } else if ((int) viewTypes.get(position) == 3) {
                    HashMap<String, String> itemMap = itemMaps.get(position);
                    rv.setTextViewText(ViewIds.weekdayText, itemMap.get("weekday"));
                    rv.setTextViewText(ViewIds.dayText, itemMap.get("day"));
                    rv.setTextViewText(ViewIds.monthText, itemMap.get("month"));
                } else {
                    rv.setTextViewText(ViewIds.weekdayText, "");
                    rv.setTextViewText(ViewIds.dayText, "");
                    rv.setTextViewText(ViewIds.monthText, "");
                }
                // The day tint follows the weekday of the event's own start, which for ending rows
                // can differ from the walked day shown in the header.
                int cohd = 0;
                switch (event.getStartCalendar().get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SATURDAY:
                        cohd = ColorProfile.currentProfile.getSaturdayColor();
                        break;
                    case Calendar.SUNDAY:
                        cohd = ColorProfile.currentProfile.getSundayColor();
                        break;
                    default:
                        cohd = ColorProfile.currentProfile.weekday1Color;
                        break;
                }
                // Styled designs keep the weekday color's RGB but replace its alpha: 48 of 255
                // (about 19%) for design 1, 16 (about 6%) for higher designs; design 0 uses the
                // color unchanged.
                if (design != 0) {
                    // alpha according to design
                    int alpha = 16;
                    if (design == 1) {
                        alpha = 48;
                    }
                    int background = Color.argb(alpha, Color.red(cohd), Color
                            .green(cohd), Color.blue(cohd));
                    rv.setInt(ViewIds.dayBackground, "setBackgroundColor",
                            background);
                } else {
                    rv.setInt(ViewIds.dayBackground, "setBackgroundColor", cohd);
                }
                // The title falls back to the color key, then to the untitled string; the last
                // fallback applies only when the color key is null.
                String countdownText = event.getDisplayTitle();
                if (countdownText == null || countdownText.length() == 0) {
                    countdownText = event.getColorKey();
                    if (countdownText == null) {
                        countdownText = context
                                .getString(StringIds.untitled);
                    }
                }
                // With hideBetweenEvents, all-day events longer than two days get a suffix: start
                // on rows flagged during loading, continued on any other such row.
                if (hideBetweenEvents && event.allDay && event.getDays() > 2) {
                    if (continuationFlags.containsKey(position)) {
                        countdownText += " (" + context.getString(StringIds.multiDayStart) + ")";
                    } else {
                        countdownText += " (" + context.getString(StringIds.multiDayContinued) + ")";
                    }
                }
                rv.setTextViewText(ViewIds.titleText, countdownText);
                if (eventStore != null) {
                    // Lightening applies only to styled designs with the lighten option; when
                    // there is no store, no title color is set and the layout's default stays.
                    if (design > 0 && lighten) {
                        rv.setTextColor(ViewIds.titleText, ColorProfile.lightenColor(event.resolveColor(eventStore)));
                    } else {
                        rv.setTextColor(ViewIds.titleText, event.resolveColor(eventStore));
                    }
                }
                String countdownDurationText = "";
                // Single-line rows show only a start time followed by two spaces, and only for
                // timed events within one day; nothing else goes into the time field.
                if (singleLine) {
                    if (!event.allDay && event.getDays() == 1) {
                        countdownDurationText = timeFormat.format(event.getStartCalendar()
                                .getTime()) + "  ";
                    }
                } else {
                    // A one-day all-day event leaves the text empty here, so only a location can
                    // fill it.
                    if (event.allDay) {
                        if (event.getDays() > 1) {
                            // The end is moved back one day because an all-day end marks the day
                            // after the last one: a start on day N with an end on day N+3 prints N
                            // to N+2. The shared formatter is cloned so that setting UTC on the
                            // copy leaves dateFormat in the default zone for timed events.
                            Calendar endCalClone = (Calendar) event.getEndCalendar().clone();
                            endCalClone.add(Calendar.DAY_OF_YEAR, -1);
                            SimpleDateFormat utcDateFormat = (SimpleDateFormat) dateFormat.clone();
                            utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            countdownDurationText = context.getResources().getString(StringIds.allDay) +
                                    " (" + utcDateFormat.format(event.getStartCalendar().getTime()) +
                                    " - " + utcDateFormat.format(endCalClone.getTime()) + ")";
                        }
                    } else {
                        // Timed events spanning days show the start time, then the end's date and
                        // time; a same-day event shows start - end, or only the start when the
                        // duration is zero.
                        if (event.getDays() > 1) {
                            countdownDurationText = timeFormat.format(event
                                    .getStartCalendar().getTime())
                                    + " - "
                                    + dateFormat.format(event.getEndCalendar().getTime())
                                    + " "
                                    + timeFormat.format(event.getEndCalendar().getTime());
                        } else {
                            countdownDurationText = timeFormat.format(event
                                    .getStartCalendar().getTime()) + (event.getDurationSeconds() > 0 ? " - " +
                                    timeFormat.format(event.getEndCalendar().getTime()) : "");
                        }
                    }
                    // The location is joined with " / " only when a time text comes before it.
                    if (event.getLocation().length() > 0) {
                        if (countdownDurationText.length() > 0) {
                            countdownDurationText += " / ";
                        }
                        countdownDurationText += event.getLocation();
                    }
                }
                rv.setTextViewText(ViewIds.timeText, countdownDurationText);
                // The description is set only for multi-line layouts.
                if (!singleLine) {
                    rv.setTextViewText(ViewIds.descriptionText, event.getDescription());
                }
                rv.setInt(ViewIds.calendarColorBar, "setBackgroundColor",
                        event.calendar.getColor());

                // The icon bitmap is set only on API 16 and up.
                if (Build.VERSION.SDK_INT >= 16) {
                    Bitmap bitmap = event.getIcon(eventStore);
                    rv.setImageViewBitmap(ViewIds.eventIcon, bitmap);
                }

                // The host merges this fill-in intent with the list's pending-intent template. It
                // targets this package's launcher activity, whose class name suffix depends on
                // whether the package name equals the fixed one checked here, and it asks for the
                // agenda view at the event's start.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                if (context.getPackageName().equalsIgnoreCase(
                        "de.meldaza.personalcalendar")) {
                    intent.setComponent(new ComponentName(context
                            .getPackageName(), context.getPackageName()
                            + ".PersonalCalendar"));
                } else {
                    intent.setComponent(new ComponentName(context
                            .getPackageName(), context.getPackageName()
                            + ".PersonalCalendarFree"));
                }
                intent.putExtra("calendarView", "AgendaView");
                intent.putExtra("selectedDate", event.getStartCalendar().getTimeInMillis());
                rv.setOnClickFillInIntent(ViewIds.itemRoot, intent);
            }
        } catch (Resources.NotFoundException e) {
            ErrorLogger.log(e);
        }
        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // Five covers the row kind codes 0 to 4.
        return 5;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        // Called by the widget host when the list data is invalidated; a full reload replaces
        // every row.
        loadEvents();
    }
}
