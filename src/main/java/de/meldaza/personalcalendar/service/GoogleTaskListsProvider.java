/*
 * Exposes the tasklists table of the shared SQLite database as a content provider, with one URI
 * for the whole table and one for a single row by numeric _id. Each call opens the database
 * through this provider's own TasksDatabaseHelper. Local writes are stamped dirty with a UTC
 * updated time unless the caller marks itself as the sync side through a pseudo-column, which is
 * stripped before the values reach SQLite. Queries register their URI for change notification, and
 * the write methods call notifyChange on the URI they were given, so registered cursors learn of
 * changes.
 */
package de.meldaza.personalcalendar.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

public class GoogleTaskListsProvider extends ContentProvider {

	private TasksDatabaseHelper dbHelper;

	public static final Uri CONTENT_URI = Uri
			.parse("content://de.meldaza.personalcalendar.tasklists/tasklists");

	/**
	 * Code 1 is the whole table and code 2 is one row whose last path segment is all digits; any
	 * other URI matches NO_MATCH (-1).
	 */
	private static final UriMatcher URI_MATCHER;

	// prepare the UriMatcher
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("de.meldaza.personalcalendar.tasklists", "tasklists",
				1);
		URI_MATCHER.addURI("de.meldaza.personalcalendar.tasklists",
				"tasklists/#", 2);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new TasksDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("tasklists");

		// If this is a row query, limit the result set to the passed in row.
		switch (URI_MATCHER.match(uri)) {
		// Only the single-row form narrows the query. For tasklists/7 the path segments are
		// tasklists and 7, so get(1) yields 7 and the clause _id = 7 is ANDed with the caller's
		// selection.
		case 2:
			queryBuilder.appendWhere("_id = "
					+ uri.getPathSegments().get(1));
			break;
		}

		// A missing or empty order falls back to sync_id, so rows come back in a fixed order.
		if (sortOrder == null || sortOrder.equals("")) {
			sortOrder = "sync_id";
		}

		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Registers the cursor on this URI so the notifyChange calls in insert, update and delete
		// reach it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.de.miwi.personalcalendar.tasklists/tasklists";
		case 2:
			return "vnd.android.cursor.item/vnd.de.miwi.personalcalendar.tasklists/tasklists";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		boolean isSyncAdapter = false;

		// The flag is a pseudo-column: tasklists has no such column, so it has to be removed
		// before the insert.
		if (values.containsKey("__sql_is_sync_adapter__")) {
			isSyncAdapter = values
					.getAsBoolean("__sql_is_sync_adapter__");
			values.remove("__sql_is_sync_adapter__");
		}

		// App-side inserts get dirty = 1 and the current UTC time in compact form with no
		// separators (yyyyMMddTHHmmss.000Z); the tasks provider writes the same stamp with dashes
		// and colons.
		if (!isSyncAdapter) {
			values.put("dirty", "1");
			Time time = new Time();
			time.setToNow();
			time.switchTimezone("UTC");
			values.put("updated",
					time.format("%Y%m%dT%H%M%S.000Z"));
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = db.insert("tasklists", null, values);

		// insert returns -1 on failure; then no notification is sent, and the returned URI carries
		// -1 as its id.
		if (id != -1)
			getContext().getContentResolver().notifyChange(uri, null);

		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Here the flag's presence alone counts: any value, true or false, skips the dirty and
		// updated stamping.
		if (values.containsKey("__sql_is_sync_adapter__")) {
			values.remove("__sql_is_sync_adapter__");
		} else {
			values.put("dirty", "1");
			Time time = new Time();
			time.setToNow();
			time.switchTimezone("UTC");
			values.put("updated",
					time.format("%Y%m%dT%H%M%S.000Z"));
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		try {
			// The URI is not matched here, so a row URI does not narrow the update; only selection
			// picks the rows.
			count = db.update("tasklists", values, selection, selectionArgs);
		} catch (Exception e) {
			// Any failure is rethrown as an SQLException naming the URI; the original exception is
			// not attached.
			throw new SQLException("Failed to update row into " + uri);
		}

		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;

		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = db.delete("tasklists", selection, selectionArgs);
			break;
		case 2:
			// The path id and the caller's selection are ANDed: tasklists/3 with selection title=?
			// gives _id = 3 AND (title=?).
			String id = uri.getPathSegments().get(1);
			count = db.delete(
					"tasklists",
					"_id = "
							+ id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")" : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
