/*
 * Loads tasks from three providers through CalendarStore.loadTasks and checks what each source
 * turns into. setUp registers the calendar provider, whose device task tables make up the first
 * source. It also registers the app's own task and task-list providers as the second source and
 * the org.dmfs.tasks provider as the third, then turns on the two preferences that show the latter
 * two. load hands the store's own maps to loadTasks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.service.GoogleTaskListsProvider;
import de.meldaza.personalcalendar.service.GoogleTasksProvider;

import org.dmfs.tasks.OpenTasksProviderStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

/** The three task sources (Samsung sync tasks, the app's Google task tables, OpenTasks) loaded by the store. */
@RunWith(RobolectricTestRunner.class)
public class TaskSourcesTest {
    static final long DUE = 1767225600000L; // 2026-01-01 00:00 UTC

    Context ctx;
    ContentResolver cr;
    CalendarStore store;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        cr = CalendarFixture.register();
        Robolectric.setupContentProvider(GoogleTasksProvider.class, "de.meldaza.personalcalendar.tasks");
        Robolectric.setupContentProvider(GoogleTaskListsProvider.class, "de.meldaza.personalcalendar.tasklists");
        Robolectric.setupContentProvider(OpenTasksProviderStandIn.class, OpenTasksProviderStandIn.AUTHORITY);
        ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("taskView_showGoogleTasks", true)
                .putBoolean("taskView_showOpenTasks", true).commit();
        store = new CalendarStore();
        store.initialize(ctx);
    }

    /**
     * Builds a row from alternating column names and values, each stored as text through
     * String.valueOf, and returns the new row's URI so its id can be reused.
     */
    private Uri insert(String uri, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return cr.insert(Uri.parse(uri), v);
    }

    private ArrayList<CalendarEvent> load() {
        return store.loadTasks(null, new TreeMap[] { store.eventsByStart, store.recurringEvents, store.endEvents },
                store.eventCounts, store.seenEvents, new HashMap[] { store.calendarNames, store.calendarColors,
                        store.calendarOwners, store.calendarAccounts }, store.eventsByTime, store.categoryTotals);
    }

    @Test
    public void eachSourceLoadsItsTasksWithListAndState() {
        String cal = "content://com.android.calendar/";
        // The device task reaches its account through _sync_account_key 7 and its group by row id;
        // the group's name becomes the subtitle.
        long account = Long.parseLong(insert(cal + "TasksAccounts", "displayName", "Exchange", "_sync_account", "me@work",
                "_sync_account_type", "com.android.exchange", "_sync_account_key", 7).getLastPathSegment());
        String group = insert(cal + "taskGroup", "_accountId", account, "groupName", "Work").getLastPathSegment();
        insert(cal + "syncTasks", "accountKey", 7, "groupId", group, "subject", "Report", "due_date", DUE, "complete", 1);
        insert("content://de.meldaza.personalcalendar.tasklists/tasklists", "sync_id", "L1", "title", "Home");
        // This task's due time is text, and the assertion shows that it resolves to the same
        // instant as DUE.
        insert("content://de.meldaza.personalcalendar.tasks/tasks", "sync_id", "T1", "tasklist", "L1", "title", "Shop",
                "due", "2026-01-01T00:00:00.000Z", "status", "needsAction");
        String list = insert("content://org.dmfs.tasks/tasklists", "list_name", "Garden").getLastPathSegment();
        insert("content://org.dmfs.tasks/tasks", "list_id", list, "title", "Mow", "dtstart", DUE, "due", DUE,
                "is_allday", 1, "status", 2, "tz", "UTC");

        TreeSet<String> seen = new TreeSet<>();
        for (CalendarEvent e : load()) {
            // repeatKind tells the sources apart (1 device, 2 app, 3 org.dmfs.tasks) and the test
            // reads matchesRepeatRule() as the done flag. The TreeSet orders the lines by that
            // leading digit.
            seen.add(e.repeatKind + " " + e.title + " (" + e.subtitle + ") " + (e.matchesRepeatRule() ? "done" : "open")
                    + " " + (e.startMillis == DUE));
        }
        assertEquals("[1 Report (Work) done true, 2 Shop (Home) open true, 3 Mow (Garden) done true]", seen.toString());
    }

    @Test
    public void deletingATaskRemovesItFromItsSource() {
        String cal = "content://com.android.calendar/";
        insert(cal + "TasksAccounts", "displayName", "Exchange", "_sync_account", "me@work",
                "_sync_account_type", "com.android.exchange", "_sync_account_key", 7);
        Uri report = insert(cal + "syncTasks", "accountKey", 7, "subject", "Report", "due_date", DUE, "complete", 0);
        String list = insert("content://org.dmfs.tasks/tasklists", "list_name", "Garden").getLastPathSegment();
        insert("content://org.dmfs.tasks/tasks", "list_id", list, "title", "Mow", "dtstart", DUE, "due", DUE,
                "is_allday", 1, "tz", "UTC");

        for (CalendarEvent e : load()) {
            PersonalCalendarMain.deleteEvent(e, -1, 0, store);
        }
        // the device task is marked deleted for its sync adapter; the OpenTasks task is gone
        Cursor c = cr.query(report, new String[] { "deleted" }, null, null, null);
        c.moveToFirst();
        // syncTasks.deleted is a text column defaulting to '0'; getInt reads the flag as 1.
        assertEquals(1, c.getInt(0));
        c.close();
        c = cr.query(Uri.parse("content://org.dmfs.tasks/tasks"), null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
