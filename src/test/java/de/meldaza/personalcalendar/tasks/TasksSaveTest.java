/*
 * Drives the task editor and the main activity under Robolectric against the app's Google tasks
 * provider, an org.dmfs.tasks provider and the local calendar, then reads the written rows back
 * through the content resolver. Each edit opens CalendarTaskActivity with the extras that
 * PersonalCalendarMain.fillEventExtras writes, fills in a title and a state, presses the save
 * button and passes the activity's result to the main, so the app's own write path runs. Tasks to
 * edit come from the shared PersonalCalendarMain.eventStore, which a started main fills; loaded
 * waits for that load before it searches. The store and preferences are app-wide statics, so each
 * test sets up its providers and preferences before starting the main.
 */
package de.meldaza.personalcalendar.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.CalendarTaskActivity;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.service.GoogleTaskListsProvider;
import de.meldaza.personalcalendar.utils.EventListAdapter3;
import de.meldaza.personalcalendar.view.TasksView2;

import org.dmfs.tasks.OpenTasksProviderStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.TreeSet;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ViewIds;

/** Tasks edited in the task editor are saved to their source's provider, and the tasks view (mode 9) lists them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TasksSaveTest.RealTabHost.class, TasksSaveTest.RealTabSpec.class })
public class TasksSaveTest {

    @Before
    public void runBackgroundTasksInline() {
        // the app's loads, on their threads, fill the store's maps while the main thread reads them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** the editor's tabs run on the real TabHost */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Registered with RealTabHost in @Config; having no shadowed methods, it lets TabSpec's real
    // code run in place of Robolectric's own TabSpec shadow.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Robolectric's application, used by every helper so that inserts, queries and the activities
    // share one content resolver and one set of preferences.
    Context ctx = RuntimeEnvironment.getApplication();

    // Takes column/value pairs in turn (kv[0] a column, kv[1] its value, and so on), and every
    // value goes in through String.valueOf, so numbers such as dtstart reach the provider as text.
    // Returns the new row's URI, which the tests keep so they can read the row back.
    private Uri insert(String uri, Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return ctx.getContentResolver().insert(Uri.parse(uri), v);
    }

    // Reads the first row at uri and joins its first two requested columns with one space, e.g.
    // "title,status" gives "Shop more needsAction"; at least two columns must be named.
    private String row(String uri, String columns) {
        Cursor c = ctx.getContentResolver().query(Uri.parse(uri), columns.split(","), null, null, null);
        c.moveToFirst();
        String s = c.getString(0) + " " + c.getString(1);
        c.close();
        return s;
    }

    /** the tasks the store loads from the sources (the main starts this load), by title */
    private CalendarEvent loaded(String title) throws Exception {
        // Blocks on the store's load future, then runs what the load posted to the main looper, so
        // eventsByKey holds the finished load before it is searched.
        PersonalCalendarMain.eventStore.eventsLoadTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Linear scan in which the first event with an equal title wins; null comes back when none
        // matches, and loaded("") is called only to wait for a reload.
        for (Object o : PersonalCalendarMain.eventStore.eventsByKey.values()) {
            if (((CalendarEvent) o).title.equals(title)) {
                return (CalendarEvent) o;
            }
        }
        return null;
    }

    /** opens the task editor as the main does, sets title and state, saves, hands the result to the main */
    private void edit(CalendarEvent task, String title, int state) {
        // Targets the editor by class name under the app's package, as the main's own start does,
        // and fillEventExtras copies the task's fields into the extras.
        Intent intent = new Intent().setComponent(new ComponentName(ctx.getPackageName(), ctx.getPackageName() + ".CalendarTaskEdit"));
        PersonalCalendarMain.fillEventExtras(intent, task, -1);
        save(editor(intent), title, state);
    }

    private static CalendarTaskActivity editor(Intent intent) {
        // setup() runs create, start and resume; the 200 ms idle then lets the editor's delayed
        // posts run before the test types into its fields.
        CalendarTaskActivity editor = Robolectric.buildActivity(CalendarTaskActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return editor;
    }

    private static void save(CalendarTaskActivity editor, String title, int state) {
        ((EditText) editor.findViewById(ViewIds.titleField)).setText(title);
        ((Spinner) editor.findViewById(ViewIds.taskStateSpinner)).setSelection(state);
        // The click on ruleEditButton performs the save and sets the editor's result code and
        // intent, which are handed on with view mode 9, the tasks view.
        editor.findViewById(ViewIds.ruleEditButton).performClick();
        PersonalCalendarMain.onEventEditResult(editor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent(), 9);
    }

    @Test
    public void editedTasksReachTheirProvidersAndTheTasksView() throws Exception {
        AppFixture.localCalendar(ctx, "Mine");
        Robolectric.setupContentProvider(GoogleTaskListsProvider.class, "de.meldaza.personalcalendar.tasklists");
        Robolectric.setupContentProvider(OpenTasksProviderStandIn.class, OpenTasksProviderStandIn.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("lastView", 9)
                .putBoolean("taskView_showGoogleTasks", true).putBoolean("taskView_showOpenTasks", true).commit();
        // Midnight UTC of the current day: integer division by one day's milliseconds drops the
        // time of day, e.g. 90000000 becomes 86400000.
        long today = System.currentTimeMillis() / 86400000L * 86400000L;
        insert("content://de.meldaza.personalcalendar.tasklists/tasklists", "sync_id", "L1", "title", "Home");
        String google = insert("content://de.meldaza.personalcalendar.tasks/tasks", "tasklist", "L1", "title", "Shop",
                "status", "needsAction").toString();
        // The new list's id is the URI's last segment, and it becomes the OpenTasks task's
        // list_id.
        String list = insert("content://org.dmfs.tasks/tasklists", "list_name", "Garden").getLastPathSegment();
        // (the store keys tasks by id and start: the OpenTasks task is due another day)
        String open = insert("content://org.dmfs.tasks/tasks", "list_id", list, "title", "Mow", "dtstart", today + 86400000L,
                "due", today + 86400000L, "is_allday", 1, "tz", "UTC").toString();
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();

        // State 0 leaves the Google task open, so its status is still needsAction after the title
        // change.
        edit(loaded("Shop"), "Shop more", 0);
        assertEquals("Shop more needsAction", row(google, "title,status"));
        // The OpenTasks row takes the editor's state number as its status.
        edit(loaded("Mow"), "Mow", 2);
        assertEquals("Mow 2", row(open, "title,status"));
        // a task deleted in OpenTasks in the meantime: its save fails, and the main says so
        CalendarEvent mow = loaded("Mow");
        ctx.getContentResolver().delete(Uri.parse(open), null, null);
        edit(mow, "Mow", 2);
        assertEquals("Error writing event!", ShadowToast.getTextOfLatestToast());

        // a new task from the menu, given to Google Tasks in the editor's calendar spinner
        shadowOf(main).clickMenuItem(2);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        CalendarTaskActivity editor = editor(started);
        ((EditText) editor.findViewById(ViewIds.titleField)).setText("Call");
        Spinner calendars = (Spinner) editor.findViewById(ViewIds.calendarSpinner);
        for (int i = 0; i < calendars.getCount(); i++) {
            // Compared by identity, so only the entry that is the very object
            // CalendarStore.getPrimaryCalendar() returns gets selected.
            if (calendars.getItemAtPosition(i) == CalendarStore.getPrimaryCalendar()) {
                calendars.setSelection(i);
            }
        }
        // Lets the spinner's selection handling, posted to the main looper, run before the save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        editor.findViewById(ViewIds.ruleEditButton).performClick();
        // receiveResult delivers the result through the main's onActivityResult, not through
        // onEventEditResult directly as save does.
        shadowOf(main).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The new task is the tasks table's second row, so its URI is the first task's URI with /1
        // replaced by /2.
        assertEquals("Call needsAction", row(google.replace("/1", "/2"), "title,status"));
        // due on the day it was made for
        assertEquals("Call " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T00:00:00.000Z",
                row(google.replace("/1", "/2"), "title,due"));

        // Reloads the store so that it holds the new and edited tasks; loaded("") then only waits
        // for that load.
        PersonalCalendarMain.eventStore.loadEvents(main);
        loaded("");
        ListView listView = (ListView) main.findViewById(ViewIds.tasks_List);
        View tasksView = listView;
        // Walks up from the list to the enclosing TasksView2, which reloads its tasks into the
        // list's adapter.
        while (!(tasksView instanceof TasksView2)) {
            tasksView = (View) tasksView.getParent();
        }
        ((TasksView2) tasksView).loadTasks();
        TreeSet<String> shown = new TreeSet<>();
        for (Object o : ((EventListAdapter3) listView.getAdapter()).events) {
            CalendarEvent e = (CalendarEvent) o;
            // Each entry is repeatKind, title and subtitle; the Google task's subtitle is its list
            // title Home, and the new task's subtitle is empty. The TreeSet makes the comparison
            // independent of list order.
            shown.add(e.repeatKind + " " + e.title + " " + e.subtitle);
        }
        // the completed OpenTasks task is left out (taskView_showFinishedTasks is off)
        assertEquals("[2 Call , 2 Shop more Home]", shown.toString());
    }

    @Test
    public void aGoogleTaskSavedUnchangedWestOfUtcKeepsItsDueDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // In America/New_York, midnight UTC falls on the evening before in local time, so a due
        // date passed through local time would land a day early. The finally block restores the
        // default zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            AppFixture.localCalendar(ctx, "Mine");
            Robolectric.setupContentProvider(GoogleTaskListsProvider.class, "de.meldaza.personalcalendar.tasklists");
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("lastView", 9)
                    .putBoolean("taskView_showGoogleTasks", true).commit();
            insert("content://de.meldaza.personalcalendar.tasklists/tasklists", "sync_id", "L1", "title", "Home");
            String google = insert("content://de.meldaza.personalcalendar.tasks/tasks", "tasklist", "L1", "title", "Shop",
                    "status", "needsAction", "due", "2026-07-01T00:00:00.000Z").toString();
            Robolectric.buildActivity(PersonalCalendarMain.class).setup();

            // Saved with title and state unchanged; the due string read back must equal the one
            // inserted.
            edit(loaded("Shop"), "Shop", 0);
            assertEquals("Shop 2026-07-01T00:00:00.000Z", row(google, "title,due"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void newCalendarTasksKeepTheirStateThroughANewStart() {
        AppFixture.localCalendar(ctx, "Mine");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("lastView", 9)
                .putBoolean("taskView_showFinishedTasks", true).commit();
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        // Each pair is a title and the state's text as the editor's state spinner lists it.
        for (String[] task : new String[][] {{"Pay rent", "Completed"}, {"Buy milk", "In progress"}}) {
            shadowOf(main).clickMenuItem(2);
            Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
            CalendarTaskActivity editor = editor(started);
            ((EditText) editor.findViewById(ViewIds.titleField)).setText(task[0]);
            Spinner states = (Spinner) editor.findViewById(ViewIds.taskStateSpinner);
            for (int i = 0; i < states.getCount(); i++) {
                // Selected by its text, so the test does not depend on the spinner's positions.
                if (states.getItemAtPosition(i).equals(task[1])) {
                    states.setSelection(i);
                }
            }
            editor.findViewById(ViewIds.ruleEditButton).performClick();
            shadowOf(main).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        }
        // the state is stored one-based
        Cursor states = ctx.getContentResolver().query(CalendarContract.ExtendedProperties.CONTENT_URI, new String[] {"value"},
                "name=?", new String[] {"Xtaskstate"}, "value");
        StringBuilder stored = new StringBuilder();
        while (states.moveToNext()) {
            stored.append(states.getString(0)).append(' ');
        }
        states.close();
        // Pay rent, handed to the editor below as state 2, is stored as 3, so Buy milk is the one
        // stored as 2.
        assertEquals("2 3 ", stored.toString());
        assertEquals("[Buy milk open, Pay rent done]", tasks(main));

        // A second main over the same rows shows that the states are read back from storage and
        // not kept from the first activity.
        main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        assertEquals("[Buy milk open, Pay rent done]", tasks(main));
        ListView list = (ListView) main.findViewById(ViewIds.tasks_List);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CalendarEvent) list.getAdapter().getItem(i)).title.equals("Pay rent")) {
                // Clicking the row starts the editor for that task, and its taskState extra
                // carries the zero-based state.
                list.performItemClick(null, i, i);
            }
        }
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("taskState", -1));
        // finished tasks hidden
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("taskView_showFinishedTasks", false).commit();
        // With finished tasks hidden, a new main lists only the task that tasks() marks open.
        assertEquals("[Buy milk open]", tasks(Robolectric.buildActivity(PersonalCalendarMain.class).setup().get()));
    }

    /** the tasks the tasks view lists, each with its state as the view draws it */
    private static String tasks(PersonalCalendarMain main) {
        // Runs pending main-looper work so that the list's adapter holds the loaded tasks.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) main.findViewById(ViewIds.tasks_List);
        TreeSet<String> shown = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CalendarEvent task = (CalendarEvent) list.getAdapter().getItem(i);
            // A task is marked done when matchesRepeatRule() returns true for it and open
            // otherwise; the TreeSet sorts the entries by title.
            shown.add(task.title + (task.matchesRepeatRule() ? " done" : " open"));
        }
        return shown.toString();
    }
}
