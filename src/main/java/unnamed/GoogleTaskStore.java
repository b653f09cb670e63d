/*
 * Reads task lists and tasks from two content URIs and turns each task into an all-day UTC
 * CalendarEvent. Fields are reused as follows: url holds the sync id, uid the list id, subtitle
 * the list title, repeatKind is 2, repeatValue 1 marks completion, and modifiedFlag marks a task
 * without a due date. Loaded events are also cached by sync id. saveGoogleTask reverses this
 * mapping to insert or update a row, and it returns the row id or -1.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleTaskStore extends TaskProvider
{
	private static final String TAG = GoogleTaskStore.class.getSimpleName();
	
	/**
	 * Static and never cleared here; each load adds or replaces entries keyed by sync id.
	 */
	public final static HashMap tasksBySyncId = new HashMap();
	
	public static ArrayList loadGoogleTasks(Context context, CalendarAccount ep)
	{
		Cursor cursor = null;
		String uid, etag;
		// The inherited static map is shared with the other task loaders, so it is emptied before
		// being refilled with this provider's list ids and titles.
		taskListNames.clear();
		ArrayList result = new ArrayList();
		try
		{
			cursor = context.getContentResolver().query(Uri.parse("content://de.meldaza.personalcalendar.tasklists/tasklists"), null, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				uid = cursor.getString(cursor.getColumnIndex("sync_id"));
				etag = cursor.getString(cursor.getColumnIndex("title"));
				taskListNames.put(uid, etag);
			}
			// If the list query returned null, this call throws and the outer catch returns the
			// still-empty list.
			cursor.close();
			if (ep == null)
			{
				// When no account is given, one is created here with id -99 and account type 2.
				ep = new CalendarAccount(context, -99, "Google Tasks", true, true, Color.DKGRAY, "Google Tasks", 0, null, 2);
			}
			try
			{
				cursor = context.getContentResolver().query(Uri.parse("content://de.meldaza.personalcalendar.tasks/tasks"), null, null, null, null);
				while (cursor != null && cursor.moveToNext())
				{
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String syncId = cursor.getString(cursor.getColumnIndex("sync_id"));
					String tasklist = cursor.getString(cursor.getColumnIndex("tasklist"));
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String due = cursor.getString(cursor.getColumnIndex("due"));
					Time dueDate = new Time(Time.TIMEZONE_UTC);
					// The due text is parsed as RFC 3339, then reset to midnight of that date; the
					// Time is in UTC, so the start is UTC midnight.
					if (due != null && due.length() > 0)
					{
						dueDate.parse3339(due);
						dueDate.set(0, 0, 0, dueDate.monthDay, dueDate.month, dueDate.year);
					}
					else
					{
						// An undated task is placed on today's date. due is set to null so
						// modifiedFlag marks it, and saveGoogleTask then omits the due column.
						dueDate.setToNow();
						dueDate.set(0, 0, 0, dueDate.monthDay, dueDate.month, dueDate.year);
						due = null;
					}
					String status = cursor.getString(cursor.getColumnIndex("status"));
					int isCompleted = status != null && status.equals("completed") ? 1 : 0;
					String completed = cursor.getString(cursor.getColumnIndex("completed"));
					Time completedDate = new Time();
					if (completed != null && completed.length() > 0)
					{
						completedDate.parse3339(completed);
						completedDate.set(0, 0, 0, completedDate.monthDay, completedDate.month, completedDate.year);
					}
					String description = cursor.getString(cursor.getColumnIndex("notes"));
					String sequence = cursor.getString(cursor.getColumnIndex("position"));
					String recurrenceId = cursor.getString(cursor.getColumnIndex("parent"));
					
					CalendarEvent e = new CalendarEvent();
					e.eventId = id;
					e.title = title;
					e.setDescription(description);
					e.setTimeZoneId("UTC");
					e.allDay = true;
					e.startMillis = dueDate.toMillis(true);
					// All-day events span one day; saveGoogleTask subtracts that day from
					// endMillis to recover the due date.
					e.endMillis = e.startMillis + DateUtils.DAY_IN_MILLIS;
					e.localOnly = true;
					e.modifiedFlag = (due == null);
					e.url = syncId;
					e.repeatKind = 2;
					e.repeatValue = isCompleted;
					e.syncToken = sequence;
					e.sourceUrl = recurrenceId;
					e.uid = tasklist;
					if (taskListNames.get(tasklist) != null)
						e.subtitle = (String)taskListNames.get(tasklist);
					e.calendar = ep;
					result.add(e);
					tasksBySyncId.put(syncId, e);
				}
				cursor.close();
			}
			catch (Exception ex)
			{
				// A failure while reading rows keeps the tasks already added, and they are
				// returned.
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		}
		catch (Exception ex)
		{
		}
		return result;
	}
	public static int saveGoogleTask(Context context, CalendarEvent eventInfo, boolean isNewTask)
	{
		ContentValues values = new ContentValues();
		// a task not yet synced has no sync id: NULL, which the UNIQUE column allows more than once
		values.put("sync_id", eventInfo.url != null && eventInfo.url.length() > 0 ? eventInfo.url : null);
		values.put("tasklist", eventInfo.uid);
		values.put("title", eventInfo.title);
		if (!eventInfo.modifiedFlag)
		{
			Time dueDate = new Time(Time.TIMEZONE_UTC);
			// Due is endMillis minus one day, formatted as UTC midnight. For an event loaded with
			// its start at midnight of day D, the end is D plus one day, so due comes out as D.
			dueDate.set(eventInfo.endMillis - DateUtils.DAY_IN_MILLIS);
			values.put("due", dueDate.format("%Y-%m-%dT00:00:00.000Z"));
		}
		values.put("status", eventInfo.repeatValue == 1 ? "completed" : "needsAction");
		values.put("notes", eventInfo.getDescription());
		
		try
		{
			Uri uri = Uri.parse("content://de.meldaza.personalcalendar.tasks/tasks");
			// A new row's id is parsed from the last segment of the returned URI; a null URI or a
			// non-numeric segment throws, and the catch returns -1. An update targets _id =
			// eventId, and if it matches no row the method returns -1.
			if (isNewTask)
			{
				Uri ret = context.getContentResolver().insert(uri, values);
				eventInfo.eventId = Integer.valueOf(ret.getLastPathSegment());
			}
			else if (context.getContentResolver().update(uri, values, "_id=?", new String[] {String.valueOf(eventInfo.eventId)}) == 0)
				return -1;
		}
		catch (Exception ignore)
		{
			String e = "updateTask failed " + ignore.getMessage();
			return -1;
		}
		values.clear();
		// For an insert this is the new row id; for an update it is the unchanged existing id.
		return eventInfo.eventId;
	}
}
