/*
 * Builds the task list when constructed and again on each onDataSetChanged, storing it sorted by
 * end time. getViewAt turns one list entry into a row, styled by the intent extras design, lighten
 * and fontsize. Each row carries a fill-in intent that opens the app's launcher activity with the
 * tasks view requested. The task list and the event store are shared state and are both replaced
 * on every load.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.meldaza.personalcalendar.view.CalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ColorProfile;
import unnamed.ResourceIds;
import unnamed.StringIds;
import unnamed.ViewIds;

/**
 * RemoteViewsFactory providing the list view data for the tasks widget: the tasks of the window
 * two months before to two months after today, ordered by their end, as the tasks view lists them.
 */
@SuppressLint("NewApi")
public class TasksRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Formats the end as a two-digit day, month and year followed by the time on a 24-hour clock.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");

    private Context context;
    private CalendarStore eventStore;
    private ArrayList<CalendarEvent> tasks = new ArrayList<CalendarEvent>();
    /**
     * 0 picks the plain layout and any other value the styled one; above 1 the row background is
     * transparent, and at exactly 3 the time and description text is black.
     */
    private int design;
    private boolean lighten;
    private float fontSize = 11;

    public TasksRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        new ColorProfile(context);
        this.design = intent.getIntExtra("design", 0);
        this.lighten = intent.getBooleanExtra("lighten", false);
        // The font size arrives as an int extra and is kept as a float so that the title size can
        // be computed from it.
        this.fontSize = intent.getIntExtra("fontsize", 11);
        // Loading in the constructor means getCount already has the data before the host first
        // asks for it.
        loadTasks();
    }

    private void loadTasks() {
        tasks.clear();
        // A new store is created on every load, and getViewAt resolves colours against it, so rows
        // always match the latest load.
        eventStore = new CalendarStore();
        eventStore.initialize(context);
        Calendar rangeStart = Calendar.getInstance();
        rangeStart.set(Calendar.HOUR_OF_DAY, 0);
        rangeStart.set(Calendar.MINUTE, 0);
        rangeStart.set(Calendar.SECOND, 0);
        rangeStart.set(Calendar.MILLISECOND, 0);
        // The window starts at midnight two months before today; rangeEnd, four months after that,
        // ends two months after today.
        rangeStart.add(Calendar.MONTH, -2);
        Calendar rangeEnd = (Calendar) rangeStart.clone();
        rangeEnd.add(Calendar.MONTH, 4);
        // This runs before eventsByKey is read, so the map is read only after the window has been
        // passed to the store.
        CalendarView.ensureEventRange(rangeStart.getTimeInMillis(), rangeEnd.getTimeInMillis(), eventStore);
        boolean showFinishedTasks = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("taskView_showFinishedTasks", false);
        // keyed by end time plus a running index, so tasks ending at the same time are all kept
        TreeMap<Long, CalendarEvent> sorted = new TreeMap<Long, CalendarEvent>();
        // Adding a running index keeps keys distinct: two tasks that both end at time T get the
        // keys T+100 and T+101 and stay in iteration order, whereas equal keys would make the
        // second put overwrite the first.
        int index = 100;
        for (Object o : eventStore.eventsByKey.values()) {
            CalendarEvent event = (CalendarEvent) o;
            // Null entries are skipped; when finished tasks are hidden, which is the default,
            // events whose matchesRepeatRule() is true are skipped as well.
            if (event != null && !(event.matchesRepeatRule() && !showFinishedTasks)) {
                sorted.put(event.getEndMillis() + index++, event);
            }
        }
        // TreeMap values come out in ascending key order, so the list runs from the earliest end
        // to the latest.
        tasks.addAll(sorted.values());
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The layout follows design: 0 uses agendaItem and any other value uses agendaItemStyled.
        RemoteViews rv = new RemoteViews(context.getPackageName(), design == 0 ? ResourceIds.agendaItem : ResourceIds.agendaItemStyled);
        // A position past the list, for example after a reload shortened it, gets an empty row
        // rather than an IndexOutOfBoundsException.
        if (position >= tasks.size()) {
            return rv;
        }
        CalendarEvent task = tasks.get(position);
        if (design > 1) {
            // The colour 0 is fully transparent.
            rv.setInt(ViewIds.itemRoot, "setBackgroundColor", 0);
            if (design == 3) {
                rv.setTextColor(ViewIds.timeText, Color.BLACK);
                rv.setTextColor(ViewIds.descriptionText, Color.BLACK);
            }
        }
        // The title is a third larger and the result is truncated to whole sp: fontsize 12 gives
        // 16, and 11 gives 14.67, which becomes 14.
        rv.setTextViewTextSize(ViewIds.titleText, TypedValue.COMPLEX_UNIT_SP, (int) (fontSize + fontSize / 3));
        rv.setTextViewTextSize(ViewIds.timeText, TypedValue.COMPLEX_UNIT_SP, (int) fontSize);
        rv.setTextViewTextSize(ViewIds.descriptionText, TypedValue.COMPLEX_UNIT_SP, (int) fontSize);
        String title = task.getDisplayTitle();
        if (title == null || title.length() == 0) {
            title = context.getString(StringIds.untitled);
        }
        rv.setTextViewText(ViewIds.titleText, title);
        int color = task.resolveColor(eventStore);
        // Lightening is applied only when lighten is set and a styled design is in use.
        rv.setTextColor(ViewIds.titleText, design > 0 && lighten ? ColorProfile.lightenColor(color) : color);
        // The row shows the task's end time, which is the same value the list is sorted by.
        rv.setTextViewText(ViewIds.timeText, dateFormat.format(task.getEndCalendar().getTime()));
        rv.setTextViewText(ViewIds.descriptionText, task.getDescription());
        // Without a calendar, the colour bar keeps its colour from the layout.
        if (task.calendar != null) {
            rv.setInt(ViewIds.calendarColorBar, "setBackgroundColor", task.calendar.getColor());
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity class depends on the running package: an exact match, ignoring case, with
        // the package compared here gets ".PersonalCalendar", and any other package gets
        // ".PersonalCalendarFree".
        intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName()
                + (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar") ? ".PersonalCalendar" : ".PersonalCalendarFree")));
        intent.putExtra("calendarView", "TasksView");
        // The fill-in intent is merged into the pending-intent template of the collection view
        // when the row is tapped.
        rv.setOnClickFillInIntent(ViewIds.itemRoot, intent);
        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, one for each of the two layouts that getViewAt can pick.
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are list positions, and these shift whenever a reload changes the list.
        return false;
    }

    @Override
    public void onDataSetChanged() {
        // Rebuilds both the store and the sorted list, so getCount and getViewAt reflect the new
        // data afterwards.
        loadTasks();
    }
}
