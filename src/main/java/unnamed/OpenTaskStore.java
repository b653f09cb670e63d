/*
 * Reads task lists and tasks from another task provider's content URIs and turns each task into a
 * CalendarEvent. It uses the same field reuse as the other task loaders, with repeatKind 3 and the
 * raw status in repeatValue. A missing start is replaced by today's midnight and marked with
 * flagged; a missing due date is marked with modifiedFlag. saveOpenTask and deleteOpenTask write
 * back through the same URI. They match rows by url, which holds the row's _id as text, and
 * saveOpenTask skips columns whose values were substituted on load.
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class OpenTaskStore extends TaskProvider
{
	private static final String TAG = OpenTaskStore.class.getSimpleName();

	/**
	 * Returns the epoch milliseconds of today's 00:00:00.000 in the given zone, found by clearing
	 * the time fields of the current moment.
	 */
	private static long startOfDay(TimeZone zone)
	{
		Calendar c = Calendar.getInstance(zone);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
	/**
	 * Maps each list _id to its list_name. Any failure returns what was read so far, and the
	 * finally block always closes the cursor.
	 */
	public static HashMap loadTaskLists(Context context)
	{
		HashMap lists = new HashMap();
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(Uri.parse("content://org.dmfs.tasks/tasklists"), null, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				String uid = cursor.getString(cursor.getColumnIndex("_id"));
				String title = cursor.getString(cursor.getColumnIndex("list_name"));
				lists.put(uid, title);
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return lists;
	}
	public static ArrayList loadOpenTasks(Context context, CalendarAccount ep)
	{
		Cursor cursor = null;
		// Clears the static list-name map shared with the other loaders before refilling it.
		taskListNames.clear();
		ArrayList result = new ArrayList();
		try
		{
			cursor = context.getContentResolver().query(Uri.parse("content://org.dmfs.tasks/tasklists"), null, null, null, null);
			while (cursor != null && cursor.moveToNext())
			{
				String uid = cursor.getString(cursor.getColumnIndex("_id"));
				String etag = cursor.getString(cursor.getColumnIndex("list_name"));
				taskListNames.put(uid, etag);
			}
			// A null list cursor makes this call throw, and the outer catch returns the empty
			// result.
			cursor.close();
			if (ep == null)
			{
				// When no account is given, one is created here with id -98 and account type 3.
				ep = new CalendarAccount(context, -98, "OpenTasks", true, true, Color.DKGRAY, "OpenTasks", 0, null, 3);
			}
			try
			{
				// If the task query fails, the cursor stays null, the loop below is skipped and an
				// empty list is returned.
				cursor = context.getContentResolver().query(Uri.parse("content://org.dmfs.tasks/tasks"), null, null, null, null);
			}
			catch (Exception ex)
			{
				cursor = null;
			}
			try
			{
				while (cursor != null && cursor.moveToNext())
				{
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					// The same _id is kept twice: as the int eventId and as the url text that
					// saveOpenTask and deleteOpenTask use to match rows.
					String syncId = cursor.getString(cursor.getColumnIndex("_id"));
					String tasklist = cursor.getString(cursor.getColumnIndex("list_id"));
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String tz = cursor.getString(cursor.getColumnIndex("tz"));
					long dateStartMillis = cursor.getLong(cursor.getColumnIndex("dtstart"));
					boolean isFlagged = false;
					if (dateStartMillis == 0)
					{
						// no start date: use the start of the current day
						isFlagged = true;
						// Without a zone, the current time is truncated to a whole day, which
						// gives UTC midnight. For example, 129600000 ms becomes 1 × 86400000. With
						// a zone, startOfDay gives local midnight.
						if (tz == null)
							dateStartMillis = Calendar.getInstance().getTimeInMillis() / DateUtils.DAY_IN_MILLIS * DateUtils.DAY_IN_MILLIS;
						else
							dateStartMillis = startOfDay(TimeZone.getTimeZone(tz));
					}
					// A due value of 0 counts as no due date and sets modifiedFlag below.
					long dateEndMillis = cursor.getLong(cursor.getColumnIndex("due"));
					boolean allDay = cursor.getInt(cursor.getColumnIndex("is_allday")) == 1;
					int status = cursor.getInt(cursor.getColumnIndex("status"));
					String completed = cursor.getString(cursor.getColumnIndex("completed"));
					Time completedDate = new Time();
					if (completed != null && completed.length() > 0)
					{
						completedDate.parse3339(completed);
						completedDate.set(0, 0, 0, completedDate.monthDay, completedDate.month, completedDate.year);
					}
					String description = cursor.getString(cursor.getColumnIndex("description"));
					String parentId = cursor.getString(cursor.getColumnIndex("parent_id"));

					CalendarEvent e = new CalendarEvent();
					e.eventId = id;
					e.title = title;
					e.setDescription(description);
					e.setTimeZoneId(tz);
					e.allDay = allDay;
					e.startMillis = dateStartMillis;
					// Marks the start as substituted, so saveOpenTask does not write it back as
					// dtstart.
					e.flagged = isFlagged;
					// All-day ends are pushed one day past due, and saveOpenTask subtracts that
					// day again. A due of 0 with allDay true gives an end of 86400000.
					e.endMillis = dateEndMillis + (allDay ? DateUtils.DAY_IN_MILLIS : 0);
					e.localOnly = true;
					e.modifiedFlag = (dateEndMillis == 0);
					e.url = syncId;
					e.repeatKind = 3;
					e.repeatValue = status;
					e.sourceUrl = parentId;
					e.uid = tasklist;
					if (taskListNames.get(tasklist) != null)
						e.subtitle = (String)taskListNames.get(tasklist);
					e.calendar = ep;
					result.add(e);
				}
			}
			catch (Exception ex)
			{
			}
			finally
			{
				if (cursor != null)
					cursor.close();
			}
		}
		catch (Exception ex)
		{
		}
		return result;
	}
	public static int saveOpenTask(Context context, CalendarEvent eventInfo, boolean isNewTask)
	{
		ContentValues values = new ContentValues();
		values.put("list_id", eventInfo.uid);
		values.put("title", eventInfo.title);
		// Start and due are written only when they were real values on load; zone is written when
		// at least one of them is.
		if (!eventInfo.flagged)
			values.put("dtstart", eventInfo.startMillis);
		if (!eventInfo.modifiedFlag)
			values.put("due", eventInfo.endMillis - (eventInfo.allDay ? DateUtils.DAY_IN_MILLIS : 0));
		values.put("is_allday", eventInfo.allDay ? 1 : 0);
		if (!eventInfo.flagged || !eventInfo.modifiedFlag)
			values.put("tz", eventInfo.getTimeZone2().getID());
		values.put("status", eventInfo.repeatValue);
		values.put("description", eventInfo.getDescription());
		
		try
		{
			Uri uri = Uri.parse("content://org.dmfs.tasks/tasks");
			// A new row's id is parsed from the returned URI, and any failure gives -1. An update
			// matches _id against url, and zero updated rows gives -1.
			if (isNewTask)
			{
				Uri ret = context.getContentResolver().insert(uri, values);
				eventInfo.eventId = Integer.valueOf(ret.getLastPathSegment());
			}
			else if (context.getContentResolver().update(uri, values, "_id=?", new String[] {eventInfo.url}) == 0)
				return -1;
		}
		catch (Exception ignore)
		{
			String e = "updateTask failed " + ignore.getMessage();
			return -1;
		}
		values.clear();
		return eventInfo.eventId;
	}
	public static void deleteOpenTask(Context context, CalendarEvent eventInfo)
	{
		ContentValues values = new ContentValues();
		values.put("list_id", eventInfo.uid);
		values.put("title", eventInfo.title);

		Uri uri = Uri.parse("content://org.dmfs.tasks/tasks");
		try
		{
			// Deletes the row whose _id equals url. Any exception is caught, so the caller gets no
			// result either way.
			context.getContentResolver().delete(uri, "_id=?", new String[] {eventInfo.url});
		}
		catch (Exception ignore)
		{
			String e = "deleteTask failed " + ignore.getMessage();
		}
		values.clear();
	}
}
