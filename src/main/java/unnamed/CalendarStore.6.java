/*
 * Loads, caches and writes calendar data for the app: task accounts and their tasks from a content
 * provider, optional task lists enabled in preferences, contact-derived events, and account color
 * palettes from the platform calendar provider. loadEvents runs the load on an EventLoadTask,
 * while processAllEvents does the same work on the calling thread. Both hand the same three
 * TreeMaps and four HashMaps, always in the same order, down to loadTasks and loadUnknownEvents.
 * The contact loaders depend on the contactEventsRead flag, which getEvents sets, so contacts are
 * read at most once while the main activity is the context.
 */
package unnamed;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

public class CalendarStore {

	/**
	 * Static fields are shared by every CalendarStore instance, so they outlive a single load.
	 */
	public static HashMap categories = null;
	public static ArrayList pendingEvents = new ArrayList();
	public static int selectedIndex = -1;
	private static CalendarAccount currentCalendar = null;
	public static boolean loaded = false;
	public static HashMap eventCache = new HashMap();
	public static boolean ready;
	private static CalendarAccount googleTasksCalendar;
	private static CalendarAccount openTasksCalendar;

	// column indices of the task color query
	private static int lastYear;
	private static int lastMonth;
	// column indices of the event color query
	private static int colorIndexColumn;
	private static int colorValueColumn;

	public Context context;
	public int contactsEventColor;
	/**
	 * eventsByStart, recurringEvents and endEvents always travel together as the maps array in
	 * that order, so their positions in that array must not change.
	 */
	TreeMap eventsByStart = new TreeMap();
	TreeMap endEvents = new TreeMap();
	TreeMap recurringEvents = new TreeMap();
	/**
	 * calendarNames, calendarColors, calendarOwners and calendarAccounts form the colorMaps array
	 * in this order.
	 */
	HashMap calendarNames = new HashMap();
	HashMap calendarColors = new HashMap();
	HashMap calendarOwners = new HashMap();
	HashMap calendarAccounts = new HashMap();
	HashMap categoryTotals = new HashMap();
	TreeMap eventsByTime = new TreeMap();
	/**
	 * Rebuilt as an empty map at the start of every loadTasks call, then filled from the provider
	 * rows keyed by their _id.
	 */
	private HashMap accountsById = null;
	HashSet seenEvents = new HashSet();
	CalendarAccount contactsCalendar = null;
	/**
	 * Set to true by getEvents. After that, loadContactEvents skips further contact reads when the
	 * context is the main activity.
	 */
	boolean contactEventsRead = false;
	public HashMap alarms = new HashMap();
	public HashMap eventsByKey = new HashMap();
	HashMap eventCounts = new HashMap();
	public AsyncTask eventsLoadTask = null;
	public AsyncTask contactsLoadTask = null;
	/**
	 * Async contact loading only starts while this is true, so a load already in progress is not
	 * joined by a second one.
	 */
	boolean eventsReloadingFinished = true;
	public boolean loadingEvents = false;
	public long lastUpdateTime = 0L;

