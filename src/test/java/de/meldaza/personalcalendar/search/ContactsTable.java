/*
 * Keeps an in-memory SQLite table with the columns of contacts Data rows and serves it through the
 * ContentProvider interface, so code that reads contact events through a ContentResolver finds the
 * rows the tests put there. Queries go straight to the table with the caller's projection,
 * selection and order. Inserts return the new row id appended to the given URI. Update, delete and
 * type lookups do nothing. contactEvent adds one event row through the resolver.
 */
package de.meldaza.personalcalendar.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/** Test stand-in for the contacts provider: its Data table (display_name, mimetype, data1, data2). */
public class ContactsTable extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens a database held only in memory, so each provider instance starts with
        // an empty table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT, mimetype TEXT, data1 TEXT, data2 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The URI is ignored, so every URI served by this provider reads the same single table.
        return db.query("data", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id SQLiteDatabase.insert returns becomes the last path segment; on failure that id
        // is -1.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public String getType(Uri uri) { return null; }

    /** a contact with an event of the given type (ContactsContract Event.TYPE_*) on date yyyy-MM-dd */
    static void contactEvent(android.content.Context ctx, String name, String date, int type) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("mimetype", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        v.put("data1", date);
        // The type number is stored as its decimal text, not as an integer column value.
        v.put("data2", String.valueOf(type));
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }
}
