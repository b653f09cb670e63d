/*
 * Checks the Google task tree in the tasks view against GoogleTaskListsProvider,
 * GoogleTasksProvider and GoogleTaskOperationsProvider, which are resolved through the app's
 * manifest. One test counts the manifest's provider entries for the lists class. The other inserts
 * a list and two tasks, starts the main on the tasks view and drives the tree's rows: the checkbox
 * writes straight into the tasks table, while a drop writes a move into the operations table
 * instead of reordering the tasks.
 */
package de.meldaza.personalcalendar.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.service.GoogleTaskListsProvider;
import de.meldaza.personalcalendar.service.GoogleTaskOperationsProvider;
import de.meldaza.personalcalendar.service.GoogleTasksProvider;
import de.meldaza.personalcalendar.view.TasksLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.ViewIds;

/** The Google task tree in the tasks view: a checked task is completed in the tasks table, a dropped task's move is queued. */
@RunWith(RobolectricTestRunner.class)
public class TasksTreeTest {

    @Before
    public void runBackgroundTasksInline() {
        // the app's loads, on their threads, fill the store's maps while the main thread reads them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Every task goes into list L1, and its position is its sync id, so T1 orders before T2 and
     * the tree shows Shop first.
     */
    private static void task(Context ctx, String syncId, String title) {
        ContentValues v = new ContentValues();
        v.put("sync_id", syncId);
        v.put("tasklist", "L1");
        v.put("title", title);
        v.put("position", syncId);
        ctx.getContentResolver().insert(GoogleTasksProvider.CONTENT_URI, v);
    }

    /**
     * Concatenates every column of every matching row with single spaces and trims the last one; a
     * null column reads as the text null, as the queued move's new_parent does.
     */
    private static String column(Context ctx, android.net.Uri uri, String columns, String where) {
        Cursor c = ctx.getContentResolver().query(uri, columns.split(","), where, null, null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                s.append(c.getString(i)).append(' ');
            }
        }
        c.close();
        return s.toString().trim();
    }

    @Test
    public void theTaskListsProviderIsDeclaredOnce() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        int declared = 0;
        for (android.content.pm.ProviderInfo provider : ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers) {
            // Counts the entries whose class name is GoogleTaskListsProvider; a second declaration
            // under another authority would make the count 2.
            declared += provider.name.equals(GoogleTaskListsProvider.class.getName()) ? 1 : 0;
        }
        assertEquals(1, declared);
    }

    @Test
    public void checkingCompletesAndDroppingQueuesTheMove() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppFixture.localCalendar(ctx, "Mine");
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("lastView", 9)
                .putBoolean("taskView_showGoogleTasks", true).commit();
        ContentValues list = new ContentValues();
        list.put("sync_id", "L1");
        list.put("title", "Home");
        ctx.getContentResolver().insert(GoogleTaskListsProvider.CONTENT_URI, list);
        task(ctx, "T1", "Shop");
        task(ctx, "T2", "Cook");

        // the tasks view shows the calendar's tasks, then the tree of the Google list "Home"
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup sections = (ViewGroup) main.findViewById(ViewIds.tasks3_container);
        // Child 0 holds the calendar's tasks, and child 1 holds the first Google list.
        TasksLayout home = (TasksLayout) sections.getChildAt(1);
        assertEquals("Home", ((TextView) home.findViewById(ViewIds.titleText)).getText().toString());
        ViewGroup children = (ViewGroup) home.findViewById(ViewIds.childTaskList);
        assertEquals(2, children.getChildCount());

        ((CheckBox) children.getChildAt(0).findViewById(ViewIds.completedCheckBox)).setChecked(true);
        // Checking the box marks T1 completed and sets dirty to 1 in the same row.
        assertEquals("completed 1", column(ctx, GoogleTasksProvider.CONTENT_URI, "status,dirty", "sync_id='T1'"));

        View cook = children.getChildAt(1);
        // The long press starts the drag; the started and drop events then go to Cook's own row,
        // so Cook is dropped in place.
        cook.performLongClick();
        cook.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        cook.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        // One row is queued: T2 in L1, with no new parent, staying in L1 and placed after T1.
        assertEquals("T2 L1 null L1 T1", column(ctx, GoogleTaskOperationsProvider.CONTENT_URI,
                "task_syncId,tasklist,new_parent,new_tasklist,new_previous", null));
    }
}