	/**
	 * Turns the date range into 1-based month numbers. For example, a start in December and an end
	 * in January give 12 and 1. When the context is the main activity and no reload is running,
	 * the months go to a DayLoadTask, but only if contacts were not read yet. Any other context
	 * reads the contacts on this thread and files each event into the cache and the maps.
	 */
	private void loadContactEventsAsync(long startDate, long endDate, TreeMap[] maps, HashMap eventCache, HashMap[] calendarCache, HashMap metaCache) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startDate);
		int startMonth = cal.get(Calendar.MONTH) + 1;
		cal.setTimeInMillis(endDate);
		int endMonth = cal.get(Calendar.MONTH) + 1;
		boolean bShowContacts = false;
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		if (shared != null) {
			bShowContacts = shared.getBoolean("default_showContactBirthdays", false);
		}
		if (bShowContacts) {
			if (context instanceof PersonalCalendarMain && eventsReloadingFinished) {
				if (!contactEventsRead) {
					contactsLoadTask = new DayLoadTask(this, maps, eventCache, calendarCache, metaCache).execute(contactsCalendar, Integer.valueOf(startMonth), Integer.valueOf(endMonth));
				}
			} else {
				ArrayList contacts = getEvents(contactsCalendar, startMonth, endMonth);
				for (Iterator i = contacts.iterator(); i.hasNext();) {
					CalendarEvent event = (CalendarEvent) i.next();
					eventCache.put(event.eventId, event);
					assignRule(event, false, true, maps, eventCache, calendarCache, metaCache);
				}
			}
		}
	}

	/**
	 * Same choice as the async variant, but both branches read on the calling thread. In the
	 * main-activity branch, nothing is reread once getEvents has set contactEventsRead.
	 */
	private void loadContactEvents(long startDate, long endDate, TreeMap[] maps, HashMap eventCache, HashMap[] calendarCache, HashMap metaCache) {
		new StringBuilder("read contacts: mContactEventsRead=").append(contactEventsRead).append(" mEventsReloadingFinished=").append(eventsReloadingFinished);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startDate);
		int startMonth = cal.get(Calendar.MONTH) + 1;
		cal.setTimeInMillis(endDate);
		int endMonth = cal.get(Calendar.MONTH) + 1;
		boolean bShowContacts = false;
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		if (shared != null) {
			bShowContacts = shared.getBoolean("default_showContactBirthdays", false);
		}
		if (bShowContacts) {
			if (context instanceof PersonalCalendarMain && eventsReloadingFinished) {
				if (!contactEventsRead) {
					ArrayList events = getEvents(contactsCalendar, startMonth, endMonth);
					for (Iterator i = events.iterator(); i.hasNext();) {
						CalendarEvent event = (CalendarEvent) i.next();
						eventCache.put(event.eventId, event);
						assignRule(event, false, true, maps, eventCache, calendarCache, metaCache);
					}
				}
			} else {
				ArrayList contacts = getEvents(contactsCalendar, startMonth, endMonth);
				for (Iterator i = contacts.iterator(); i.hasNext();) {
					CalendarEvent event = (CalendarEvent) i.next();
					eventCache.put(event.eventId, event);
					assignRule(event, false, true, maps, eventCache, calendarCache, metaCache);
				}
			}
		}
	}

	// loads the events whose alarm entries are still missing
	private void loadUnknownEvents(TreeMap[] maps, HashMap eventCache, HashSet seenEvents, HashMap[] colorMaps, TreeMap sort, HashMap totals) {
		// From API 14 the CalendarContract events table is queried. Older platforms use the legacy
		// events URI built from getCalendarUriBase and its own row reader.
		if (Build.VERSION.SDK_INT >= 14) {
			ContentResolver cr = null;
			if (ensureLoaded()) {
				cr = context.getContentResolver();

				// A null result means no extended properties were loaded, and the whole step is
				// skipped.
				HashMap loadedAlarms = loadExtendedProperties2(context, alarms);
				if (loadedAlarms != null) {
					Iterator itr;
					HashMap reminders = loadReminderMapChecked(context);
					ArrayList remove = new ArrayList();
					String ids = "";
					// Ids are gathered here and removed only after the loop, because removing
					// entries from alarms while iterating its key set would break the iterator.
					for (itr = alarms.keySet().iterator(); itr.hasNext();) {
						int id = ((Integer) (itr.next())).intValue();
						if (alarms.get(id) == null) {
							ids = ids + ("," + id);
							remove.add(Integer.valueOf(id));
						}
					}
					if (ids.length() > 0) {
						// Drops the leading comma and wraps the list. For example, alarms {3:null,
						// 5:x, 7:null} builds ",3,7", which becomes "(3,7)" for the _id IN
						// selection.
						ids = "(" + ids.substring(1) + ")";
						Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, null, "_id IN " + ids, null, null);
						if (c != null && c.getCount() > 0) {
							// Matching rows are read into the shared maps using the freshly loaded
							// alarms and reminders. The ids are then dropped from alarms whether
							// or not any row matched.
							readEvents(c, getColumnIndices(c), null, maps, eventCache, seenEvents, colorMaps, sort, totals, loadedAlarms, reminders);
						}
						for (itr = remove.iterator(); itr.hasNext();) {
							alarms.remove(itr.next());
						}
					}
					remove.clear();
					reminders.clear();
				}
			}
		} else {
			ContentResolver cr = null;
			if (ensureLoaded()) {
				cr = context.getContentResolver();

				HashMap loadedAlarms = loadExtendedProperties(context, alarms);
				if (loadedAlarms != null) {
					Iterator itr;
					HashMap reminders = loadReminderMap(context);
					ArrayList remove = new ArrayList();
					String ids = "";
					for (itr = alarms.keySet().iterator(); itr.hasNext();) {
						int id = ((Integer) (itr.next())).intValue();
						if (alarms.get(id) == null) {
							ids = ids + ("," + id);
							remove.add(Integer.valueOf(id));
						}
					}
					if (ids.length() > 0) {
						ids = "(" + ids.substring(1) + ")";
						Cursor c = cr.query(Uri.parse(getCalendarUriBase() + "/events"), null, "_id IN " + ids, null, null);
						if (c != null && c.getCount() > 0) {
							readLegacyEvents(c, null, maps, eventCache, seenEvents, colorMaps, sort, totals, loadedAlarms, reminders);
						}
						c.close();
						for (itr = remove.iterator(); itr.hasNext();) {
							alarms.remove(itr.next());
						}
					}
					remove.clear();
					reminders.clear();
				}
			}
		}
	}

	/**
	 * Runs the task load on the calling thread. A null task means the account loop can never be
	 * cancelled. Every returned task is then added to the three event maps.
	 */
	public final void processAllEvents() {
		ArrayList allEvents = loadTasks(
				null,
				new TreeMap[] { eventsByStart, recurringEvents, endEvents },
				eventCounts,
				seenEvents,
				new HashMap[] { calendarNames, calendarColors, calendarOwners, calendarAccounts },
				eventsByTime, categoryTotals);
		for (Iterator i = allEvents.iterator(); i.hasNext();) {
			CalendarEvent event = (CalendarEvent) i.next();
			addToMaps(event, new TreeMap[] { eventsByStart, recurringEvents, endEvents });
		}
	}

	/**
	 * Starts the same load in the background. The running task is kept in eventsLoadTask.
	 */
	public final void loadEvents(Context context) {
		eventsLoadTask =
			new EventLoadTask(this, context, new TreeMap[] { eventsByStart, recurringEvents, endEvents }, eventCounts, seenEvents, new HashMap[] {
			calendarNames, calendarColors, calendarOwners, calendarAccounts }, eventsByTime, categoryTotals).execute();
	}

	private ArrayList loadTasks(AsyncTask task, TreeMap[] maps, HashMap eventCount, HashSet seenEvents, HashMap[] colorMaps, TreeMap sort, HashMap categoryTotals) {
		ArrayList events = new ArrayList();

		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		// A null preference means the first account read becomes currentCalendar, unless one is
		// already set. Otherwise the account whose toString equals the stored value is chosen.
		String selectedCal = shared.getString("default_tasksCalendar", null);
		HashMap accounts = new HashMap();
		Cursor cur = null;
		ContentResolver cr = context.getContentResolver();
		Uri uri = null;
		try {
			uri = Uri.parse(getCalendarUriBase() + "/TasksAccounts");
			cur = cr.query(uri, null, null, null, null);
			accountsById = new HashMap();
			// The loop ends early once the given task is cancelled. Any exception, such as a
			// missing column, abandons the remaining rows, but tasks already collected are kept.
			while (cur.moveToNext() && (task == null || (task != null && !task.isCancelled()))) {
				int accountID = cur.getInt(cur.getColumnIndex("_id"));
				String accountName = cur.getString(cur.getColumnIndex("displayName"));
				String syncAccountName = cur.getString(cur.getColumnIndex("_sync_account"));
				String syncAccountType = cur.getString(cur.getColumnIndex("_sync_account_type"));
				int accountKey = cur.getInt(cur.getColumnIndex("_sync_account_key"));
				Boolean selected = cur.getString(cur.getColumnIndex("selected")).equals("1");
				// Colors are chosen by account key, not by row id, so an account keeps its color
				// across reloads.
				int color = getTaskColor(accountKey);
				CalendarAccount cal = new CalendarAccount(context, accountID, accountName, selected.booleanValue(), true, color, syncAccountName, accountKey, syncAccountType, 1);
				accounts.put(accountKey, cal);
				if (selectedCal == null && currentCalendar == null) {
					currentCalendar = cal;
				} else if (selectedCal != null && selectedCal.equals(cal.toString())) {
					currentCalendar = cal;
				}
				accountsById.put(accountID, cal);
				// Each account's tasks are appended in cursor order, followed by the Google and
				// open task lists when their preferences are on.
				events.addAll(SyncTaskLoader.loadSyncTasks(context, accountID, accountKey, cal));
			}
			cur.close();
		} catch (Exception e) {
		}
		accounts.clear();

		// Each optional source has its own try, so a failure in one still lets the other and the
		// unknown-event pass run.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean bShowGoogle = prefs.getBoolean("taskView_showGoogleTasks", false);
			if (bShowGoogle) {
				events.addAll(GoogleTaskStore.loadGoogleTasks(context, googleTasksCalendar));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean bShowOpen = prefs.getBoolean("taskView_showOpenTasks", false);
			if (bShowOpen) {
				events.addAll(OpenTaskStore.loadOpenTasks(context, openTasksCalendar));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadUnknownEvents(maps, eventCount, seenEvents, colorMaps, sort, categoryTotals);

		return events;
	}

	private int saveTask(CalendarEvent event, boolean newTask) {
		ContentValues values = new ContentValues();
		values.put("subject", event.title);
		values.put("body", event.getDescription());
		// A flagged event keeps its stored start date, and a modifiedFlag event keeps its stored
		// due date. Only the other values are written.
		if (!event.flagged) {
			values.put("start_date", event.startMillis);
			values.put("utc_start_date", event.startMillis);
		}
		if (!event.modifiedFlag) {
			// The due date is one day (86400000 ms) before endMillis. For example, an end at
			// midnight of the 11th stores a due date of midnight of the 10th.
			values.put("due_date", event.endMillis - 86400000L);
			values.put("utc_due_date", event.endMillis - 86400000L);
		}
		values.put("complete", event.percentComplete);
		if (event.priorityChanged)
			values.put("importance", event.getPriority());
		values.put("accountKey", event.calendar.accountKey);
		try {
			Uri uri = Uri.parse(getCalendarUriBase() + "/syncTasks");
			// An insert takes the new id from the last path segment of the returned URI and stores
			// it on the event. An update targets the row at the event's existing id.
			if (newTask) {
				uri = context.getContentResolver().insert(uri, values);
				event.eventId = Integer.valueOf(uri.getLastPathSegment()).intValue();
			} else {
				uri = ContentUris.withAppendedId(uri, event.eventId);
				context.getContentResolver().update(uri, values, null, null);
			}
			// Only reached when the provider call succeeds. On an exception the event id is
			// returned unchanged, which for a new task is its previous value.
			markChanged();
		} catch (Exception e) {
			new StringBuilder("updateTask failed ").append(e.getMessage());
		}
		values.clear();
		return event.eventId;
	}

	private void deleteTask(CalendarEvent event, boolean logical) {
		// Kind 1 tasks live in the syncTasks table. A logical delete only sets deleted=1 on the
		// row, while the other path removes the row. Kind 3 is passed to OpenTaskStore, and any
		// other kind is left untouched.
		if (event.repeatKind == 1) {
			if (logical) {
				try {
					ContentValues values = new ContentValues();
					values.put("deleted", Integer.valueOf(1));
					Uri uri = ContentUris.withAppendedId(Uri.parse(getCalendarUriBase() + "/syncTasks"), event.eventId);
					context.getContentResolver().update(uri, values, null, null);
					values.clear();
					markChanged();
				} catch (Exception e) {
					new StringBuilder("deleteTask failed ").append(e.getMessage());
				}
			} else {
				try {
					Uri uri = ContentUris.withAppendedId(Uri.parse(getCalendarUriBase() + "/syncTasks"), event.eventId);
					context.getContentResolver().delete(uri, null, null);
					markChanged();
				} catch (Exception e) {
					e.toString();
				}
			}
		} else if (event.repeatKind == 3) {
			OpenTaskStore.deleteOpenTask(context, event);
		}
	}

	// picks one of 19 fixed colors for a task account
	private static int getTaskColor(int accountKey) {
		// A negative key gives a negative remainder, which matches no case and yields color 0. For
		// example, key 20 gives index 1.
		int index = accountKey % 19;
		int color = 0;
		switch (index) {
		case 0:
			color = Color.parseColor("#ff04b5ff");
			break;
		case 1:
			color = Color.parseColor("#ffd7b0ff");
			break;
		case 2:
			color = Color.parseColor("#ff9ee9ac");
			break;
		case 3:
			color = Color.parseColor("#ffffffff");
			break;
		case 4:
			color = Color.parseColor("#ffffefb1");
			break;
		case 5:
			color = Color.parseColor("#ffffd1a3");
			break;
		case 6:
			color = Color.parseColor("#ffcaffc6");
			break;
		case 7:
			color = Color.parseColor("#ffe9ffac");
			break;
		case 8:
			color = Color.parseColor("#ffffdada");
			break;
		case 9:
			color = Color.parseColor("#fffec9ff");
			break;
		case 10:
			color = Color.parseColor("#ffd6d9ff");
			break;
		case 11:
			color = Color.parseColor("#ff6bcdff");
			break;
		case 12:
			color = Color.parseColor("#ff63fffd");
			break;
		case 13:
			color = Color.parseColor("#ffffb076");
			break;
		case 14:
			color = Color.parseColor("#fffaa9ff");
			break;
		case 15:
			color = Color.parseColor("#ff968bd9");
			break;
		case 16:
			color = Color.parseColor("#ffffacac");
			break;
		case 17:
			color = Color.parseColor("#ff92ffa9");
			break;
		case 18:
			color = Color.parseColor("#fffffe87");
			break;
		}
		return color;
	}

	/**
	 * Below API 15 no colors are read and 0 is returned.
	 */
	private static int loadCalendarColors(Context context, CalendarAccount source) {
		if (Build.VERSION.SDK_INT >= 15) {
			return queryCalendarColors(context, source);
		} else {
			return 0;
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static int queryCalendarColors(Context context, CalendarAccount source) {
		int cnt = 0;
		Cursor c;
		ContentResolver cr = context.getContentResolver();
		Uri uri = CalendarContract.Colors.CONTENT_URI;
		String sel = "account_name= ? AND color_type=1";
		String[] selArgs = new String[] { String.valueOf(source.accountName) };
		try {
			c = cr.query(uri, null, sel, selArgs, null);
			if (colorIndexColumn == -1) {
				colorIndexColumn = c.getColumnIndex("color_index");
				colorValueColumn = c.getColumnIndex("color");
			}
			cnt = c.getCount();
			if (cnt > 0) {
				while (c.moveToNext()) {
					int key = c.getInt(colorIndexColumn);
					int val = c.getInt(colorValueColumn);
					source.addColor(key, val);
				}
			}
			c.close();
		} catch (Exception e) {
		}
		return cnt;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static String dumpCalendarColors(Context context, CalendarAccount source) {
		Cursor c;
		ContentResolver cr = context.getContentResolver();
		Uri uri = CalendarContract.Colors.CONTENT_URI;
		String sel = "account_name= ? AND color_type=1";
		String[] selArgs = new String[] { String.valueOf(source.accountName) };
		String results = "";
		try {
			c = cr.query(uri, null, sel, selArgs, null);
			if (colorIndexColumn == -1) {
				colorIndexColumn = c.getColumnIndex("color_index");
				colorValueColumn = c.getColumnIndex("color");
			}
			int cnt = c.getCount();
			if (cnt > 0) {
				while (c.moveToNext()) {
					int key = c.getInt(colorIndexColumn);
					int val = c.getInt(colorValueColumn);
					results += "Key=" + key + "  Value=" + val + "\n";
				}
			}
			c.close();
		} catch (Exception e) {
		}
		return results;
	}

	/**
	 * Below API 15 no task colors are read and 0 is returned.
	 */
	private static int loadTaskColors(Context context, CalendarAccount source) {
		if (Build.VERSION.SDK_INT >= 15) {
			return queryTaskColors(context, source);
		} else {
			return 0;
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static int queryTaskColors(Context context, CalendarAccount source) {
		int cnt = 0;
		Cursor c;
		ContentResolver cr = context.getContentResolver();
		Uri uri = CalendarContract.Colors.CONTENT_URI;
		String sel = "account_name= ? AND color_type=0";
		String[] selArgs = new String[] { String.valueOf(source.accountName) };
		String[] projection = new String[] { "color_index", "color", "account_name", "color_type" };
		String sortOrder = "color ASC";
		try {
			c = cr.query(uri, projection, sel, selArgs, sortOrder);
			if (lastYear == -1) {
				lastYear = c.getColumnIndex("color_index");
				lastMonth = c.getColumnIndex("color");
			}
			cnt = c.getCount();
			if (cnt > 0) {
				int primaryKey = 0;
				boolean first = true;
				// consecutive duplicate color values are skipped
				while (c.moveToNext()) {
					int key = c.getInt(lastYear);
					int val = c.getInt(lastMonth);
					if (first) {
						source.addTaskColor(key, val);
						primaryKey = val;
						first = false;
					} else {
						if (val != primaryKey) {
							source.addTaskColor(key, val);
							primaryKey = val;
						}
					}
				}
			}
			c.close();
		} catch (Exception e) {
		}
		return cnt;
	}

	/**
	 * Sets contactEventsRead before reading, so the main-activity path of loadContactEvents treats
	 * contacts as read from then on. Passes a null task through to getContactsEvents.
	 */
	public final ArrayList getEvents(CalendarAccount source, int startMonth, int endMonth) {
		contactEventsRead = true;
		return getContactsEvents(source, startMonth, endMonth, null);
	}
}
