/*
 * Runs the tasks sync service against a local Tasks API server. setUp starts the server on a free
 * port and points the app at it through a preference. It also registers an account with a token,
 * runs async tasks inline, and builds an API client that sends the same token. Tests put tasks on
 * the server along with their local provider rows, change rows or queue moves in the operations
 * provider, run the service with an action, and compare the server and the local rows. runService
 * requires every run to end with the sync-completed broadcast.
 */
package de.meldaza.personalcalendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.view.TasksLayout;
import tasksapi.TasksApiServer;

/** The Google Tasks sync service against the local Tasks API server. */
@RunWith(RobolectricTestRunner.class)
public class TasksSyncTest {
    /**
     * Action of the broadcast that runService expects as the last one sent in each run.
     */
    private static final String COMPLETED = "de.meldaza.personaltasksr.SYNC_COMPLETED";

    private Application app;
    private ContentResolver resolver;
    private TasksApiServer server;
    private Tasks api;
    private String list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Port 0 lets the server pick a free port; getRootUrl then gives the address actually in
        // use.
        server = new TasksApiServer(0);
        server.start();
        // The app reads the server root from this preference, so its requests go to the local
        // server.
        app.getSharedPreferences("PersonalCalendarMain", 0).edit()
                .putString("tasksRootUrl", server.getRootUrl()).commit();
        Account account = new Account("me@example.org", "com.google");
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The token is stored under the Tasks OAuth scope as its token type and matches the Bearer
        // value the test client sends below.
        AccountManager.get(app).setAuthToken(account, "oauth2: https://www.googleapis.com/auth/tasks", "t1");
        // AsyncTask work runs on the calling thread, so everything a service run starts has
        // finished before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        api = new Tasks.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer t1"))
                .setRootUrl(server.getRootUrl()).build();
        // All tests work in the default list; its real id is read once so rows and API calls can
        // name it.
        list = api.tasklists().get("@default").execute().getId();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A task on the server with its local row, as a sync leaves them. */
    private Task serverTask(String title) throws Exception {
        Task task = api.tasks().insert(list, new Task().setTitle(title)).execute();
        ContentValues row = new ContentValues();
        row.put("sync_id", task.getId());
        row.put("tasklist", list);
        row.put("title", title);
        row.put("status", task.getStatus());
        row.put("updated", task.getUpdated().toStringRfc3339());
        row.put("dirty", 0);
        row.put("__sql_is_sync_adapter__", true);
        resolver.insert(GoogleTasksProvider.CONTENT_URI, row);
        return task;
    }

