/*
 * Serves one SQLite table of notifier rows through a content URI, with one match code for the
 * whole table and one for a single row addressed by its numeric id. Every operation opens the
 * database through the NotifierDatabaseHelper made in onCreate, so onCreate must run before any
 * query, insert, update or delete. Inserts notify observers of the new row's URI. Query, getType
 * and delete branch on the matched code, while update ignores the URI and applies the caller's
 * selection to the whole table.
 */
package de.meldaza.personalcalendar.utils.db;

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

public class NotifierContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://de.meldaza.personalcalendar.notifier/notifier");

	private NotifierDatabaseHelper dbHelper;
	/**
	 * -1 is what match returns for a URI that fits neither pattern. Code 1 is the table and code 2
	 * a single row, where # matches only digits.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(-1);

	static {
		URI_MATCHER.addURI("de.meldaza.personalcalendar.notifier", "notifier", 1);
		URI_MATCHER.addURI("de.meldaza.personalcalendar.notifier", "notifier"
				+ "/#", 2);
	}

	@Override
	public boolean onCreate() {
		this.dbHelper = new NotifierDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		qb.setTables("notifier");

		// Only the row code adds an id filter. The table code and an unmatched URI both read the
		// whole table, narrowed only by the caller's selection. For .../notifier/7 the clause
		// becomes _id = 7.
		switch (URI_MATCHER.match(uri)) {
		case 2:
			qb.appendWhere("_id" + " = " + uri.getPathSegments().get(1));
		}

		return qb.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
	}

	public String getType(Uri uri) {
		String contentType;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			contentType = "vnd.android.cursor.dir/vnd.de.miwi.personalcalendar.notifier"
					+ "/" + "notifier";
			break;

		case 2:
			contentType = "vnd.android.cursor.item/vnd.de.miwi.personalcalendar.notifier"
					+ "/" + "notifier";
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return contentType;
	}

	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		long id = db.insert("notifier", null, values);

		// db.insert returns -1 when the row is rejected, for example a second row with an event_id
		// already stored, which the UNIQUE column refuses. AUTOINCREMENT ids start at 1, so an
		// accepted row passes this check.
		if (id > 0L) {
			Uri insertedNoteUri = ContentUris.withAppendedId(CONTENT_URI, id);

			getContext().getContentResolver().notifyChange(insertedNoteUri,
					null);

			return insertedNoteUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int affected = 0;

		// Any failure from update is turned into an SQLException naming the URI. The URI itself
		// does not narrow which rows change.
		try {
			affected = db.update("notifier", values, selection, selectionArgs);

			return affected;
		} catch (Exception e) {
		}
		throw new SQLException("Failed to update row into " + uri);
	}

	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();

		int affected = 0;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			affected = db.delete("notifier", where, whereArgs);

			break;
		case 2:
			String id = (String) uri.getPathSegments().get(1);

			// The caller's where is wrapped in parentheses after the id test, so an OR inside it
			// cannot widen the delete beyond that row: id 5 with where "finished = ?" gives "_id =
			// 5 AND (finished = ?)".
			affected = db
					.delete("notifier",
							"_id" + " = " + id
									+ (!TextUtils.isEmpty(where) ? " AND ("
											+ where + ")" : ""), whereArgs);

			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return affected;
	}
}
