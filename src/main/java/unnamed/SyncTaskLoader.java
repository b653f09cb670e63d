/*
 * Loads one account's tasks from two paths under the calendar URI. First it adds the names of
 * selected task groups to the shared list-name map. Then it reads the tasks for the account key,
 * skipping deleted rows and rows whose dates fall outside the accepted range. Each kept task
 * becomes a one-day all-day UTC event on its due date, optionally moved one day later by a
 * preference.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class SyncTaskLoader extends TaskProvider
{
	private static final String TAG = SyncTaskLoader.class.getSimpleName();
	
	public static ArrayList loadSyncTasks(Context context, int accountId, int accountKey, CalendarAccount calendar)
	{
		ArrayList result = new ArrayList();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean correctExchangeDate = prefs.getBoolean("taskView_correctExchangeDate", false);
		Cursor cursor = null;
		try
		{
			// The account id is concatenated into the selection. A failed query is printed and
			// leaves the cursor null, so no group names are added.
			cursor = context.getContentResolver().query(Uri.parse(CalendarStore.getCalendarUri() + "/taskGroup"), null, "_accountId=" + accountId, null, null);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		String uid, etag;
		try
		{
			while (cursor != null && cursor.moveToNext())
			{
				uid = cursor.getString(cursor.getColumnIndex("_id"));
				String selected = cursor.getString(cursor.getColumnIndex("selected"));
				// Only groups whose selected column is "1" contribute names; the map is not
				// cleared first.
				if (selected.equals("1"))
				{
					etag = cursor.getString(cursor.getColumnIndex("groupName"));
					taskListNames.put(uid, etag);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		
		// This query is outside any catch, so its exceptions reach the caller. The finally block
		// below closes the cursor even when the loop throws.
		cursor = context.getContentResolver().query(Uri.parse(CalendarStore.getCalendarUri() + "/syncTasks"), null, "accountKey=" + accountKey, null, null);
		CalendarEvent e = null;
		try
		{
		while (cursor != null && cursor.moveToNext())
		{
			String deleted = cursor.getString(cursor.getColumnIndex("deleted"));
			if (!deleted.equals("1"))
			{
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String debugInfo = "id=" + id;
				String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
				String subject = cursor.getString(cursor.getColumnIndex("subject"));
				if (subject == null)
					subject = context.getResources().getString(Strings.noTitle);
				if (subject.length() > 3)
					debugInfo += " title=" + subject.substring(0, 2);
				else
					debugInfo += " title=" + subject;
				String description = cursor.getString(cursor.getColumnIndex("body"));
				uid = groupId;
				String s1 = cursor.getString(cursor.getColumnIndex("start_date"));
				String startDate = s1;
				debugInfo += " startDate=" + startDate;
				long startDateMs;
				boolean isFlagged = false;
				boolean modifiedFlag = false;
				// The start is epoch milliseconds stored as text; an empty value becomes 0 and is
				// marked.
				if (s1 != null && s1.length() > 0)
					startDateMs = Long.valueOf(s1);
				else
				{
					modifiedFlag = true;
					startDateMs = 0;
				}
				// dates before 1900-01-01 or after 2100-01-01 are treated as invalid
				boolean ignore = startDateMs < -2208988800000L || startDateMs > 4102444800000L;
				String s2 = cursor.getString(cursor.getColumnIndex("due_date"));
				String endDate = s2;
				debugInfo += " endDate=" + endDate;
				long endDateMs = 0;
				long durationMillis = 86400000L;
				if (s2 != null && s2.length() > 0)
					endDateMs = Long.valueOf(s2);
				else
					isFlagged = true;
				// A row is dropped if its start is out of range, its end is before the 1900 bound,
				// or its end is set but earlier than the start or after the 2100 bound. For
				// example, a start of 172800000 with an end of 86400000 is dropped, while both
				// values empty (0 and 0) are kept.
				ignore = ignore || endDateMs < -2208988800000L || (endDateMs > 0 && (endDateMs < startDateMs || endDateMs > 4102444800000L));
				boolean allDay = true;
				int priority = cursor.getInt(cursor.getColumnIndex("importance"));
				boolean isDone = cursor.getString(cursor.getColumnIndex("complete")).equals("1");
				if (!ignore)
				{
					e = new CalendarEvent();
					e.eventId = id;
					e.title = subject;
					e.setDescription(description);
					e.setTimeZoneId("UTC");
					e.allDay = allDay;
					// the task is shown on its due date, optionally shifted by one day
					e.startMillis = endDateMs + (correctExchangeDate ? durationMillis : 0);
					// Events last exactly one day from the possibly shifted start.
					e.endMillis = e.startMillis + durationMillis;
					e.localOnly = true;
					e.repeatKind = 1;
					e.repeatValue = isDone ? 1 : 0;
					e.setPriority(priority);
					// Cleared after setPriority so a freshly loaded task starts with
					// priorityChanged false.
					e.priorityChanged = false;
					e.calendar = calendar;
					e.uid = uid;
					if (SyncTaskLoader.taskListNames.get(uid) != null)
						e.subtitle = (String)SyncTaskLoader.taskListNames.get(uid);
					// The locals are swapped into the shared convention of the other loaders:
					// flagged means no start date and modifiedFlag means no due date.
					e.flagged = modifiedFlag;
					e.modifiedFlag = isFlagged;
					result.add(e);
				}
			}
		}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
}
