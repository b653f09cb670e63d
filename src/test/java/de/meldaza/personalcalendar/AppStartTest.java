/*
 * Robolectric tests of PersonalCalendarMain against calendars inserted with AppFixture. The start
 * test draws the decor view and looks for the cut event titles. The menu tests click items by id,
 * then check the started intent, dialogs, preferences and the static currentDate. Each test
 * creates its calendar before building the activity.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

/**
 * The app's start under Robolectric: a local calendar with a few events in the calendar provider
 * stand-in, then the main activity on a phone's screen (360x640 dp at density 3). It prints what the
 * screen shows and writes target/app-start.png (the README's start command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStartTest {

    @Before
    public void runBackgroundTasksInline() {
        // the app's loads, on their threads, fill the store's maps while the main thread reads them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void startShowsTodaysMonthWithItsEvents() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long calendar = AppFixture.localCalendar(context, "Personal");
        com.android.providers.contacts.ContactsProviderStandIn.register(context);
        // Both events fall on today: one from 10:00 to 11:00, and one from 12:00 to 13:00
        // repeating weekly (3600000 ms is one hour).
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        long ten = day.getTimeInMillis();
        AppFixture.event(context, calendar, "Dentist", ten, ten + 3600000L, false, null);
        AppFixture.event(context, calendar, "Team meeting", ten + 2 * 3600000L, ten + 3 * 3600000L, false,
                "FREQ=WEEKLY");

        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        // Runs the main looper's pending work so the loaded results are on screen before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View window = main.getWindow().getDecorView();
        // Draws at the decor view's own laid-out size, which the screen qualifiers fix.
        List<String> texts = AppFixture.drawnTexts(window, window.getWidth(), window.getHeight(),
                new File("target/app-start.png"));

        // currentView counts from 1, hence the -1 when indexing VIEW_NAMES.
        System.out.println("view mode: " + main.currentView + " (" + PersonalCalendarMain.VIEW_NAMES[main.currentView - 1] + ")");
        System.out.println("title: " + main.getTitle());
        System.out.println("drawn: " + texts);
        System.out.println("picture: " + new File("target/app-start.png").getAbsolutePath());

        assertEquals(1, main.currentView);
        // the titles as the phone's month cells cut them
        assertTrue(texts.toString(), texts.toString().contains("Denti"));
        assertTrue(texts.toString(), texts.toString().contains("Team"));
    }

    /**
     * Menu items 1 to 8 are clicked in order. A name means the started component's class must end
     * with it, and a leading dot keeps a longer class name from matching. A null entry means the
     * click must start nothing.
     */
    @Test
    public void menuReachesEveryScreen() {
        AppFixture.localCalendar(RuntimeEnvironment.getApplication(), "Personal");
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        String[] screens = {".CalendarEventEdit", ".CalendarTaskEdit", null, null, "SearchActivity",
                "ReportActivity", "CalendarPreferencesActivity", "HelpActivity"};
        for (int item = 1; item <= screens.length; item++) {
            assertTrue("menu item " + item, shadowOf(main).clickMenuItem(item));
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the activity its own click started.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (screens[item - 1] == null) {
                assertEquals(null, started);
            } else {
                assertTrue(item + ": " + started, started.getComponent().getClassName().endsWith(screens[item - 1]));
            }
        }
    }

    /**
     * Picking row 1 of the dialog that menu item 10 opens is expected to set both
     * TasksView2.sortOrder and the tasksSortOrder preference to 2. Menu item 9 must then show a
     * dialog.
     */
    @Test
    public void menuChoosesTheTaskSortOrder() {
        AppFixture.localCalendar(RuntimeEnvironment.getApplication(), "Personal");
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        shadowOf(main).clickMenuItem(10);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(2, de.meldaza.personalcalendar.view.TasksView2.sortOrder);
        assertEquals(2, defaultPrefs(main).getInt("tasksSortOrder", 0));
        shadowOf(main).clickMenuItem(9);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    private static android.content.SharedPreferences defaultPrefs(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * nextPage moves currentDate one month on, and the check compares months only. Menu item 3
     * brings it back to today's month. switchToView(6) followed by back returns to view 1.
     */
    @Test
    public void goToDateAndTodayMoveTheCurrentDate() {
        AppFixture.localCalendar(RuntimeEnvironment.getApplication(), "Personal");
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        main.nextPage();
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MONTH, 1);
        assertEquals(expected.get(Calendar.MONTH), PersonalCalendarMain.currentDate.get(Calendar.MONTH));
        shadowOf(main).clickMenuItem(3);
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), PersonalCalendarMain.currentDate.get(Calendar.MONTH));
        main.switchToView(6);
        assertEquals(6, main.currentView);
        main.onBackPressed();
        assertEquals(1, main.currentView);
    }
}
