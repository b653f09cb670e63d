/*
 * Static helpers that set up and read calendar data through the application's content resolver.
 * register installs CalendarProviderStandIn under its authority, calendar and event insert rows,
 * and rows, count and instances query them back. Calendars are written as a sync adapter; events
 * are written as an ordinary caller.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.android.providers.calendar.CalendarProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test data on the calendar provider stand-in: what a device would already hold. */
final class CalendarFixture {

    /**
     * Private so the class is never instantiated.
     */
    private CalendarFixture() {
    }

    static ContentResolver register() {
        // Creates the provider and binds it to its authority, so resolver calls to that authority
        // reach it.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
        return resolver();
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Marks the call as a sync adapter with the given account name and type, which the calendar
     * contract requires for writes such as creating a calendar.
     */
    static Uri asSyncAdapter(Uri uri, String account, String type) {
        return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", account).appendQueryParameter("account_type", type).build();
    }

    /** A calendar as its sync adapter would create it; returns its id. */
    static long calendar(String name, int accessLevel, int color) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("calendar_displayName", name);
        v.put("calendar_color", color);
        v.put("calendar_access_level", accessLevel);
        // Visible and syncing events, so the calendar counts as shown and synced.
        v.put("visible", 1);
        v.put("sync_events", 1);
        v.put("ownerAccount", "me@example.org");
        v.put("calendar_timezone", "Europe/Berlin");
        // parseId reads the new row's id from the last path segment of the returned URI.
        return ContentUris.parseId(resolver().insert(
                asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, "me@example.org", "com.example"), v));
    }

    /** An event row; rrule null for a single event (then dtend is written, else a duration). */
    static long event(long calendarId, String title, long start, long end, boolean allDay, String rrule) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("title", title);
        v.put("dtstart", start);
        v.put("allDay", allDay ? 1 : 0);
        // All-day events take UTC as their time zone, as the calendar contract expects for them.
        v.put("eventTimezone", allDay ? "UTC" : "Europe/Berlin");
        if (rrule == null) {
            v.put("dtend", end);
        } else {
            v.put("rrule", rrule);
            // Recurring events carry a duration instead of dtend, in seconds, e.g. start 0 and end
            // 3,600,000 ms give "P3600S".
            v.put("duration", "P" + (end - start) / 1000 + "S");
        }
        return ContentUris.parseId(resolver().insert(CalendarContract.Events.CONTENT_URI, v));
    }

    /** The rows of a table (e.g. "reminders") matching the selection, as "column=value" lines. */
    static String rows(String table, String selection) {
        // Queries all columns ordered by _id and appends only non-null values, one row per line,
        // each pair followed by a space.
        Cursor c = resolver().query(Uri.parse("content://com.android.calendar/" + table), null, selection, null, "_id");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (c.getString(i) != null) {
                    sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                }
            }
            sb.append('\n');
        }
        c.close();
        return sb.toString();
    }

    static int count(String table, String selection) {
        Cursor c = resolver().query(Uri.parse("content://com.android.calendar/" + table), null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Instance begin times in [begin, end] for the event id. */
    static java.util.List<Long> instances(long eventId, long begin, long end) {
        // begin and end go into the Instances URI as millisecond path segments, and rows come back
        // sorted by begin.
        Uri uri = CalendarContract.Instances.CONTENT_URI.buildUpon().appendPath(Long.toString(begin))
                .appendPath(Long.toString(end)).build();
        Cursor c = resolver().query(uri, new String[]{"begin"}, "event_id=" + eventId, null, "begin");
        java.util.List<Long> list = new java.util.ArrayList<>();
        while (c.moveToNext()) {
            list.add(c.getLong(0));
        }
        c.close();
        return list;
    }
}
