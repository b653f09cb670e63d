package de.meldaza.personalcalendar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TabHost;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Opens the editors the way the app does, on a calendar of the provider stand-in. The editor's
 * tabs run on the real TabHost (Robolectric's own shadow adds no tab indicators).
 */
@Config(shadows = { EditorTestBase.RealTabHost.class, EditorTestBase.RealTabSpec.class })
abstract class EditorTestBase {
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    static final long HOUR = 3600000L;
    /** Wednesday 7 Jan 2026, 10:00 UTC */
    static final long START = 1767780000000L;

    Context ctx;
    int calendarId;

    @Before
    public void setUpCalendar() {
        // the app's loads, on their threads, fill the store's maps while the main thread reads them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ctx = RuntimeEnvironment.getApplication();
        calendarId = (int) AppFixture.localCalendar(ctx, "me@example.org");
        setUpStore();
    }

    static void setUpStore() {
        PersonalCalendarMain.eventStore = new CalendarStore();
        PersonalCalendarMain.eventStore.initialize(RuntimeEnvironment.getApplication());
    }

    CalendarEvent event(int id, String title, long start, long end, boolean allDay) {
        return PersonalCalendarMain.newEvent(id, PersonalCalendarMain.eventStore.getCalendar(calendarId), title, start, end,
                allDay, "", "UTC", "Main St 1", "check-up");
    }

    /** the intent of openEventEditor / SearchActivity.launchEditor */
    <T extends Activity> T open(Class<T> editor, CalendarEvent ev, int mode) {
        Intent intent = new Intent().setComponent(new ComponentName(ctx.getPackageName(),
                ctx.getPackageName() + (ev.localOnly ? ".CalendarTaskEdit" : ".CalendarEventEdit")));
        PersonalCalendarMain.fillEventExtras(intent, ev, mode);
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    /** presses the button that starts a child editor, runs the child and hands its result back */
    <T extends Activity> T child(Activity parent, int button, Class<T> editor) {
        parent.findViewById(button).performClick();
        Intent started = shadowOf(parent).peekNextStartedActivityForResult().intent;
        T child = Robolectric.buildActivity(editor, started).setup().get();
        idle();
        return child;
    }

    /** lets the selections the editors post run */
    static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void returnTo(Activity parent, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }

    /** the editor's result goes through the main activity's result handling into the store */
    static void consume(Activity editor) {
        PersonalCalendarMain.onEventEditResult(editor, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent(), 0);
    }

    Cursor events(String title) {
        return ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "title=? AND deleted=0", new String[] { title }, null);
    }
}
