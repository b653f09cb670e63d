/*
 * Robolectric tests of the event editors and of the main activity's handling of their results,
 * checked against the rows the calendar provider returns. The first group opens
 * CalendarEventActivity through EditorTestBase.open, edits fields, presses buttons and hands the
 * result to consume. The second group starts PersonalCalendarMain and taps entries in a day's list
 * to get the intent the main would start. It then sends the editor's result back through the
 * main's receiveResult. As the code shows, ruleEditButton ends the editor with RESULT_OK,
 * remindersEditButton ends it with result code 2 and a deletion, and colorEditButton cancels.
 */
package de.meldaza.personalcalendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.meldaza.personalcalendar.view.CalendarView;
import unnamed.CalendarEvent;
import unnamed.ResourceIds;
import unnamed.ViewIds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventEditorTest extends EditorTestBase {

    /**
     * A new event (id -1) gets its title typed, its reminders confirmed in the child editor and
     * handed back with returnTo, and is then saved. The provider must hold exactly one row with
     * the given times, the calendar and the location set by event(), plus a reminder of 15
     * minutes.
     */
    @Test
    public void createdEventStandsInTheCalendarWithItsReminders() {
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "", START, START + HOUR, false), -1);
        ((EditText) a.findViewById(ViewIds.titleField)).setText("Dentist");
        RemindersEditActivity r = child(a, ViewIds.reminderCountButton, RemindersEditActivity.class);
        click(r, ViewIds.saveBtn);
        returnTo(a, r);
        click(a, ViewIds.ruleEditButton);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        consume(a);

        Cursor c = events("Dentist");
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        assertEquals(START, c.getLong(c.getColumnIndexOrThrow("dtstart")));
        assertEquals(START + HOUR, c.getLong(c.getColumnIndexOrThrow("dtend")));
        assertEquals(calendarId, c.getInt(c.getColumnIndexOrThrow("calendar_id")));
        assertEquals("Main St 1", c.getString(c.getColumnIndexOrThrow("eventLocation")));
        Cursor rem = ctx.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, "event_id=?",
                new String[] { c.getString(c.getColumnIndexOrThrow("_id")) }, null);
        assertTrue(rem.moveToFirst());
        assertEquals(15, rem.getInt(rem.getColumnIndexOrThrow("minutes")));
    }

    /**
     * The menu's first item starts the editor for result, and the repeat child is set to a count
     * of 4. The stored start must be a whole minute (dtstart % 60000 == 0). The instances from a
     * day before it to 60 days after must number 4.
     */
    @Test
    public void newEventFromTheMenuStartsOnTheMinuteAndRepeatsAsOftenAsSet() {
        AppFixture.event(ctx, calendarId, "Dentist", START, START + HOUR, false, null);
        PersonalCalendarMain main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        shadowOf(main).clickMenuItem(1);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        CalendarEventActivity a = Robolectric.buildActivity(CalendarEventActivity.class, started).setup().get();
        idle();
        ((EditText) a.findViewById(ViewIds.titleField)).setText("Yoga");
        RuleEditActivity rule = child(a, ViewIds.repeatButton, RuleEditActivity.class);
        ((RadioButton) rule.findViewById(ViewIds.ruleCountRadio)).setChecked(true);
        ((EditText) rule.findViewById(ViewIds.ruleCountEdit)).setText("4");
        click(rule, ViewIds.ruleOkButton);
        returnTo(a, rule);
        click(a, ViewIds.ruleEditButton);
        // Delivers the editor's result to the main, as the system would for the intent started by
        // clickMenuItem(1).
        shadowOf(main).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());

        Cursor c = events("Yoga");
        assertTrue(c.moveToFirst());
        long dtstart = c.getLong(c.getColumnIndexOrThrow("dtstart"));
        assertEquals(0, dtstart % 60000);
        android.net.Uri.Builder range = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(range, dtstart - 24 * HOUR);
        ContentUris.appendId(range, dtstart + 60 * 24 * HOUR);
        assertEquals(4, ctx.getContentResolver().query(range.build(), null, "title=?", new String[] { "Yoga" }, null).getCount());
    }

    /**
     * Saving an existing id must update its row: afterwards no row is titled Dentist and exactly
     * one is titled Doctor.
     */
    @Test
    public void editedEventKeepsItsRow() {
        int id = PersonalCalendarMain.eventStore.saveEventNow(event(-1, "Dentist", START, START + HOUR, false));
        assertEquals(1, events("Dentist").getCount());
        CalendarEventActivity a = open(CalendarEventActivity.class, event(id, "Dentist", START, START + HOUR, false), -1);
        ((EditText) a.findViewById(ViewIds.titleField)).setText("Doctor");
        click(a, ViewIds.ruleEditButton);
        consume(a);
        assertEquals(0, events("Dentist").getCount());
        assertEquals(1, events("Doctor").getCount());
    }

    /**
     * Result code 2 from remindersEditButton, passed through consume, removes the provider row.
     */
    @Test
    public void deletedEventLeavesTheCalendar() {
        int id = PersonalCalendarMain.eventStore.saveEventNow(event(-1, "Dentist", START, START + HOUR, false));
        assertEquals(1, events("Dentist").getCount());
        CalendarEventActivity a = open(CalendarEventActivity.class, event(id, "Dentist", START, START + HOUR, false), -1);
        click(a, ViewIds.remindersEditButton);
        assertEquals(2, shadowOf(a).getResultCode());
        consume(a);
        assertEquals(0, events("Dentist").getCount());
    }

    /**
     * One recurring occurrence is opened in modes 0 to 3. Mode 0 disables repeatButton and
     * calendarSpinner. Mode 1 returns originalStart and originalEnd as dtstart and dtend. Mode 2
     * returns the occurrence's own START and editMode 2. Mode 3 disables titleField,
     * ruleEditButton and remindersEditButton.
     */
    @Test
    public void editModes() {
        CalendarEvent ev = event(7, "Series", START, START + HOUR, false);
        // The series starts a week before this occurrence and lasts two hours, so the times
        // returned in mode 1 differ from START.
        ev.originalStart = START - 7 * 24 * HOUR;
        ev.originalEnd = ev.originalStart + 2 * HOUR;
        CalendarEventActivity only = open(CalendarEventActivity.class, ev, 0);
        assertFalse(only.findViewById(ViewIds.repeatButton).isEnabled());
        assertFalse(only.findViewById(ViewIds.calendarSpinner).isEnabled());
        assertTrue(only.findViewById(ViewIds.ruleEditButton).isEnabled());

        CalendarEventActivity series = open(CalendarEventActivity.class, ev, 1);
        click(series, ViewIds.ruleEditButton);
        assertEquals(ev.originalStart, shadowOf(series).getResultIntent().getLongExtra("dtstart", 0));
        assertEquals(ev.originalEnd, shadowOf(series).getResultIntent().getLongExtra("dtend", 0));

        CalendarEventActivity following = open(CalendarEventActivity.class, ev, 2);
        click(following, ViewIds.ruleEditButton);
        assertEquals(START, shadowOf(following).getResultIntent().getLongExtra("dtstart", 0));
        assertEquals(2, shadowOf(following).getResultIntent().getIntExtra("editMode", -1));

        CalendarEventActivity view = open(CalendarEventActivity.class, ev, 3);
        assertFalse(view.findViewById(ViewIds.titleField).isEnabled());
        assertFalse(view.findViewById(ViewIds.ruleEditButton).isEnabled());
        assertFalse(view.findViewById(ViewIds.remindersEditButton).isEnabled());
    }

    /**
     * day is midnight UTC, because START is 10:00 UTC. The result intent carries dtend = day, the
     * event's last day, while the stored row keeps the one-day end of day + 24 h.
     */
    @Test
    public void allDayEventShowsItsLastDayAndKeepsItsLength() {
        long day = START - 10 * HOUR;
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Holiday", day, day + 24 * HOUR, true), -1);
        click(a, ViewIds.ruleEditButton);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("allDay", false));
        assertEquals("UTC", shadowOf(a).getResultIntent().getStringExtra("timezone"));
        assertEquals(day, shadowOf(a).getResultIntent().getLongExtra("dtend", 0));
        consume(a);
        Cursor c = events("Holiday");
        assertTrue(c.moveToFirst());
        assertEquals(day + 24 * HOUR, c.getLong(c.getColumnIndexOrThrow("dtend")));
    }

    /**
     * The date given to DateSetListener lies two days before START's day. A dialog is shown, and
     * both times move back 48 hours, keeping one hour between them.
     */
    @Test
    public void endBeforeStartMovesTheStart() {
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Dentist", START, START + HOUR, false), -1);
        new DateSetListener(a).onDateSet(null, 2026, 0, 5);
        assertNotNull(ShadowDialog.getLatestDialog());
        click(a, ViewIds.ruleEditButton);
        assertEquals(START - 48 * HOUR, shadowOf(a).getResultIntent().getLongExtra("dtstart", 0));
        assertEquals(START - 47 * HOUR, shadowOf(a).getResultIntent().getLongExtra("dtend", 0));
    }
    /**
     * Spinner position 1 for privacy and for availability is expected to store accessLevel 2 and
     * availability 1. The typed wall-clock time is kept but read in Europe/Berlin, one hour ahead
     * of UTC at START, so the stored start is START - 1 h.
     */
    @Test
    public void privacyAvailabilityAndZoneReachTheStore() {
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Call", START, START + HOUR, false), -1);
        ((Spinner) a.findViewById(ViewIds.privacySpinner)).setSelection(1);
        ((Spinner) a.findViewById(ViewIds.availabilitySpinner)).setSelection(1);
        Spinner zones = (Spinner) a.findViewById(ViewIds.timeZoneSpinner);
        zones.setSelection(((ArrayAdapter) zones.getAdapter()).getPosition("Europe/Berlin"));
        click(a, ViewIds.ruleEditButton);
        consume(a);
        Cursor c = events("Call");
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("accessLevel")));
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("availability")));
        assertEquals("Europe/Berlin", c.getString(c.getColumnIndexOrThrow("eventTimezone")));
        assertEquals(START - HOUR, c.getLong(c.getColumnIndexOrThrow("dtstart")));
    }

    /**
     * menuCopyAsNew makes the save insert a second row instead of replacing the first.
     */
    @Test
    public void copyAsNewKeepsTheOriginal() {
        int id = PersonalCalendarMain.eventStore.saveEventNow(event(-1, "Dentist", START, START + HOUR, false));
        CalendarEventActivity a = open(CalendarEventActivity.class, event(id, "Dentist", START, START + HOUR, false), -1);
        a.onMenuItemClick(new RoboMenuItem(ViewIds.menuCopyAsNew));
        consume(a);
        assertEquals(2, events("Dentist").getCount());
    }
    /**
     * The date listener moves the start one day on. The 40-day length is kept, so the end moves
     * from START + 40 days to START + 41 days.
     */
    @Test
    public void movedStartKeepsALongEventsLength() {
        long day = 24 * HOUR;
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Trip", START, START + 40 * day, false), -1);
        new CalendarEventDateListener(a).onDateSet(null, 2026, 0, 8);
        click(a, ViewIds.ruleEditButton);
        assertEquals(START + day, shadowOf(a).getResultIntent().getLongExtra("dtstart", 0));
        assertEquals(START + 41 * day, shadowOf(a).getResultIntent().getLongExtra("dtend", 0));
    }

    /**
     * The guest text must yield one attendee row for the saved event. After reopening the event, a
     * long click on child 2 of the attendee list and the dialog's positive button must remove that
     * row.
     */
    @Test
    public void guestBecomesAttendeeAndIsRemovedByLongClick() {
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Meeting", START, START + HOUR, false), -1);
        ((EditText) a.findViewById(ViewIds.guestsField)).setText("Ann <ann@example.org>");
        click(a, ViewIds.ruleEditButton);
        consume(a);
        Cursor c = events("Meeting");
        assertTrue(c.moveToFirst());
        int id = c.getInt(c.getColumnIndexOrThrow("_id"));
        assertEquals(1, attendees(id).getCount());

        CalendarEventActivity b = open(CalendarEventActivity.class, event(id, "Meeting", START, START + HOUR, false), -1);
        LinearLayout list = (LinearLayout) b.findViewById(ViewIds.attendeeList);
        list.getChildAt(2).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, attendees(id).getCount());
    }

    // ---- from the app's start: entries tapped in the month's day list, editor results through the main

    static final long DAY = 24 * HOUR;
    /** the 10th of this month, 00:00 UTC: the month view that the app starts in shows it and the days after */
    final long day = tenth();
    /**
     * Built anew by each test in the second group. The helpers below use its window, menus and
     * result handling.
     */
    PersonalCalendarMain main;

    private static long tenth() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // set leaves the current milliseconds in place, so they are cut off below: 00:00:00.437
        // becomes 00:00:00.000.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 10, 0, 0, 0);
        return c.getTimeInMillis() / 1000 * 1000;
    }

    /** what the main window draws at phone size, once the tasks loaded with the start are in */
    private List<String> drawn() throws Exception {
        // Waits for the store's event load to finish, then lets posted work run, so the drawing
        // shows the loaded entries. 1080 x 1920 pixels is 360 x 640 dp at density 3.
        PersonalCalendarMain.eventStore.eventsLoadTask.get();
        idle();
        return AppFixture.drawnTexts(main.getWindow().getDecorView(), 1080, 1920, null);
    }

    /** the list of day's entries, as a double tap on the day in the month shows it */
    private Dialog dayList(long date) throws Exception {
        // Draws first, so the month view is laid out and loaded before its dialog is requested.
        drawn();
        // Selects date through CalendarView's static setter, then asks the month view, found by
        // its tag on the flipper's current page, for its events dialog.
        CalendarView.setSelectedDate(date);
        ((CalendarView) ((ViewFlipper) main.findViewById(ViewIds.viewFlipper)).getCurrentView()
                .findViewWithTag("MonthView")).showEventsDialog();
        return ShadowDialog.getLatestDialog();
    }

    /** taps the entry titled title in the day's list (for a series, then the occurrences which) and returns the editor's intent */
    private Intent tap(long date, String title, int which) throws Exception {
        ListView list = (ListView) dayList(date).findViewById(ViewIds.dayEventsList);
        // Clicks the first entry whose title matches, passing a fresh row view from the adapter as
        // the clicked view.
        for (int i = 0; i < list.getCount(); i++) {
            if (((CalendarEvent) list.getItemAtPosition(i)).title.equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        // which is a row index in the alert that then appears; with -1 there is no alert click.
        if (which >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        }
        // This intent is later handed to receiveResult together with the editor's answer.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** the editor that the main started with open */
    private static <T extends Activity> T editor(Class<T> editor, Intent open) {
        T a = Robolectric.buildActivity(editor, open).setup().get();
        idle();
        return a;
    }

    /** presses the editor's button and hands its result to the main's onActivityResult */
    private void press(Activity editor, Intent open, int button) {
        // The same open intent identifies the request whose result the main receives.
        click(editor, button);
        shadowOf(main).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** the starts of the provider's instances titled title in this month and the next */
    private String instances(String title) {
        // Instances from 10 days before day to 50 days after, ordered by begin, each written as
        // whole hours after day. A begin of day + 2 days + 9 h reads "57h ".
        Cursor c = ctx.getContentResolver().query(CalendarContract.Instances.CONTENT_URI.buildUpon()
                .appendPath(String.valueOf(day - 10 * DAY)).appendPath(String.valueOf(day + 50 * DAY)).build(),
                new String[] { "begin" }, "title=?", new String[] { title }, "begin");
        StringBuilder starts = new StringBuilder();
        while (c.moveToNext()) {
            starts.append((c.getLong(0) - day) / HOUR).append("h ");
        }
        c.close();
        return starts.toString();
    }

    /** a device task due on day, in an account of the calendar provider's task tables */
    private Uri deviceTask(String title) {
        ContentValues v = new ContentValues();
        v.put("displayName", "Exchange");
        v.put("_sync_account", "me@work");
        v.put("_sync_account_type", "com.android.exchange");
        v.put("_sync_account_key", 7);
        // The account row carries sync key 7, which the task row's accountKey points at.
        ctx.getContentResolver().insert(Uri.parse("content://com.android.calendar/TasksAccounts"), v);
        v = new ContentValues();
        v.put("accountKey", 7);
        v.put("subject", title);
        v.put("due_date", day);
        v.put("complete", 0);
        return ctx.getContentResolver().insert(Uri.parse("content://com.android.calendar/syncTasks"), v);
    }

    /**
     * A daily series of four at 9 h gives instances at 9, 33, 57 and 81 h. The task is checked to
     * share the series' _id, so a delete aimed at one can be told from a delete of the other.
     * Deleting the second occurrence with scope 0 must leave 9, 57 and 81 h. Deleting the task
     * must mark only the task deleted, leaving the series and Gym as they were, with three series
     * labels drawn.
     */
    @Test
    public void deleteActsOnTheOpenedEntryInTheChosenScope() throws Exception {
        long series = AppFixture.event(ctx, calendarId, "Series", day + 9 * HOUR, day + 10 * HOUR, false, "FREQ=DAILY;COUNT=4");
        AppFixture.event(ctx, calendarId, "Gym", day + 18 * HOUR, day + 19 * HOUR, false, null);
        // a device task with the _id of the series
        Uri task = deviceTask("Book room");
        assertEquals(series, Long.parseLong(task.getLastPathSegment()));
        main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        assertEquals(4, Collections.frequency(drawn(), "9 Series"));

        Intent open = tap(day + DAY, "Series", 0);
        press(editor(CalendarEventActivity.class, open), open, ViewIds.remindersEditButton);
        assertEquals("9h 57h 81h ", instances("Series"));
        open = tap(day, "Book room", -1);
        press(editor(CalendarTaskActivity.class, open), open, ViewIds.remindersEditButton);
        Cursor c = ctx.getContentResolver().query(task, new String[] { "deleted" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        assertEquals("9h 57h 81h ", instances("Series"));
        assertEquals("18h ", instances("Gym"));
        List<String> shown = drawn();
        assertEquals(3, Collections.frequency(shown, "9 Series"));
        assertTrue(shown.contains("6 Gym"));
        assertFalse(shown.toString().contains("Book room"));
    }

    /**
     * Lunch is copied from its editor, the editor is cancelled, and the copy is pasted in the list
     * of day + 2. A second Lunch appears at 12 + 48 = 60 h, and the month draws the label twice.
     */
    @Test
    public void copyCancelAndPasteCreateTheOpenEntryOnTheChosenDay() throws Exception {
        AppFixture.event(ctx, calendarId, "Lunch", day + 12 * HOUR, day + 13 * HOUR, false, null);
        AppFixture.event(ctx, calendarId, "Tea", day + 2 * DAY + 16 * HOUR, day + 2 * DAY + 17 * HOUR, false, null);
        main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        Intent open = tap(day, "Lunch", -1);
        CalendarEventActivity a = editor(CalendarEventActivity.class, open);
        a.onMenuItemClick(new RoboMenuItem(ViewIds.menuCopy));
        press(a, open, ViewIds.colorEditButton); // Cancel
        dayList(day + 2 * DAY).findViewById(ViewIds.pasteEventButton).performClick();
        assertEquals("12h 60h ", instances("Lunch"));
        assertEquals(2, Collections.frequency(drawn(), "12 Lunch"));
    }

    /**
     * The title change and the delete must show both in the provider and in the drawing. After
     * that, an outside insert and two provider-change broadcasts must replace the store's
     * eventsLoadTask and invalidate the month view.
     */
    @Test
    public void viewShowsTheProviderAfterAnEditAndADelete() throws Exception {
        AppFixture.event(ctx, calendarId, "Lunch", day + 12 * HOUR, day + 13 * HOUR, false, null);
        AppFixture.event(ctx, calendarId, "Tea", day + 16 * HOUR, day + 17 * HOUR, false, null);
        main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        Intent open = tap(day, "Lunch", -1);
        CalendarEventActivity a = editor(CalendarEventActivity.class, open);
        ((EditText) a.findViewById(ViewIds.titleField)).setText("Lunch with Bob");
        press(a, open, ViewIds.ruleEditButton);
        open = tap(day, "Tea", -1);
        press(editor(CalendarEventActivity.class, open), open, ViewIds.remindersEditButton);
        assertEquals("", instances("Lunch") + instances("Tea"));
        assertEquals("12h ", instances("Lunch with Bob"));
        List<String> shown = drawn();
        assertTrue(shown.contains("12 Lunch with Bob"));
        assertFalse(shown.contains("12 Lunch"));
        assertFalse(shown.contains("4 Tea"));

        // another app adds an entry; the provider's notices (of the main's change, then of that one) reload the store and redraw the month
        AppFixture.event(ctx, calendarId, "Dinner", day + 19 * HOUR, day + 20 * HOUR, false, null);
        View month = ((ViewFlipper) main.findViewById(ViewIds.viewFlipper)).getCurrentView().findViewWithTag("MonthView");
        // Clears the flag so the assertion below sees only invalidations that follow the
        // broadcasts.
        shadowOf(month).clearWasInvalidated();
        Object load = PersonalCalendarMain.eventStore.eventsLoadTask;
        ctx.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
        ctx.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
        // Polls up to 100 times, 20 ms apart, until a new load task replaces the old one, running
        // posted work in each round.
        for (int i = 0; i < 100 && PersonalCalendarMain.eventStore.eventsLoadTask == load; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(shadowOf(month).wasInvalidated());
        assertTrue(drawn().contains("7 Dinner"));
    }

    /**
     * Two recreations of the editor must not change the stored start and end of the three-day
     * all-day event.
     */
    @Test
    public void rotatedEditorKeepsEveryDayOfAnAllDayEvent() throws Exception {
        AppFixture.event(ctx, calendarId, "Holiday", day, day + 3 * DAY, true, null);
        main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        Intent open = tap(day, "Holiday", -1);
        CalendarEventActivity a = Robolectric.buildActivity(CalendarEventActivity.class, open).setup().recreate().recreate().get();
        idle();
        press(a, open, ViewIds.ruleEditButton);
        Cursor c = events("Holiday");
        assertTrue(c.moveToFirst());
        assertEquals(day, c.getLong(c.getColumnIndexOrThrow("dtstart")));
        assertEquals(day + 3 * DAY, c.getLong(c.getColumnIndexOrThrow("dtend")));
    }

    /**
     * With scope 1 and one recreation, the rename must move all four instances, at 9, 33, 57 and
     * 81 h, from Series to Standup.
     */
    @Test
    public void rotatedEditorKeepsTheTimesOfTheWholeSeries() throws Exception {
        AppFixture.event(ctx, calendarId, "Series", day + 9 * HOUR, day + 10 * HOUR, false, "FREQ=DAILY;COUNT=4");
        main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        Intent open = tap(day + DAY, "Series", 1); // All events of the series
        CalendarEventActivity a = Robolectric.buildActivity(CalendarEventActivity.class, open).setup().recreate().get();
        idle();
        ((EditText) a.findViewById(ViewIds.titleField)).setText("Standup");
        press(a, open, ViewIds.ruleEditButton);
        assertEquals("", instances("Series"));
        assertEquals("9h 33h 57h 81h ", instances("Standup"));
    }

    /**
     * The calendar made by AppFixture has colour 0xFF3366CC. The spinner's view for the selected
     * calendar must show both its title and its subtitle in white.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void calendarChoiceTintedWithADarkCalendarShowsItsNamesInWhite() throws Exception {
        AppFixture.event(ctx, calendarId, "Lunch", day + 12 * HOUR, day + 13 * HOUR, false, null);
        main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        CalendarEventActivity a = editor(CalendarEventActivity.class, tap(day, "Lunch", -1));
        Spinner calendars = (Spinner) a.findViewById(ViewIds.calendarSpinner);
        View shown = calendars.getAdapter().getView(calendars.getSelectedItemPosition(), null, calendars);
        assertEquals(Color.WHITE, ((TextView) shown.findViewById(ViewIds.calendarTitle)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) shown.findViewById(ViewIds.calendarSubtitle)).getCurrentTextColor());
    }

    /**
     * A sticker is chosen at position 2 of the last grid under iconPickerParent, and the event is
     * saved. The reopened intent must carry stickerId "1", and saving again untouched must keep
     * it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void stickerStaysWhenTheEventIsSavedAgainUntouched() throws Exception {
        AppFixture.event(ctx, calendarId, "Lunch", day + 12 * HOUR, day + 13 * HOUR, false, null);
        main = Robolectric.buildActivity(PersonalCalendarMain.class).setup().get();
        Intent open = tap(day, "Lunch", -1);
        CalendarEventActivity a = editor(CalendarEventActivity.class, open);
        click(a, ViewIds.stickerButton);
        ViewGroup parent = (ViewGroup) a.findViewById(ResourceIds.iconPickerParent);
        ((GridView) parent.getChildAt(parent.getChildCount() - 1)).performItemClick(null, 2, 2);
        press(a, open, ViewIds.ruleEditButton);
        open = tap(day, "Lunch", -1);
        assertEquals("1", open.getStringExtra("stickerId"));
        press(editor(CalendarEventActivity.class, open), open, ViewIds.ruleEditButton);
        assertEquals("1", tap(day, "Lunch", -1).getStringExtra("stickerId"));
    }

    /**
     * Attendee rows of the given event id.
     */
    private Cursor attendees(int eventId) {
        return ctx.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null, "event_id=?",
                new String[] { String.valueOf(eventId) }, null);
    }
}
