/*
 * Content provider over the tasks table. App-side writes are stamped dirty with a UTC updated
 * time, and callers may pass two pseudo-columns: one marks the write as coming from the sync side
 * and skips the stamping, the other suppresses change notifications; both are removed before
 * SQLite sees the values. Inserts default kind to tasks#task. An app-side update that changes rows
 * and is not silenced also starts the sync service with action update, carrying the written values
 * and the _id, sync_id and tasklist of the first matching row.
 */
package de.meldaza.personalcalendar.service;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.Set;

public class GoogleTasksProvider extends ContentProvider {

	private TasksDatabaseHelper dbHelper;

	public static final Uri CONTENT_URI = Uri
			.parse("content://de.meldaza.personalcalendar.tasks/tasks");

	/**
	 * Code 1 is the whole table, code 2 one row by numeric _id.
	 */
	private static final UriMatcher URI_MATCHER;

	// prepare the UriMatcher
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("de.meldaza.personalcalendar.tasks", "tasks", 1);
		URI_MATCHER.addURI("de.meldaza.personalcalendar.tasks", "tasks/#", 2);
	}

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
		queryBuilder.setTables("tasks");

		// If this is a row query, limit the result set to the passed in row.
		switch (URI_MATCHER.match(uri)) {
		case 2:
			// For tasks/12 this adds _id = 12, ANDed with any selection.
			queryBuilder.appendWhere("_id = " + uri.getPathSegments().get(1));
			break;
		}

		// A missing or empty order falls back to sync_id.
		if (sortOrder == null || sortOrder.equals("")) {
			sortOrder = "sync_id";
		}

		// This cursor is not registered on the URI, so it does not receive the notifyChange calls
		// below.
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.de.miwi.personalcalendar.tasks/tasks";
		case 2:
			return "vnd.android.cursor.item/vnd.de.miwi.personalcalendar.tasks/tasks";
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		boolean isSyncAdapter = false;
		boolean doNotNotify = false;
		// A true value marks the caller as the sync side; the key is removed because tasks has no
		// such column.
		if (values.containsKey("__sql_is_sync_adapter__")) {
			isSyncAdapter = values
					.getAsBoolean("__sql_is_sync_adapter__");
			values.remove("__sql_is_sync_adapter__");
		}

		if (!isSyncAdapter) {
			// Stamped in the form yyyy-MM-ddTHH:mm:ss.000Z, with dashes and colons, unlike the
			// task list provider.
			values.put("dirty", "1");
			Time time = new Time();
			time.setToNow();
			time.switchTimezone("UTC");
			values.put("updated",
					time.format("%Y-%m-%dT%H:%M:%S.000Z"));
		}

		// Removed before the insert because tasks has no such column; a true value only suppresses
		// the notification.
		if (values.containsKey("__sql_do_not_notify__")) {
			doNotNotify = values.getAsBoolean("__sql_do_not_notify__");
			values.remove("__sql_do_not_notify__");
		}

		// Rows inserted without a kind get the fixed value tasks#task.
		if (!values.containsKey("kind"))
			values.put("kind", "tasks#task");

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = db.insert("tasks", null, values);

		// Notifies only when the row was written and the caller did not silence it.
		if (id != -1 && !doNotNotify)
			getContext().getContentResolver().notifyChange(uri, null);

		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		boolean isSyncAdapter = false;
		boolean doNotNotify = false;
		int count = 0;
		// Unlike the task list provider, the value matters here: a false flag still stamps the row
		// dirty.
		if (values.containsKey("__sql_is_sync_adapter__")) {
			isSyncAdapter = values
					.getAsBoolean("__sql_is_sync_adapter__");
			values.remove("__sql_is_sync_adapter__");
		}

		if (!isSyncAdapter) {
			values.put("dirty", "1");
			Time time = new Time();
			time.setToNow();
			time.switchTimezone("UTC");
			values.put("updated",
					time.format("%Y-%m-%dT%H:%M:%S.000Z"));
		}

		if (values.containsKey("__sql_do_not_notify__")) {
			doNotNotify = values.getAsBoolean("__sql_do_not_notify__");
			values.remove("__sql_do_not_notify__");
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The transaction is marked successful only after update returns; on an exception
		// endTransaction rolls it back and the error is rethrown as an SQLException without its
		// cause.
		db.beginTransaction();
		try {
			// The URI is not matched, so a row URI does not narrow the update; selection alone
			// picks the rows.
			count = db.update("tasks", values, selection, selectionArgs);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			throw new SQLException("Failed to update row into " + uri);
		} finally {
			db.endTransaction();
		}

		if (count > 0 && !doNotNotify) {
			getContext().getContentResolver().notifyChange(uri, null);
			// Only app-side writes are forwarded to the sync service.
			if (!isSyncAdapter) {
				// hand the changed values to the sync service
				Intent serviceIntent = new Intent();
				serviceIntent
						.setAction("de.meldaza.personalcalendar.service.SYNC");
				serviceIntent.setPackage("de.meldaza.personalcalendar");
				serviceIntent.putExtra("action", "update");

				// Every remaining column goes out as a string extra, including the dirty and
				// updated values stamped above.
				Set<String> cols = values.keySet();
				for (String col : cols) {
					serviceIntent.putExtra(col, values.getAsString(col));
				}
				// the service finds the task by the row's ids, which are in the selection
				Cursor row = db.query("tasks", new String[] { "_id", "sync_id", "tasklist" },
						selection, selectionArgs, null, null, null);
				// The query runs after the update, so it sees the new values; only the first
				// matching row's ids are sent, and none if no row matches.
				if (row.moveToFirst()) {
					serviceIntent.putExtra("_id", row.getString(0));
					serviceIntent.putExtra("sync_id", row.getString(1));
					serviceIntent.putExtra("tasklist", row.getString(2));
				}
				row.close();

				// The action extra update is what TasksAppService.onHandleIntent dispatches to
				// MODE_UPDATE_TASK.
				getContext().startService(serviceIntent);
			}
		}

		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;

		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = db.delete("tasks", selection, selectionArgs);
			break;
		case 2:
			// The id from the path is ANDed with the caller's selection when one is given.
			String id = uri.getPathSegments().get(1);
			count = db.delete(
					"tasks",
					"_id = "
							+ id
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")" : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Delete always notifies, whether or not a row was deleted; it takes no values, so no
		// pseudo-column can silence it.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
