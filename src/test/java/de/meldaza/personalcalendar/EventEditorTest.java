package de.meldaza.personalcalendar;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CalendarEvent;
import unnamed.ViewIds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventEditorTest extends EditorTestBase {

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

    @Test
    public void editModes() {
        CalendarEvent ev = event(7, "Series", START, START + HOUR, false);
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

    @Test
    public void endBeforeStartMovesTheStart() {
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Dentist", START, START + HOUR, false), -1);
        new DateSetListener(a).onDateSet(null, 2026, 0, 5);
        assertNotNull(ShadowDialog.getLatestDialog());
        click(a, ViewIds.ruleEditButton);
        assertEquals(START - 48 * HOUR, shadowOf(a).getResultIntent().getLongExtra("dtstart", 0));
        assertEquals(START - 47 * HOUR, shadowOf(a).getResultIntent().getLongExtra("dtend", 0));
    }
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

    @Test
    public void copyAsNewKeepsTheOriginal() {
        int id = PersonalCalendarMain.eventStore.saveEventNow(event(-1, "Dentist", START, START + HOUR, false));
        CalendarEventActivity a = open(CalendarEventActivity.class, event(id, "Dentist", START, START + HOUR, false), -1);
        a.onMenuItemClick(new RoboMenuItem(ViewIds.menuCopyAsNew));
        consume(a);
        assertEquals(2, events("Dentist").getCount());
    }
    @Test
    public void movedStartKeepsALongEventsLength() {
        long day = 24 * HOUR;
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Trip", START, START + 40 * day, false), -1);
        new CalendarEventDateListener(a).onDateSet(null, 2026, 0, 8);
        click(a, ViewIds.ruleEditButton);
        assertEquals(START + day, shadowOf(a).getResultIntent().getLongExtra("dtstart", 0));
        assertEquals(START + 41 * day, shadowOf(a).getResultIntent().getLongExtra("dtend", 0));
    }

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

    private Cursor attendees(int eventId) {
        return ctx.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null, "event_id=?",
                new String[] { String.valueOf(eventId) }, null);
    }
}