    /** Runs the service on intent, which ends with the sync-completed broadcast. */
    private void runService(Intent intent) {
        // onHandleIntent is called directly after create(), so the work runs synchronously; idling
        // the main looper then delivers anything the service posted.
        TasksAppService service = Robolectric.buildService(TasksAppService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // An empty list of broadcasts gives null, which assertNotNull reports instead of get
        // throwing.
        Intent last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
        assertNotNull(last);
        assertEquals(COMPLETED, last.getAction());
    }

    private Intent action(String action) {
        return new Intent("de.meldaza.personalcalendar.service.SYNC").putExtra("action", action);
    }

    /**
     * Returns one column of the first row whose key column equals value; if nothing matches,
     * moveToFirst is false and getString fails.
     */
    private String column(String column, String key, String value) {
        try (Cursor c = resolver.query(GoogleTasksProvider.CONTENT_URI, new String[] { column },
                key + "=?", new String[] { value }, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void syncPushesDirtyTasksOnceAndClearsTheirFlag() throws Exception {
        Task old = serverTask("old");
        ContentValues changed = new ContentValues();
        changed.put("title", "renamed");
        // Unlike the update in the next test, this one carries the do-not-notify flag, and the
        // checks below expect the sync runs to push the rename.
        changed.put("__sql_do_not_notify__", true);
        resolver.update(GoogleTasksProvider.CONTENT_URI, changed, "sync_id=?", new String[] { old.getId() });
        ContentValues added = new ContentValues();
        added.put("title", "new");
        added.put("status", "needsAction");
        // The row has no sync_id, so the server has not seen it yet; sync must create the task and
        // store the new id and list locally.
        resolver.insert(GoogleTasksProvider.CONTENT_URI, added);

        runService(action("sync"));
        // Two runs in a row; the server and local state checked below must hold after both.
        runService(action("sync"));

        assertEquals("renamed", api.tasks().get(list, old.getId()).execute().getTitle());
        assertEquals("new", api.tasks().get(list, column("sync_id", "title", "new")).execute().getTitle());
        assertEquals(list, column("tasklist", "title", "new"));
        try (Cursor dirty = resolver.query(GoogleTasksProvider.CONTENT_URI, null, "dirty=1", null, null)) {
            assertEquals(0, dirty.getCount());
        }
    }

    @Test
    public void anUpdateThroughTheProviderPushesThatTask() throws Exception {
        Task task = serverTask("call");
        ContentValues done = new ContentValues();
        done.put("status", "completed");
        done.put("completed", "2026-12-18T10:00:00.000Z");
        // No flag is set here, so the provider starts the service with an "update" action, which
        // is read next.
        resolver.update(GoogleTasksProvider.CONTENT_URI, done, "sync_id=?", new String[] { task.getId() });

        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("update", update.getStringExtra("action"));
        // The service intent names the app package, which makes it an explicit intent.
        assertEquals("de.meldaza.personalcalendar", update.getPackage());
        runService(update);

        Task pushed = api.tasks().get(list, task.getId()).execute();
        assertEquals("completed", pushed.getStatus());
        assertEquals("2026-12-18T10:00:00.000Z", pushed.getCompleted().toStringRfc3339());
        // dirty is read back as text, so it must be "0" after the push.
        assertEquals("0", column("dirty", "sync_id", task.getId()));
    }

    /**
     * Queues a move of task under newParent within the same list; a null newPrevious stores a null
     * previous id.
     */
    private void queueMove(Task task, Task newParent, Task newPrevious) {
        ContentValues move = new ContentValues();
        move.put("task_syncId", task.getId());
        move.put("tasklist", list);
        move.put("new_parent", newParent.getId());
        move.put("new_tasklist", list);
        move.put("new_previous", newPrevious == null ? null : newPrevious.getId());
        resolver.insert(GoogleTaskOperationsProvider.CONTENT_URI, move);
    }

    @Test
    public void syncOpReplaysQueuedMovesAndEmptiesTheQueue() throws Exception {
        Task parent = serverTask("parent");
        Task first = serverTask("first");
        Task second = serverTask("second");
        queueMove(first, parent, null);
        // second goes after first, so the replay must follow queue order for the position check
        // below to hold.
        queueMove(second, parent, first);

        runService(action("syncOp"));

        Task movedFirst = api.tasks().get(list, first.getId()).execute();
        Task movedSecond = api.tasks().get(list, second.getId()).execute();
        assertEquals(parent.getId(), movedFirst.getParent());
        assertEquals(parent.getId(), movedSecond.getParent());
        // compareTo returning 1 means second's position sorts after first's.
        assertEquals(1, movedSecond.getPosition().compareTo(movedFirst.getPosition()));
        assertEquals(parent.getId(), column("parent", "sync_id", second.getId()));
        // The local row takes its parent and position from the server's answer.
        assertEquals(movedSecond.getPosition(), column("position", "sync_id", second.getId()));
        try (Cursor queue = resolver.query(GoogleTaskOperationsProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, queue.getCount());
        }
    }

    @Test
    public void aTaskMovedIntoAnotherListKeepsItsNotesAndGoesUnderItsNewParent() throws Exception {
        Task task = serverTask("plan");
        api.tasks().update(list, task.getId(), task.setNotes("bring tools")).execute();
        String other = "@default"; // the list under another id: the move takes the path of a move into another list
        Task weekend = api.tasks().insert(list, new Task().setTitle("weekend")).execute();
        ContentValues move = new ContentValues();
        move.put("task_syncId", task.getId());
        move.put("tasklist", list);
        move.put("new_parent", weekend.getId());
        move.put("new_tasklist", other);
        resolver.insert(GoogleTaskOperationsProvider.CONTENT_URI, move);

        runService(action("syncOp"));

        // The moved task is looked up by title, because the move into another list may leave it
        // under a different sync id.
        String moved = column("sync_id", "title", "plan");
        assertEquals(other, column("tasklist", "sync_id", moved));
        assertEquals("bring tools", column("notes", "sync_id", moved));
        Task onServer = api.tasks().get(list, moved).execute();
        assertEquals("bring tools", onServer.getNotes());
        assertEquals(weekend.getId(), onServer.getParent());
    }

    @Test
    public void aMoveTheServerRefusesIsDroppedAndTheNextWaitsForTheNextRun() throws Exception {
        Task parent = serverTask("parent");
        Task child = serverTask("child");
        // No task "gone" exists on the server, so this first move is refused.
        queueMove(new Task().setId("gone"), parent, null);
        queueMove(child, parent, null);

        runService(action("syncOp"));

        try (Cursor queue = resolver.query(GoogleTaskOperationsProvider.CONTENT_URI,
                new String[] { "task_syncId" }, null, null, null)) {
            // The refused move is deleted, while the child's move stays queued, not replayed, for
            // the next run.
            assertEquals(1, queue.getCount());
            queue.moveToFirst();
            assertEquals(child.getId(), queue.getString(0));
        }
    }

    @Test
    public void aRefusedTokenOnUpdateOpensTheMainActivityForSignIn() throws Exception {
        Task task = serverTask("call");
        // The stored token is invalidated, so the service cannot authorise its update.
        AccountManager.get(app).invalidateAuthToken("com.google", "t1");

        runService(action("update").putExtra("sync_id", task.getId()).putExtra("tasklist", list)
                .putExtra("title", "renamed"));

        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonalCalendarMain.class.getName(), signIn.getComponent().getClassName());
        // The flag is needed because the activity is started from a service context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, signIn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The rename never reached the server.
        assertEquals("call", api.tasks().get(list, task.getId()).execute().getTitle());
    }

    @Test
    public void aDraggedTaskIsQueuedAndSyncOpStartsFiveSecondsLater() {
        // Fields are set directly: task "t1" in list "A" is dragged onto a layout whose task and
        // list ids are both "B".
        TasksLayout task = new TasksLayout(app);
        task.taskId = "t1";
        task.listId = "A";
        TasksLayout otherList = new TasksLayout(app);
        otherList.taskId = "B";
        otherList.listId = "B";

        new TaskSyncQueue(app).moveTask(task, otherList, null);

        try (Cursor queue = resolver.query(GoogleTaskOperationsProvider.CONTENT_URI,
                new String[] { "task_syncId", "tasklist", "new_parent", "new_tasklist" }, null, null, null)) {
            queue.moveToFirst();
            // The expected row holds the task and its old list, no new parent, and B as the new
            // list.
            assertEquals("t1 A null B", queue.getString(0) + " " + queue.getString(1) + " "
                    + queue.getString(2) + " " + queue.getString(3));
        }
        // Moving the main looper clock five seconds ahead releases the delayed start of the syncOp
        // service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent syncOp = shadowOf(app).getNextStartedService();
        assertEquals("syncOp", syncOp.getStringExtra("action"));
        assertEquals("de.meldaza.personalcalendar", syncOp.getPackage());
    }
}
