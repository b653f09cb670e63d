/*
 * Stand-in for the system calendar provider (authority "com.android.calendar"), which Robolectric
 * does not have. Plain SQLite tables with the CalendarContract columns the app reads and writes:
 * calendars, events (read through a view joined with their calendar), instances/when/<begin>/<end>
 * (recurring events expanded for the asked range with ical4j's Recur), reminders, attendees,
 * extendedproperties, colors, and the device tables the app also uses under this authority
 * (TasksAccounts, taskGroup, syncTasks, stickers; events carry availabilityStatus and sticker_type).
 * A "caller_is_syncadapter=true" query parameter marks sync-adapter writes, as on the device:
 * only they may insert calendars and colours or write extended properties, and only their event
 * writes leave "dirty" alone.
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

public class CalendarProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    static final String[] CALENDAR_COLUMNS = {"account_name TEXT", "account_type TEXT", "_sync_id TEXT",
            "dirty INTEGER DEFAULT 0", "mutators TEXT", "name TEXT", "calendar_displayName TEXT",
            "calendar_color INTEGER", "calendar_color_index TEXT", "calendar_access_level INTEGER DEFAULT 0",
            "visible INTEGER DEFAULT 1", "sync_events INTEGER DEFAULT 0", "calendar_location TEXT",
            "calendar_timezone TEXT", "ownerAccount TEXT", "isPrimary INTEGER", "canOrganizerRespond INTEGER DEFAULT 1",
            "canModifyTimeZone INTEGER DEFAULT 1", "canPartiallyUpdate INTEGER DEFAULT 0", "maxReminders INTEGER DEFAULT 5",
            "allowedReminders TEXT DEFAULT '0,1,2'", "allowedAvailability TEXT DEFAULT '0,1'",
            "allowedAttendeeTypes TEXT DEFAULT '0,1,2'", "deleted INTEGER DEFAULT 0",
            "cal_sync1 TEXT", "cal_sync2 TEXT", "cal_sync3 TEXT", "cal_sync4 TEXT", "cal_sync5 TEXT"};
    static final String[] EVENT_COLUMNS = {"_sync_id TEXT", "dirty INTEGER DEFAULT 0", "mutators TEXT",
            "lastSynced INTEGER DEFAULT 0", "calendar_id INTEGER NOT NULL", "title TEXT", "eventLocation TEXT",
            "description TEXT", "eventColor INTEGER", "eventColor_index TEXT", "eventStatus INTEGER",
            "selfAttendeeStatus INTEGER DEFAULT 0", "dtstart INTEGER", "dtend INTEGER", "eventTimezone TEXT",
            "eventEndTimezone TEXT", "duration TEXT", "allDay INTEGER DEFAULT 0", "accessLevel INTEGER DEFAULT 0",
            "availability INTEGER DEFAULT 0", "hasAlarm INTEGER DEFAULT 0", "hasExtendedProperties INTEGER DEFAULT 0",
            "rrule TEXT", "rdate TEXT", "exrule TEXT", "exdate TEXT", "original_id INTEGER", "original_sync_id TEXT",
            "originalInstanceTime INTEGER", "originalAllDay INTEGER", "lastDate INTEGER",
            "hasAttendeeData INTEGER DEFAULT 0", "guestsCanModify INTEGER DEFAULT 0",
            "guestsCanInviteOthers INTEGER DEFAULT 1", "guestsCanSeeGuests INTEGER DEFAULT 1", "organizer TEXT",
            "isOrganizer INTEGER", "customAppPackage TEXT", "customAppUri TEXT", "uid2445 TEXT",
            "deleted INTEGER DEFAULT 0", "sync_data1 TEXT", "sync_data2 TEXT", "sync_data3 TEXT",
            "availabilityStatus INTEGER", "sticker_type INTEGER"};
    /** Calendar columns that the events view adds to every event row. */
    static final String[] JOINED_CALENDAR_COLUMNS = {"account_name", "account_type", "calendar_displayName",
            "calendar_color", "calendar_color_index", "calendar_access_level", "visible", "sync_events",
            "calendar_timezone", "ownerAccount", "canOrganizerRespond", "maxReminders", "allowedReminders",
            "allowedAvailability", "allowedAttendeeTypes", "isPrimary"};
    static final String[][] OTHER_TABLES = {
            {"reminders", "event_id INTEGER NOT NULL", "minutes INTEGER DEFAULT -1", "method INTEGER DEFAULT 0"},
            {"attendees", "event_id INTEGER NOT NULL", "attendeeName TEXT", "attendeeEmail TEXT",
                    "attendeeStatus INTEGER DEFAULT 0", "attendeeRelationship INTEGER DEFAULT 0",
                    "attendeeType INTEGER DEFAULT 0", "attendeeIdentity TEXT", "attendeeIdNamespace TEXT"},
            {"extendedproperties", "event_id INTEGER NOT NULL", "name TEXT", "value TEXT"},
            {"colors", "account_name TEXT", "account_type TEXT", "data TEXT", "color_type INTEGER NOT NULL",
                    "color_index TEXT NOT NULL", "color INTEGER NOT NULL"},
            {"instances", "event_id INTEGER", "begin INTEGER", "end INTEGER", "startDay INTEGER", "endDay INTEGER",
                    "startMinute INTEGER", "endMinute INTEGER"},
            {"TasksAccounts", "displayName TEXT", "_sync_account TEXT", "_sync_account_type TEXT",
                    "_sync_account_key INTEGER", "selected TEXT DEFAULT '1'"},
            {"taskGroup", "_accountId INTEGER", "groupName TEXT", "selected TEXT DEFAULT '1'"},
            {"syncTasks", "accountKey INTEGER", "groupId TEXT", "subject TEXT", "body TEXT", "start_date TEXT",
                    "utc_start_date INTEGER", "due_date TEXT", "utc_due_date INTEGER", "complete INTEGER DEFAULT 0",
                    "importance INTEGER DEFAULT 1", "deleted TEXT DEFAULT '0'", "previousId TEXT"},
            {"stickers", "sticker_name TEXT", "filepath TEXT", "sticker_group TEXT", "recently TEXT"}};

    private SQLiteOpenHelper helper;

    /**
     * Registers a new provider for "com.android.calendar" with Robolectric's content resolver, for
     * an app start under Robolectric. Tests may instead call
     * Robolectric.setupContentProvider(CalendarProviderStandIn.class, AUTHORITY).
     */
    public static CalendarProviderStandIn register(Context context) {
        return registerStandIn(context, AUTHORITY, new CalendarProviderStandIn());
    }

    /** Attaches provider to context under authority and registers it with Robolectric's content resolver. */
    public static <T extends ContentProvider> T registerStandIn(Context context, String authority, T provider) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        provider.attachInfo(context, info);
        try {
            Class.forName("org.robolectric.shadows.ShadowContentResolver")
                    .getMethod("registerProviderInternal", String.class, ContentProvider.class)
                    .invoke(null, authority, provider);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric is needed to register the stand-in", e);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar-standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createTable("calendars", CALENDAR_COLUMNS));
                db.execSQL(createTable("events", EVENT_COLUMNS));
                for (String[] table : OTHER_TABLES) {
                    String[] columns = new String[table.length - 1];
                    System.arraycopy(table, 1, columns, 0, columns.length);
                    db.execSQL(createTable(table[0], columns));
                }
                StringBuilder joined = new StringBuilder();
                for (String column : JOINED_CALENDAR_COLUMNS) {
                    joined.append(", calendars.").append(column).append(" AS ").append(column);
                }
                db.execSQL("CREATE VIEW view_events AS SELECT events.*" + joined
                        + ", COALESCE(events.eventColor, calendars.calendar_color) AS displayColor"
                        + " FROM events JOIN calendars ON events.calendar_id = calendars._id");
                StringBuilder eventColumns = new StringBuilder();
                for (String column : EVENT_COLUMNS) {
                    eventColumns.append(", view_events.").append(column.substring(0, column.indexOf(' ')));
                }
                for (String column : JOINED_CALENDAR_COLUMNS) {
                    eventColumns.append(", view_events.").append(column);
                }
                db.execSQL("CREATE VIEW view_instances AS SELECT instances._id AS _id, instances.event_id AS event_id,"
                        + " begin, end, startDay, endDay, startMinute, endMinute, displayColor" + eventColumns
                        + " FROM instances JOIN view_events ON instances.event_id = view_events._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String createTable(String name, String[] columns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name)
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) {
            sql.append(", ").append(column);
        }
        return sql.append(')').toString();
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equalsIgnoreCase(uri.getQueryParameter("caller_is_syncadapter"));
    }

    /** Extended properties are written by sync adapters only, as on the device. */
    private static void checkWrite(Uri uri, String table) {
        if (table.equals("extendedproperties") && !isSyncAdapter(uri)) {
            throw new IllegalArgumentException("Only sync adapters may write using " + uri);
        }
    }

    /** The table a URI names; a trailing row id is added to the selection. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        String name = segments.get(0);
        if (name.equals("calendars") || name.equals("events")) {
            return name;
        }
        for (String[] table : OTHER_TABLES) {
            if (table[0].equals(name) && !name.equals("instances")) {
                return name;
            }
        }
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    private static String withRowId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return selection;
        }
        String byId = "_id=" + Long.parseLong(segments.get(1));
        return selection == null || selection.length() == 0 ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        List<String> segments = uri.getPathSegments();
        String source;
        if (!segments.isEmpty() && segments.get(0).equals("instances")) {
            if (segments.size() != 4 || !segments.get(1).equals("when")) {
                throw new IllegalArgumentException("Unknown URL " + uri);
            }
            expandInstances(db, Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)));
            source = "view_instances";
            if (sortOrder == null) {
                sortOrder = "begin ASC";
            }
        } else {
            source = table(uri);
            selection = withRowId(uri, selection);
            if (source.equals("events")) {
                source = "view_events";
                // the selection stands in two brackets, as the device provider's query builder puts it
                if (selection != null && selection.length() > 0) {
                    selection = "((" + selection + "))";
                }
            }
        }
        Cursor cursor = db.query(source, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        checkWrite(uri, table);
        boolean syncAdapter = isSyncAdapter(uri);
        values = new ContentValues(values);
        if (table.equals("calendars") || table.equals("colors")) {
            String accountName = uri.getQueryParameter("account_name");
            String accountType = uri.getQueryParameter("account_type");
            if (!syncAdapter || accountName == null || accountType == null) {
                throw new IllegalArgumentException("Only sync adapters may insert into " + table
                        + ", naming account_name and account_type");
            }
            if (!values.containsKey("account_name")) {
                values.put("account_name", accountName);
            }
            if (!values.containsKey("account_type")) {
                values.put("account_type", accountType);
            }
        } else if (table.equals("events")) {
            if (!syncAdapter) {
                values.put("dirty", 1);
            }
            // an event given without organizer is organised by its calendar's owner, as on the device
            if (!values.containsKey("organizer") && values.getAsLong("calendar_id") != null) {
                Cursor owner = helper.getReadableDatabase().rawQuery("SELECT ownerAccount FROM calendars WHERE _id=?",
                        new String[] {values.getAsString("calendar_id")});
                if (owner.moveToFirst() && !owner.isNull(0)) {
                    values.put("organizer", owner.getString(0));
                }
                owner.close();
            }
        }
        long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
        Uri row = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        checkWrite(uri, table);
        if (table.equals("events") && !isSyncAdapter(uri) && !values.containsKey("dirty")) {
            values = new ContentValues(values);
            values.put("dirty", 1);
        }
        int rows = helper.getWritableDatabase().update(table, values, withRowId(uri, selection), selectionArgs);
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    /**
     * Deletes rows. An app (not sync adapter) deleting a synced event only marks it deleted and
     * dirty, as on the device; other events go at once with their reminders, attendees, extended
     * properties and exceptions. Deleting a calendar deletes its events.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        checkWrite(uri, table);
        SQLiteDatabase db = helper.getWritableDatabase();
        selection = withRowId(uri, selection);
        int rows;
        if (table.equals("events") || table.equals("calendars")) {
            db.beginTransaction();
            try {
                Cursor cursor = db.query(table, new String[]{"_id"}, selection, selectionArgs, null, null, null);
                rows = cursor.getCount();
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    if (table.equals("calendars")) {
                        deleteEvents(db, "calendar_id=" + id, true);
                        db.delete("calendars", "_id=" + id, null);
                    } else {
                        deleteEvents(db, "_id=" + id, isSyncAdapter(uri));
                    }
                }
                cursor.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            rows = db.delete(table, selection, selectionArgs);
        }
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    private static void deleteEvents(SQLiteDatabase db, String where, boolean removeRows) {
        Cursor cursor = db.query("events", new String[]{"_id", "_sync_id"}, where, null, null, null, null);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            if (!removeRows && cursor.getString(1) != null) {
                ContentValues values = new ContentValues();
                values.put("deleted", 1);
                values.put("dirty", 1);
                db.update("events", values, "_id=" + id, null);
                continue;
            }
            deleteEvents(db, "original_id=" + id, removeRows);
            for (String child : new String[]{"reminders", "attendees", "extendedproperties", "instances"}) {
                db.delete(child, "event_id=" + id, null);
            }
            db.delete("events", "_id=" + id, null);
        }
        cursor.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // ---- Instances ----

    /** Fills the instances table with every occurrence that overlaps [begin, end]. */
    private static void expandInstances(SQLiteDatabase db, long begin, long end) {
        db.delete("instances", null, null);
        Set<String> replaced = new HashSet<>();
        Cursor cursor = db.rawQuery("SELECT original_id, original_sync_id, originalInstanceTime FROM events"
                + " WHERE deleted=0 AND originalInstanceTime IS NOT NULL", null);
        while (cursor.moveToNext()) {
            replaced.add("id:" + cursor.getString(0) + ":" + cursor.getLong(2));
            replaced.add("sync:" + cursor.getString(1) + ":" + cursor.getLong(2));
        }
        cursor.close();
        cursor = db.rawQuery("SELECT _id, _sync_id, dtstart, dtend, duration, allDay, eventTimezone, rrule, exdate,"
                + " eventStatus FROM events WHERE deleted=0 AND dtstart IS NOT NULL", null);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            long start = cursor.getLong(2);
            if (!cursor.isNull(9) && cursor.getInt(9) == 2) {
                continue; // cancelled
            }
            boolean allDay = cursor.getInt(5) != 0;
            TimeZone tz = allDay || cursor.isNull(6) ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(cursor.getString(6));
            long duration = cursor.isNull(4) ? (cursor.isNull(3) ? 0 : cursor.getLong(3) - start)
                    : parseDuration(cursor.getString(4));
            String rrule = cursor.getString(7);
            if (rrule == null || rrule.length() == 0) {
                addInstance(db, id, start, cursor.isNull(3) ? start + duration : cursor.getLong(3), begin, end);
                continue;
            }
            Set<Long> excluded = parseDates(cursor.getString(8));
            try {
                DateTime seed = utc(floating(start, tz));
                DateList dates = new Recur(rrule).getDates(seed, utc(floating(begin - duration, tz)),
                        utc(floating(end, tz)), Value.DATE_TIME);
                List<Long> starts = new ArrayList<>();
                for (Object date : dates) {
                    starts.add(real(((java.util.Date) date).getTime(), tz));
                }
                if (!starts.contains(start) && start + duration >= begin && start <= end) {
                    starts.add(start);
                }
                for (long occurrence : starts) {
                    if (!excluded.contains(occurrence) && !replaced.contains("id:" + id + ":" + occurrence)
                            && !replaced.contains("sync:" + cursor.getString(1) + ":" + occurrence)) {
                        addInstance(db, id, occurrence, occurrence + duration, begin, end);
                    }
                }
            } catch (java.text.ParseException | IllegalArgumentException e) {
                addInstance(db, id, start, start + duration, begin, end);
            }
        }
        cursor.close();
    }

    private static DateTime utc(long millis) {
        DateTime dateTime = new DateTime(millis);
        dateTime.setUtc(true);
        return dateTime;
    }

    /** The wall-clock time in tz, written as if it were UTC (so rules expand across DST). */
    private static long floating(long millis, TimeZone tz) {
        return millis + tz.getOffset(millis);
    }

    private static long real(long floating, TimeZone tz) {
        return floating - tz.getOffset(floating - tz.getOffset(floating));
    }

    private static void addInstance(SQLiteDatabase db, long eventId, long start, long stop, long begin, long end) {
        if (start > end || stop < begin) {
            return;
        }
        TimeZone local = TimeZone.getDefault();
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("begin", start);
        values.put("end", stop);
        values.put("startDay", julianDay(start, local));
        values.put("endDay", julianDay(stop, local));
        values.put("startMinute", (int) (floating(start, local) % 86400000L / 60000));
        values.put("endMinute", (int) (floating(stop, local) % 86400000L / 60000));
        db.insert("instances", null, values);
    }

    private static long julianDay(long millis, TimeZone tz) {
        return Math.floorDiv(floating(millis, tz), 86400000L) + 2440588;
    }

    private static final Pattern DURATION = Pattern.compile(
            "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /** An RFC 2445 duration such as "P3600S", "P1D" or "PT1H30M", in milliseconds. */
    static long parseDuration(String text) {
        Matcher m = DURATION.matcher(text.trim());
        if (!m.matches()) {
            return 0;
        }
        long seconds = 0;
        long[] units = {7 * 86400, 86400, 3600, 60, 1};
        for (int i = 0; i < units.length; i++) {
            if (m.group(i + 2) != null) {
                seconds += Long.parseLong(m.group(i + 2)) * units[i];
            }
        }
        return ("-".equals(m.group(1)) ? -seconds : seconds) * 1000;
    }

    /** EXDATE text: optional "TZID;" then comma-separated yyyyMMdd['T'HHmmss['Z']] values. */
    static Set<Long> parseDates(String text) {
        Set<Long> dates = new HashSet<>();
        if (text == null || text.length() == 0) {
            return dates;
        }
        TimeZone tz = TimeZone.getTimeZone("UTC");
        int semicolon = text.indexOf(';');
        if (semicolon >= 0) {
            tz = TimeZone.getTimeZone(text.substring(0, semicolon));
            text = text.substring(semicolon + 1);
        }
        for (String value : text.split(",")) {
            value = value.trim();
            SimpleDateFormat format = new SimpleDateFormat(value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss",
                    Locale.US);
            format.setTimeZone(value.endsWith("Z") || value.length() == 8 ? TimeZone.getTimeZone("UTC") : tz);
            try {
                dates.add(format.parse(value).getTime());
            } catch (java.text.ParseException e) {
                // a value that is no date excludes nothing
            }
        }
        return dates;
    }
}
