/*
 * Creates and versions notifier.db, which holds the notifier table served by
 * NotifierContentProvider; because event_id is UNIQUE, the table holds at most one row per event.
 */
package de.meldaza.personalcalendar.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotifierDatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "notifier.db";

	public NotifierDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {

		db.execSQL("" + "CREATE TABLE notifier (" + "_id "
				+ "INTEGER PRIMARY KEY AUTOINCREMENT, " + "event_id "
				+ "INTEGER UNIQUE, " + "event_date "
				+ "INTEGER,reminder_date INTEGER,type INTEGER, message "
				+ "TEXT, icon_id " + "TEXT, finished " + "TEXT " + ");");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and builds it again, so stored rows are lost rather
		// than migrated.
		db.execSQL("DROP TABLE IF EXISTS notifier");

		onCreate(db);
	}
}
