/*
 * Exercises the search screen against a local calendar and the in-memory contacts table registered
 * under the contacts authority. setUp fixes the zone to UTC, turns contact birthdays on, and
 * computes noon of the next UTC day. Each test adds events and perhaps contact events, types a
 * word, and reads the titles listed once the progress view is gone. The tests cover order,
 * selection, opening the editor, equal start times, old events outside the search window, and the
 * birthdays preference.
 */
package de.meldaza.personalcalendar.search;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.SearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.CalendarEvent;
import unnamed.ColorProfile;
import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * One hour and one day in milliseconds.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    Context ctx;
    long calendarId, tomorrow;
    ListView list;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        ctx = RuntimeEnvironment.getApplication();
        calendarId = AppFixture.localCalendar(ctx, "me@example.org");
        // Registers ContactsTable for the contacts authority, so the screen's contact queries read
        // its in-memory table.
        Robolectric.setupContentProvider(ContactsTable.class, "com.android.contacts");
        birthdays(true);
        new ColorProfile(ctx); // the colour profiles the lists draw with
        // Integer division rounds the current time down to midnight UTC, then one day and 12 hours
        // are added; at 10:00 on one day this gives 12:00 on the next.
        tomorrow = (System.currentTimeMillis() / DAY + 1) * DAY + 12 * HOUR;
    }

    private void birthdays(boolean shown) {
        // commit() writes synchronously, so the preference is stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("default_showContactBirthdays", shown).commit();
    }

    private void event(String title, long start, String location, String rrule) {
        AppFixture.event(ctx, calendarId, title, start, start + HOUR, false, rrule);
        ContentValues v = new ContentValues();
        v.put(Events.EVENT_LOCATION, location);
        // The location is set by a second update matched on title, so every event with that title
        // gets it; titles within one test stay unique.
        ctx.getContentResolver().update(Events.CONTENT_URI, v, "title=?", new String[] {title});
    }

    /** Types word into the search screen; returns the listed titles once the search is done. */
    private List<String> search(SearchActivity activity, String word) throws InterruptedException {
        Thread.setDefaultUncaughtExceptionHandler(null); // the screen's crash report would end the test run
        ((EditText) activity.findViewById(ViewIds.searchEdit)).setText(word);
        View progress = activity.findViewById(ViewIds.searchProgress);
        // Polls at most 200 times at 20 ms (about 4 s), idling the main looper each time so the
        // posted results are delivered. The loop stops as soon as the progress view is GONE.
        for (int i = 0; i < 200 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Kept in the field so tests can check the selection and click items after the search
        // returns.
        list = (ListView) activity.findViewById(ViewIds.searchResultView).findViewById(ViewIds.agendaList);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a CalendarEvent, and only its title is collected, in list
            // order.
            titles.add(((CalendarEvent) list.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    private List<String> search(String word) throws InterruptedException {
        return search(Robolectric.buildActivity(SearchActivity.class).setup().get(), word);
    }

    /** Two events and a contact's birthday match: all listed, the nearest upcoming selected, a tap opens the editor. */
    @Test
    public void listsEventsAndBirthdaysAndOpensTheEditorOnAHit() throws Exception {
        event("Lunch with Smith", tomorrow, null, null);
        event("Dentist", tomorrow + 2 * DAY, "Smithstreet 5", null);
        event("Gym", tomorrow + DAY, null, null);
        ContactsTable.contactEvent(ctx, "Anna Smith", "1990-05-05", Event.TYPE_BIRTHDAY);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // "smith" matches regardless of case, in titles and in the location "Smithstreet 5". The
        // birthday comes first, then the events by start time, and Gym is left out.
        assertEquals("[Anna Smith, Lunch with Smith, Dentist]", search(activity, "smith").toString());
        // Position 1 is Lunch with Smith, the nearest upcoming event.
        assertEquals(1, list.getSelectedItemPosition());
        // Tapping position 1 must start the editor for a result, carrying that event's title.
        list.performItemClick(null, 1, 1);
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(editor.getComponent().getClassName().endsWith(".CalendarEventEdit"));
        assertEquals("Lunch with Smith", editor.getStringExtra("title"));
    }

    @Test
    public void eventsAtTheSameTimeAreAllListed() throws Exception {
        event("Smith call", tomorrow, null, null);
        event("Smith visit", tomorrow, null, null);
        // The two events share a start time, yet both must appear.
        assertEquals(2, search("smith").size());
    }

    /** Outside the window the events table counts: a plain event matching by location is listed, a series not. */
    @Test
    public void outsideTheWindowOnlyPlainEventsAreListed() throws Exception {
        // 800 days back lies outside the window: the daily series of three occurrences is not
        // listed, while the plain event matching only by location is.
        event("Smith series", tomorrow - 800 * DAY, null, "FREQ=DAILY;COUNT=3");
        event("Old visit", tomorrow - 800 * DAY, "at Smith's", null);
        assertEquals("[Old visit]", search("smith").toString());
    }

    @Test
    public void birthdaysAreNotSearchedWhileTheirPreferenceIsOff() throws Exception {
        // The preference is turned off before the contact is added, so the matching birthday must
        // not be listed.
        birthdays(false);
        ContactsTable.contactEvent(ctx, "Anna Smith", "1990-05-05", Event.TYPE_BIRTHDAY);
        event("Lunch with Smith", tomorrow, null, null);
        assertEquals("[Lunch with Smith]", search("smith").toString());
    }
}
