/*
 * Stand-in for the system contacts provider (authority "com.android.contacts"), which Robolectric
 * does not have. Plain SQLite tables with the ContactsContract columns the app reads: raw_contacts
 * (each raw contact is its own contact, with its display names) and data (one row per detail:
 * mimetype, data1..data3, data15). The data rows are read through a view joined with their raw
 * contact (contact_id, display_name, display_name_alt, photo_id), under "data" (the contact events
 * of the birthdays, the search), "data/emails" (the e-mail addresses of ContactsAutoComplete) and
 * "contacts/<id>/photo" (the photo blob in data15). A name row (StructuredName) inserted into data
 * sets its raw contact's display names, as the provider does.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.contacts";

    private SQLiteDatabase db;

    /** Registers a new provider for "com.android.contacts" with Robolectric's content resolver. */
    public static ContactsProviderStandIn register(Context context) {
        return com.android.providers.calendar.CalendarProviderStandIn.registerStandIn(context, AUTHORITY,
                new ContactsProviderStandIn());
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " display_name TEXT, display_name_alt TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, display_name, display_name_alt,"
                + " (SELECT p._id FROM data p WHERE p.raw_contact_id = data.raw_contact_id AND p.mimetype = '"
                + Photo.CONTENT_ITEM_TYPE + "') AS photo_id FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).equals("raw_contacts")) {
            return db.query("raw_contacts", projection, selection, args, null, null, order);
        }
        if (path.size() == 1 && path.get(0).equals("data")) {
            return db.query("view_data", projection, selection, args, null, null, order);
        }
        if (path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("emails")) {
            return db.query("view_data", projection, where("mimetype='" + Email.CONTENT_ITEM_TYPE + "'", selection),
                    args, null, null, order);
        }
        if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals("photo")) {
            return db.query("view_data", projection, where("mimetype='" + Photo.CONTENT_ITEM_TYPE + "' AND contact_id="
                    + Long.parseLong(path.get(1)), selection), args, null, null, order);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(String fixed, String selection) {
        return selection == null ? fixed : fixed + " AND (" + selection + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 1 && path.get(0).equals("raw_contacts")) {
            long id = db.insert("raw_contacts", "display_name", values);
            ContentValues contact = new ContentValues();
            contact.put("contact_id", id);
            db.update("raw_contacts", contact, "_id=?", new String[] {String.valueOf(id)});
            return ContentUris.withAppendedId(uri, id);
        }
        if (path.size() == 1 && path.get(0).equals("data")) {
            long id = db.insert("data", null, values);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                ContentValues names = new ContentValues();
                names.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
                String family = values.getAsString(StructuredName.FAMILY_NAME);
                String given = values.getAsString(StructuredName.GIVEN_NAME);
                names.put("display_name_alt", family != null && given != null ? family + ", " + given
                        : values.getAsString(StructuredName.DISPLAY_NAME));
                db.update("raw_contacts", names, "_id=?", new String[] {values.getAsString("raw_contact_id")});
            }
            return ContentUris.withAppendedId(uri, id);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getPathSegments().get(0), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(uri.getPathSegments().get(0), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
