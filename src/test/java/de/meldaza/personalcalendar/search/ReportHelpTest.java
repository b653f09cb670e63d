/*
 * Drives the report and help screens under Robolectric. The report test stores three events in a
 * local calendar, each tagged with a category through an extended property. It then opens the
 * report screen and checks the shown month's category rows, the title, the CSV written to external
 * storage, and paging by buttons and by a vertical fling. The helpers find rows and titles by view
 * tag, so they rely on the tags the report layout sets. The help test checks the version in the
 * help text and the result a long press returns.
 */
package de.meldaza.personalcalendar.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.ExtendedProperties;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.AppFixture;
import de.meldaza.personalcalendar.HelpActivity;
import de.meldaza.personalcalendar.ReportActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class ReportHelpTest {

    /**
     * Adds a timed event of the given length and attaches the category as an extended property
     * named "Xcategory".
     */
    private static void event(Context ctx, long calendarId, String title, Calendar start, int minutes, String category) {
        // 60000L makes the product long arithmetic, so 1500 minutes gives 90,000,000 ms without
        // int overflow.
        long id = AppFixture.event(ctx, calendarId, title, start.getTimeInMillis(), start.getTimeInMillis() + minutes * 60000L, false, null);
        // Calendar extended properties are written as a sync adapter, so the URI carries that flag
        // plus the account name and type the calendar was created with.
        Uri uri = ExtendedProperties.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", "me@example.org").appendQueryParameter("account_type", "LOCAL").build();
        ContentValues v = new ContentValues();
        v.put(ExtendedProperties.EVENT_ID, id);
        v.put(ExtendedProperties.NAME, "Xcategory");
        v.put(ExtendedProperties.VALUE, category);
        ctx.getContentResolver().insert(uri, v);
    }

    /** "First|Second|Third|Fourth" of each row the shown month lists */
    private static List<String> rows(ViewFlipper flipper) {
        ViewGroup list = (ViewGroup) flipper.getCurrentView().findViewWithTag("categoryList");
        List<String> rows = new ArrayList<String>();
        // The index steps by two, so only every other child is read as a row and the children in
        // between are skipped.
        for (int i = 0; i < list.getChildCount(); i += 2) {
            View row = list.getChildAt(i);
            String text = "";
            for (String key : new String[] {"First", "Second", "Third", "Fourth"}) {
                // Joins the four cells with '|', so cells "Work", "2", "1h 30m" and "1h 30m" give
                // "Work|2|1h 30m|1h 30m".
                text += (text.isEmpty() ? "" : "|") + ((TextView) row.findViewWithTag(key)).getText();
            }
            // Line breaks inside cells become spaces so each row compares as a single line.
            rows.add(text.replace("\n", " "));
        }
        return rows;
    }

    private static String title(ViewFlipper flipper) { return ((TextView) flipper.getCurrentView().findViewWithTag("Title")).getText().toString(); }

    /**
     * Sends down, move and up events 20 ms apart from (300, 300), adding half of (dx, dy) per
     * step; with dy = -400 the y values are 300, 100 and -100, an upward drag.
     */
    private static void fling(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 300 + dx * i / 2, 300 + dy * i / 2, 0));
        }
    }

    /** Per category: count and minutes of the month and of the year so far; months page by button and fling; CSV written. */
    @Test
    public void reportOfTheYearPerCategory() throws Exception {
        // UTC as the default zone keeps the event times and the month boundaries the report
        // computes in one zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Context ctx = RuntimeEnvironment.getApplication();
        long calendarId = AppFixture.localCalendar(ctx, "me@example.org");
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        Calendar day = Calendar.getInstance();
        // Day 2 of the current month at 09:00:00. set() does not clear milliseconds, so those keep
        // the current value.
        day.set(now.get(Calendar.YEAR), month, 2, 9, 0, 0);
        event(ctx, calendarId, "Standup", day, 60, "Work");
        day.set(Calendar.DAY_OF_MONTH, 3);
        event(ctx, calendarId, "Review", day, 30, "Work");
        // A third event on 2 January of this year lasts 1500 minutes (25 hours), which the report
        // shows as "1d 1h 0m". When the current month is January, it also counts in the month.
        day.set(now.get(Calendar.YEAR), 0, 2, 9, 0, 0);
        event(ctx, calendarId, "Dentist", day, 1500, "Private");

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ViewFlipper flipper = (ViewFlipper) report.findViewById(ViewIds.flipper);
        SimpleDateFormat titleFormat = new SimpleDateFormat("MMMM yyyy");
        assertEquals(titleFormat.format(now.getTime()), title(flipper));
        List<String> rows = rows(flipper);
        // Work has 60 + 30 minutes in two events, giving a count of 2 and 1h 30m for both the
        // month and the year so far.
        assertTrue(rows.toString(), rows.contains("Work|2|1h 30m|1h 30m"));
        // Private counts in the month only when the current month is January; otherwise its month
        // cells read 0 and 0m, while the year cell still holds 25 hours.
        assertTrue(rows.toString(), rows.contains(month == 0 ? "Private|1|1d 1h 0m|1d 1h 0m" : "Private|0|0m|1d 1h 0m"));
        // The report screen must already have written this CSV when it opened; the title appears
        // quoted and the category unquoted, separated by semicolons.
        String csv = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "PersCalReport.csv").toPath()));
        assertTrue(csv, csv.contains("\"Review\";Work;"));

        // back one month by the button (January stays), then on again by an upward fling
        flipper.getCurrentView().findViewById(ViewIds.prev_month_button).performClick();
        Calendar shown = (Calendar) now.clone();
        // In January the previous button leaves the month unchanged, so the expected month goes
        // back only when month > 0.
        shown.add(Calendar.MONTH, month > 0 ? -1 : 0);
        assertEquals(titleFormat.format(shown.getTime()), title(flipper));
        // An upward fling on the scroll view pages forward by one month, back to the current
        // month.
        fling(flipper.getCurrentView().findViewWithTag("scrollView"), 0, -400);
        assertEquals(titleFormat.format(now.getTime()), title(flipper));
        // on by the button; December is as far as it goes
        flipper.getCurrentView().findViewById(ViewIds.next_month_button).performClick();
        shown = (Calendar) now.clone();
        // In December the next button stays put, so the expected month advances only when month <
        // 11.
        shown.add(Calendar.MONTH, month < 11 ? 1 : 0);
        assertEquals(titleFormat.format(shown.getTime()), title(flipper));
    }

    /** The help text shows the version; a long press asks the caller for a restart. */
    @Test
    public void helpShowsVersionAndLongPressReturnsRestart() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Removes the default uncaught-exception handler, so an error in the rest of this test
        // reaches the test runner directly.
        Thread.setDefaultUncaughtExceptionHandler(null);
        TextView text = (TextView) help.findViewById(ViewIds.helpText);
        // The expected version is read from the package info, so the check follows whatever
        // versionName the build sets.
        String version = help.getPackageManager().getPackageInfo(help.getPackageName(), 0).versionName;
        assertTrue(text.getText().toString(), text.getText().toString().contains("(version " + version + ")"));
        text.performLongClick();
        assertTrue(help.isFinishing());
        // The long press finishes with RESULT_CANCELED but puts restart=true in the result intent,
        // so a caller has to read the extra rather than the result code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(help).getResultCode());
        assertTrue(shadowOf(help).getResultIntent().getBooleanExtra("restart", false));
    }
}
