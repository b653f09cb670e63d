/*
 * Stand-in for the task provider of the OpenTasks app (authority "org.dmfs.tasks"), another app
 * that a device may have installed; Robolectric has none. Two plain SQLite tables with the columns
 * the calendar app reads and writes (OpenTaskStore): tasklists (_id, list_name) and tasks (_id,
 * list_id, title, description, tz, dtstart, due, is_allday, status, completed, parent_id).
 * "tasks/<id>" and "tasklists/<id>" name one row; an insert returns the new row's URI.
 */
package org.dmfs.tasks;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class OpenTasksProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "org.dmfs.tasks";

    private SQLiteOpenHelper helper;

    /** Registers a new stand-in with Robolectric's content resolver (for an app run under Robolectric). */
    public static OpenTasksProviderStandIn register(Context context) {
        return com.android.providers.calendar.CalendarProviderStandIn.registerStandIn(context, AUTHORITY,
                new OpenTasksProviderStandIn());
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "opentasks-standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE tasklists (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_name TEXT)");
                db.execSQL("CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER, title TEXT,"
                        + " description TEXT, tz TEXT, dtstart INTEGER, due INTEGER, is_allday INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT 0, completed TEXT, parent_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !(segments.get(0).equals("tasks") || segments.get(0).equals("tasklists"))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return segments.get(0);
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
        Cursor c = helper.getReadableDatabase().query(table(uri), projection, withRowId(uri, selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + "org.dmfs." + table(uri);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, withRowId(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), withRowId(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
