/*
 * Creates the personaltasks.db schema shared by the three providers: task lists, tasks and queued
 * task operations. Schema version is 1; on any upgrade all three tables are dropped and rebuilt
 * empty, so local data is lost.
 */
package de.meldaza.personalcalendar.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TasksDatabaseHelper extends SQLiteOpenHelper {
	private static String LOG_TAG = TasksDatabaseHelper.class.getSimpleName();

	public TasksDatabaseHelper(Context context) {
		super(context, "personaltasks.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tasklists ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "sync_id TEXT UNIQUE, "
				+ "dirty INTEGER,"
				+ "title TEXT, "
				+ "deleted INTEGER, "
				+ "accountName TEXT, "
				+ "updated TEXT );");

		// A task's tasklist holds the list's sync_id, not its _id; the cascade on delete applies
		// only when SQLite foreign key enforcement is turned on for the connection.
		db.execSQL("CREATE TABLE tasks ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "sync_id TEXT UNIQUE, "
				+ "dirty INTEGER,"
				+ "title TEXT, "
				+ "due TEXT, "
				+ "kind TEXT, "
				+ "notes TEXT, "
				+ "parent INETEGR, "
				+ "position TEXT, "
				+ "status TEXT, "
				+ "completed TEXT, "
				+ "deleted INTEGER, "
				+ "updated TEXT, "
				+ "hidden INTEGER, "
				+ "tasklist STRING, "
				+ "FOREIGN KEY (tasklist"
				+ ") REFERENCES tasklists ("
				+ "sync_id) ON DELETE CASCADE );");

		// Operations refer to tasks and lists only by text sync ids, with no foreign key.
		db.execSQL("CREATE TABLE taskoperations ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "task_syncId TEXT, "
				+ "tasklist TEXT,"
				+ "new_parent TEXT,"
				+ "new_tasklist TEXT,"
				+ "new_previous TEXT );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		// The old and new version numbers are not consulted; every upgrade starts over.
		db.execSQL("DROP TABLE IF EXISTS tasks");
		db.execSQL("DROP TABLE IF EXISTS tasklists");
		db.execSQL("DROP TABLE IF EXISTS taskoperations");
		onCreate(db);
	}
}
