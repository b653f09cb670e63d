/*
 * Content provider over the taskoperations table, which holds queued task moves: each row names a
 * task by sync id, its list, and the target parent, list and previous sibling. It uses the same
 * two URI forms as the task and task list providers and opens the database through its own
 * TasksDatabaseHelper. Unlike those providers it adds no dirty or updated stamps, sends no change
 * notifications and does not register its cursors for any.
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

public class GoogleTaskOperationsProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri
			.parse("content://de.meldaza.personalcalendar.taskoperations/taskoperations");

	/**
	 * Code 1 is the whole table, code 2 one row by numeric _id; anything else matches NO_MATCH.
	 */
	private static final UriMatcher URI_MATCHER;

	// prepare the UriMatcher
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("de.meldaza.personalcalendar.taskoperations",
				"taskoperations", 1);
		URI_MATCHER.addURI("de.meldaza.personalcalendar.taskoperations",
				"taskoperations/#", 2);
	}

	private TasksDatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new TasksDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db;
		db = dbHelper.getWritableDatabase();

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("taskoperations");

		switch (URI_MATCHER.match(uri)) {
		// For taskoperations/5, get(1) is 5, so only the row with _id = 5 is read, combined with
		// any selection.
		case 2:
			queryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
			break;
		}

		// Defaults the order to task_syncId, so queued moves of the same task sit next to each
		// other.
		if (sortOrder == null || sortOrder.equals("")) {
			sortOrder = "task_syncId";
		}

		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.de.miwi.personalcalendar.taskoperations/taskoperations";
		case 2:
			return "vnd.android.cursor.item/vnd.de.miwi.personalcalendar.taskoperations/taskoperations";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Values go to SQLite as given; on failure insert returns -1, which becomes the id in the
		// returned URI.
		long id = db.insert("taskoperations", null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// The URI is ignored and selection alone picks rows; any error is rethrown as an
			// SQLException without its cause.
			return db.update("taskoperations", values, selection, selectionArgs);
		} catch (Exception e) {
			throw new SQLException("Failed to update row into " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;

		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = db.delete("taskoperations", selection, selectionArgs);
			break;
		case 2:
			// The id from the path is ANDed with the caller's selection when one is given.
			String id = uri.getPathSegments().get(1);
			count = db.delete(
					"taskoperations",
					"_id = "
							+ id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")" : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}
}
