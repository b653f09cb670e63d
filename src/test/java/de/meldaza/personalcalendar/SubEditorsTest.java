/*
 * Robolectric tests for the three editors that the event screen opens for results: reminders,
 * repeat rule and colour. Most tests follow the same path. They open CalendarEventActivity for a
 * new event and launch a child editor from one of its buttons. They then set widgets, press save
 * or OK, and check the child's result intent. Several tests go further: they hand the result back
 * with returnTo, press ruleEditButton on the parent, run consume, and read the stored row back
 * through events(...) or a content query.
 */
package de.meldaza.personalcalendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.CalendarEvent;
import unnamed.StringIds;
import unnamed.ViewIds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubEditorsTest extends EditorTestBase {

    @Test
    public void remindersEditorKeepsEveryEntryOnceInItsForm() {
        // The input lists the pair 15,1 twice. After one add and a save, the expected string keeps
        // a single 15,1 and ends with a new 10,1, so the form drops the duplicate and the add
        // button supplies 10,1. The leading 5 matches the five pairs in both strings.
        Intent intent = new Intent(ctx, RemindersEditActivity.class).putExtra("reminders", "5;7,1;13,1;15,1;5,1;15,1;");
        RemindersEditActivity r = Robolectric.buildActivity(RemindersEditActivity.class, intent).setup().get();
        idle();
        click(r, ViewIds.addBtn);
        click(r, ViewIds.saveBtn);
        // RESULT_OK together with the extra shows that save both finishes and reports the edited
        // list.
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertEquals("5;7,1;13,1;15,1;5,1;10,1;", shadowOf(r).getResultIntent().getStringExtra("reminders"));
    }

    @Test
    public void reminderRemovedBeforeARotationStaysRemoved() {
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Dentist", START, START + HOUR, false), -1);
        a.findViewById(ViewIds.reminderCountButton).performClick();
        // Only the intent the parent would have started is taken, so the child is built by hand
        // from that same intent.
        Intent started = shadowOf(a).peekNextStartedActivityForResult().intent;
        ActivityController<RemindersEditActivity> controller = Robolectric.buildActivity(RemindersEditActivity.class, started).setup();
        idle();
        click(controller.get(), ViewIds.deleteBtn);
        // recreate() stands in for a rotation. The deletion made before it must survive into the
        // new instance, or the saved string would not be empty.
        RemindersEditActivity r = controller.recreate().get();
        idle();
        click(r, ViewIds.saveBtn);
        // An empty reminders string is what the parent gets back when every entry was deleted.
        assertEquals("", shadowOf(r).getResultIntent().getStringExtra("reminders"));
        returnTo(a, r);
        click(a, ViewIds.ruleEditButton);
        consume(a);
        Cursor c = events("Dentist");
        assertTrue(c.moveToFirst());
        // No row in the Reminders table for the saved event shows that the empty list reached the
        // store rather than defaults.
        assertEquals(0, ctx.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, "event_id=?",
                new String[] { c.getString(c.getColumnIndexOrThrow("_id")) }, null).getCount());
    }

    @Test
    public void ruleOfLastFridayReachesTheStore() {
        // The rule parts are set on the event as well as the rrule string, so the editor can
        // rebuild the form from them. The -1FR form (last Friday of the month) must pass through
        // unchanged.
        CalendarEvent ev = event(-1, "Team", START, START + HOUR, false);
        ev.frequency = "MONTHLY";
        ev.byDay = "-1FR";
        ev.rrule = "FREQ=MONTHLY;INTERVAL=1;BYDAY=-1FR";
        CalendarEventActivity a = open(CalendarEventActivity.class, ev, -1);
        RuleEditActivity rule = child(a, ViewIds.repeatButton, RuleEditActivity.class);
        click(rule, ViewIds.ruleOkButton);
        assertEquals(Activity.RESULT_OK, shadowOf(rule).getResultCode());
        // The editor's output must match the input string exactly, before it even reaches the
        // parent.
        assertEquals("FREQ=MONTHLY;INTERVAL=1;BYDAY=-1FR", shadowOf(rule).getResultIntent().getStringExtra("rrule"));
        returnTo(a, rule);
        click(a, ViewIds.ruleEditButton);
        consume(a);
        Cursor c = events("Team");
        assertTrue(c.moveToFirst());
        // The same string is checked again in the stored rrule column, so the parent does not
        // alter it on save.
        assertEquals("FREQ=MONTHLY;INTERVAL=1;BYDAY=-1FR", c.getString(c.getColumnIndexOrThrow("rrule")));
    }

    @Test
    public void weeklyRuleWithWeekdaysAndCount() {
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Gym", START, START + HOUR, false), -1);
        RuleEditActivity rule = child(a, ViewIds.repeatButton, RuleEditActivity.class);
        // For this event the editor pre-checks Wednesday. Adding Monday then gives BYDAY=MO,WE,
        // listed in weekday order rather than click order.
        assertTrue(((CheckBox) rule.findViewById(ViewIds.ruleWednesdayCheck)).isChecked());
        ((CheckBox) rule.findViewById(ViewIds.ruleMondayCheck)).setChecked(true);
        ((RadioButton) rule.findViewById(ViewIds.ruleCountRadio)).setChecked(true);
        ((EditText) rule.findViewById(ViewIds.ruleCountEdit)).setText("5");
        click(rule, ViewIds.ruleOkButton);
        // INTERVAL=1 is kept from the default, and COUNT=5 appears because the count radio is
        // chosen.
        assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE;COUNT=5", shadowOf(rule).getResultIntent().getStringExtra("rrule"));
    }

    @Test
    public void ruleEditorRefusesWhatItCannotSave() {
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Gym", START, START + HOUR, false), -1);
        RuleEditActivity rule = child(a, ViewIds.repeatButton, RuleEditActivity.class);
        TextView error = (TextView) rule.findViewById(ViewIds.ruleErrorText);

        ((CheckBox) rule.findViewById(ViewIds.ruleWednesdayCheck)).setChecked(false);
        // Each press of OK has exactly one bad field, so each expected message pins down one
        // check: first no weekday, then an empty interval, then a non-numeric count.
        click(rule, ViewIds.ruleOkButton);
        assertEquals(rule.getString(StringIds.errorNoWeekday), error.getText().toString());

        ((CheckBox) rule.findViewById(ViewIds.ruleWednesdayCheck)).setChecked(true);
        ((EditText) rule.findViewById(ViewIds.ruleIntervalEdit)).setText("");
        click(rule, ViewIds.ruleOkButton);
        assertEquals(rule.getString(StringIds.errorNoInterval), error.getText().toString());

        ((EditText) rule.findViewById(ViewIds.ruleIntervalEdit)).setText("2");
        ((RadioButton) rule.findViewById(ViewIds.ruleCountRadio)).setChecked(true);
        ((EditText) rule.findViewById(ViewIds.ruleCountEdit)).setText("x");
        click(rule, ViewIds.ruleOkButton);
        assertEquals(rule.getString(StringIds.errorInvalidCount), error.getText().toString());
        // After a refused save the editor must stay open, so the user can correct the input.
        assertFalse(rule.isFinishing());
    }

    @Test
    public void colourEditorClampsAndItsColourReachesTheEvent() {
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Party", START, START + HOUR, false), -1);
        ColorEditActivity col = child(a, ViewIds.colorButton, ColorEditActivity.class);
        ((EditText) col.findViewById(ViewIds.redEditText)).setText("300");
        SeekBar green = (SeekBar) col.findViewById(ViewIds.greenSeekBar);
        green.setProgress(128);
        // setProgress alone is followed by a direct listener call with fromUser true, which the
        // editor treats as a user move. Blue stays 0, giving rgb(255, 128, 0).
        shadowOf(green).getOnSeekBarChangeListener().onProgressChanged(green, 128, true);
        click(col, ViewIds.saveButton);
        Intent result = shadowOf(col).getResultIntent();
        assertEquals(Color.rgb(255, 128, 0), result.getIntExtra("colorEvent", 0));
        // colorIndividual true marks the colour as set for this event on its own.
        assertTrue(result.getBooleanExtra("colorIndividual", false));
        returnTo(a, col);
        click(a, ViewIds.ruleEditButton);
        // The parent's own result intent carries the colour too, before consume stores it in
        // eventColor.
        assertEquals(Color.rgb(255, 128, 0), shadowOf(a).getResultIntent().getIntExtra("colorEvent", 0));
        consume(a);
        Cursor c = events("Party");
        assertTrue(c.moveToFirst());
        assertEquals(Color.rgb(255, 128, 0), c.getInt(c.getColumnIndexOrThrow("eventColor")));
    }
    @Test
    public void colourEditorOffersTheCalendarsPalette() {
        // An event colour is inserted for a local account as a sync adapter, with the account
        // named in both the values and the URI query.
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Colors.ACCOUNT_NAME, "me@example.org");
        v.put(CalendarContract.Colors.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        v.put(CalendarContract.Colors.COLOR_TYPE, CalendarContract.Colors.TYPE_EVENT);
        v.put(CalendarContract.Colors.COLOR_KEY, "7");
        v.put(CalendarContract.Colors.COLOR, 0xff00aa00);
        ctx.getContentResolver().insert(CalendarContract.Colors.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Colors.ACCOUNT_NAME, "me@example.org")
                .appendQueryParameter(CalendarContract.Colors.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build(), v);
        // setUpStore runs after the insert, before any editor opens.
        setUpStore();
        CalendarEventActivity a = open(CalendarEventActivity.class, event(-1, "Party", START, START + HOUR, false), -1);
        ColorEditActivity col = child(a, ViewIds.colorButton, ColorEditActivity.class);
        GridView grid = (GridView) col.findViewById(ViewIds.colorGrid);
        // The grid must list exactly the one inserted colour.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        click(col, ViewIds.saveButton);
        // Picking grid item 0 and saving must return that palette colour, still flagged as
        // individual.
        assertEquals(0xff00aa00, shadowOf(col).getResultIntent().getIntExtra("colorEvent", 0));
        assertTrue(shadowOf(col).getResultIntent().getBooleanExtra("colorIndividual", false));
    }
}
