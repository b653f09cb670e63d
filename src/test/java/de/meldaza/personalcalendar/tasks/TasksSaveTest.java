package de.meldaza.personalcalendar.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.service.GoogleTaskListsProvider;
import de.meldaza.personalcalendar.service.GoogleTasksProvider;
import de.meldaza.personalcalendar.utils.EventListAdapter3;
import de.meldaza.personalcalendar.view.TasksView2;

import org.dmfs.tasks.OpenTasksProviderStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

import unnamed.CalendarAccount;
import unnamed.CalendarEvent;
import unnamed.CalendarStore;

/** A task saved through the store reaches its source's provider, and the tasks view (mode 9) lists it. */
@RunWith(RobolectricTestRunner.class)
public class TasksSaveTest {
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AppFixture.localCalendar(ctx, "Mine");
        Robolectric.setupContentProvider(GoogleTasksProvider.class, "de.meldaza.personalcalendar.tasks");
        Robolectric.setupContentProvider(GoogleTaskListsProvider.class, "de.meldaza.personalcalendar.tasklists");
        Robolectric.setupContentProvider(OpenTasksProviderStandIn.class, OpenTasksProviderStandIn.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("lastView", 9)
                .putBoolean("taskView_showGoogleTasks", true).putBoolean("taskView_showOpenTasks", true).commit();
        ContentValues list = new ContentValues();
        list.put("sync_id", "L1");
        list.put("title", "Home");
        ctx.getContentResolver().insert(GoogleTaskListsProvider.CONTENT_URI, list);
    }

    private static CalendarEvent task(int kind, CalendarAccount account, String title, String list) {
        long day = System.currentTimeMillis() / 86400000L * 86400000L + kind * 86400000L; // (the views key tasks by id and start)
        CalendarEvent e = new CalendarEvent(-1, account, title, day, day + 86400000L, true, "", "", "UTC", null, null, null,
                "", null, null, 0L, 0, 0, null, 0, null, true, false, false);
        e.localOnly = true;
        e.repeatKind = kind;
        e.uid = list;
        return e;
    }

    private String row(String uri, int id, String columns) {
        Cursor c = ctx.getContentResolver().query(Uri.parse(uri + "/" + id), columns.split(","), null, null, null);
        c.moveToFirst();
        String s = c.getString(0) + " " + c.getString(1);
        c.close();
        return s;
    }

    private static ListView list(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TasksView2 tasksView(View v) {
        while (v != null && !(v instanceof TasksView2)) {
            v = (View) v.getParent();
        }
        return (TasksView2) v;
    }

    @Test
    public void savedTasksReachTheirProvidersAndTheTasksView() throws Exception {
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        PersonalCalendarMain.eventStore.createTaskListAdapter(); // the task accounts, as the task editor lists them
        CalendarEvent google = task(2, CalendarStore.getPrimaryCalendar(), "Shop", "L1");
        int id = PersonalCalendarMain.eventStore.saveEventNow(google);
        google.title = "Shop more";
        PersonalCalendarMain.eventStore.saveEvent(google, -1);
        assertEquals("Shop more needsAction", row("content://de.meldaza.personalcalendar.tasks/tasks", id, "title,status"));
        CalendarEvent open = task(3, CalendarStore.getSecondaryCalendar(), "Mow", "");
        int openId = PersonalCalendarMain.eventStore.saveEventNow(open);
        open.url = String.valueOf(openId);
        open.repeatValue = 2;
        PersonalCalendarMain.eventStore.saveEvent(open, -1);
        assertEquals("Mow 2", row("content://org.dmfs.tasks/tasks", openId, "title,status"));

        PersonalCalendarMain.eventStore.loadEvents(main);
        PersonalCalendarMain.eventStore.eventsLoadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list(main.findViewById(android.R.id.content));
        tasksView(listView).loadTasks();
        TreeSet<String> shown = new TreeSet<>();
        for (Object o : ((EventListAdapter3) listView.getAdapter()).events) {
            CalendarEvent e = (CalendarEvent) o;
            shown.add(e.repeatKind + " " + e.title + " " + e.subtitle);
        }
        // the completed OpenTasks task is left out (taskView_showFinishedTasks is off)
        assertEquals("[2 Shop more Home]", shown.toString());
    }
}
