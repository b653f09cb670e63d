/*
 * Keeps the device's calendar list, the default and current calendar, the loaded date window and
 * several event caches for the app, reading calendars from the Android calendar provider.
 * initialize must run first: it sets the context, the UTC date window and the preference flags
 * that later reads depend on. loadCalendars fills calendars and accountNames, picks
 * defaultCalendarId and falls back to test calendars when the provider returns nothing.
 * ensureLoaded, getDefaultCalendar and getCurrentCalendar rebuild whatever clearCaches set to
 * null. The static fields are shared by every instance, so one instance's loadCalendars changes
 * the default that all of them see.
 */
package unnamed;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.ArrayAdapter;

import de.meldaza.personalcalendar.HelpActivity;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.CalendarAdapter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;
import org.openintents.openpgp.util.OpenPgpServiceConnection;

public class CalendarStore {
	
	/**
	 * Shared by all instances and created once by getPgpApi, which rebinds it whenever it is found
	 * unbound.
	 */
	private static OpenPgpServiceConnection pgpApi;
	
	public static ArrayList selectedCategories;
	
	public static boolean categoriesFiltered;
	
	/**
	 * Null means categories have not been loaded yet; ensureLoaded calls loadCategories in that
	 * case.
	 */
	public static HashMap categories = null;
	
	public static ArrayList pendingEvents = new ArrayList<>();
	
	/**
	 * -1 means no default has been chosen yet; loadCalendars assigns it and getDefaultCalendar
	 * looks it up in calendars.
	 */
	public static int defaultCalendarId = -1;
	
	/**
	 * Static, so the first getCurrentCalendar call on any instance fixes it for all of them.
	 */
	private static CalendarAccount currentCalendar = null;
	
	public static boolean hideDoubleInvitations = false;
	
	/**
	 * February is listed as 28 days, so this table alone does not cover leap years.
	 */
	private static final int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	
	public static HashMap eventCache = new HashMap<>();
	
	public static HashMap contentCache = new HashMap<>();
	
	public static int batchCount = 0;
	
	private static HashMap extraCache = null;
	
	public static boolean filterDoubledContactEvents = false;
	
	public static boolean eventColorSync = true;
	
	private static CalendarAccount googleTasksCalendar = null;
	private static CalendarAccount openTasksCalendar = null;
	
	private static int lastYear = -1;
	private static int lastMonth = -1;
	
	private static int colorIndexColumn = -1;
	private static int colorValueColumn = -1;

	static final String logTag = CalendarStore.class.getSimpleName();
	
	/**
	 * Holds the device zone, captured in initialize before startCalendar is switched to UTC.
	 */
	private TimeZone timeZone;
	
	public Context context;
	
	public boolean useContactsEventColor;
	
	public int contactsEventColor;
	
	// End of the currently loaded time interval (UTC).
	public Calendar endCalendar;
	
	// Start of the currently loaded time interval (UTC).
	public Calendar startCalendar;
	
	/**
	 * The values of these three maps are lists; clearCaches empties each list before it clears its
	 * map.
	 */
	TreeMap eventsByStart = new TreeMap<>();
	TreeMap endEvents = new TreeMap<>();
	TreeMap recurringEvents = new TreeMap<>();
	
	HashMap calendarNames = new HashMap<>();
	HashMap calendarColors = new HashMap<>();
	HashMap calendarOwners = new HashMap<>();
	HashMap categoryTotals = new HashMap<>();
	HashMap eventIndex = new HashMap<>();
	
	TreeMap eventsByTime = new TreeMap<>();
	
	// Calendar id -> calendar.
	TreeMap calendars = null;
	
	private HashSet accountNames = new HashSet<>();
	
	/**
	 * When null, ensureLoaded and getCurrentCalendar rebuild it through createAccountAdapter.
	 */
	private HashMap accountsById = null;
	
	HashSet seenEvents = new HashSet<>();
	
	/**
	 * Set to the visible calendar whose owner account equals the fixed contacts group address.
	 */
	CalendarAccount contactsCalendar = null;
	
	boolean contactEventsRead = false;
	
	public HashMap alarms = new HashMap<>();
	public HashMap eventsByKey = new HashMap<>();
	
	// Set when no calendar could be read and test calendars are used instead.
	private boolean usingTestCalendars = false;
	
	HashMap eventCounts = new HashMap<>();
	
	public AsyncTask loadTask = null;
	public AsyncTask saveTask = null;
	
	private AsyncTask attendeeLoadTask = null;
	
	private HashMap backupMap = null;
	
	HashMap attendeeMap = new HashMap<>();
	
	HashSet hiddenCalendars = new HashSet<>();
	
	/**
	 * Reset to false only when the provider returns rows, then set if any kept calendar is both
	 * visible and synced.
	 */
	private boolean hasVisibleCalendar = false;
	
	private boolean changed = false;
	
	boolean loading = false;
	
	boolean eventsReloadingFinished = true;
	
	private boolean backgroundColorSet = false;
	
	public boolean cancelled = false;
	
	private boolean canRefresh = false;
	
	private boolean categorySet = false;
	
	public long lastLoadTime = 0L;
	public long lastUpdateTime = 0L;
	
	/**
	 * SDK level 8 and later use the newer provider authority, and older devices use the legacy
	 * one.
	 */
	public static String getCalendarUri(){
		return Build.VERSION.SDK_INT >= 8 ? "content://com.android.calendar" : "content://calendar";
	}
	
	/**
	 * Synchronized so concurrent callers cannot create two connections; each call returns the same
	 * shared object.
	 */
	public static synchronized OpenPgpServiceConnection getPgpApi(Context c){
		if (pgpApi == null){
			pgpApi = new OpenPgpServiceConnection(c, 
					"org.sufficientlysecure.keychain", new PgpCallback(c));
			pgpApi.bindToService();
       	} else {
       		if (!pgpApi.isBound()){
       			pgpApi.bindToService();
       		}
       	}
		
		return pgpApi;
    }
	
	/**
	 * Must run before any load, since the window and the preference flags it sets are read by the
	 * other methods.
	 */
	public final void initialize(Context ctx){
		context = ctx;
		getPgpApi(ctx);
		startCalendar = Calendar.getInstance();
		// Captured before the zone switch, so getTimeZone reports the device zone and not UTC.
		timeZone = startCalendar.getTimeZone();
		// After the switch to UTC, every time field is zeroed, so the start falls on midnight UTC.
		startCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		startCalendar.set(Calendar.AM_PM, 0);
		startCalendar.set(Calendar.HOUR, 0);
		startCalendar.set(Calendar.HOUR_OF_DAY, 0);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
		// Main screen: from one month back to three months ahead, e.g. today 15 May gives 15 Apr
		// 00:00 UTC through 15 Aug 00:00 UTC.
		if (ctx instanceof PersonalCalendarMain){
			startCalendar.add(Calendar.MONTH, -1);
			endCalendar = (Calendar) startCalendar.clone();
			endCalendar.add(Calendar.MONTH, 4);
			categoriesFiltered = true;
			selectedCategories = new ArrayList<>();
			// Every known category key is added, so all categories start out selected.
			String[] keys = (String[]) getCategories().keySet().toArray(new String[0]);
			for (int i = 0; i < keys.length; i++){
				selectedCategories.add(keys[i]);
			}
		} else if (ctx instanceof HelpActivity){
			// Help screen window: one year back, two years in total.
			startCalendar.add(Calendar.YEAR, -1);
			endCalendar = (Calendar) startCalendar.clone();
			endCalendar.add(Calendar.YEAR, 2);
			categoriesFiltered = true;
			selectedCategories = new ArrayList<>();
			String[] keys = (String[]) getCategories().keySet().toArray(new String[0]);
			for (int i = 0; i < keys.length; i++){
				selectedCategories.add(keys[i]);
			}
		} else {
			// Any other context gets one month back and a three-month span, with no category
			// filter setup.
			startCalendar.add(Calendar.MONTH, -1);
			endCalendar = (Calendar) startCalendar.clone();
			endCalendar.add(Calendar.MONTH, 3);
		}
		// If reading preferences throws, only filterDoubledContactEvents is reset; the other flags
		// keep whatever they held before.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			filterDoubledContactEvents = prefs.getBoolean("pref_filterDoubledContactEvents", false);
			useContactsEventColor = prefs.getBoolean("pref_useContactsEventColor", false);
			contactsEventColor = prefs.getInt("pref_contactsEventColor", -7829368);
			eventColorSync = prefs.getBoolean("pref_eventColorSync", true);
			hideDoubleInvitations = prefs.getBoolean("pref_hideDoubleInvitations", false);
			prefs.getBoolean("pref_encryptEvent", false);
		} catch (Exception e){
			filterDoubledContactEvents = false;
		}
	}
	
	public final TimeZone getTimeZone(){
		return timeZone;
	}
	
	/**
	 * Empties every instance cache and nulls calendars and accountsById, so the next ensureLoaded
	 * or getDefaultCalendar reloads them from the provider.
	 */
	public final void clearCaches(){
		// The array order fixes the indices clearMaps uses: 0, 1, 2.
		clearMaps(new TreeMap[]{eventsByStart, recurringEvents, endEvents});
		eventsByTime.clear();
		eventIndex.clear();
		calendarNames.clear();
		calendarOwners.clear();
		calendarColors.clear();
		categoryTotals.clear();
		if (calendars != null){
			calendars.clear();
			calendars = null;
		}
		if (accountNames != null){
			accountNames.clear();
		}
		if (accountsById != null){
			accountsById.clear();
			accountsById = null;
		}
		if (alarms != null){
			alarms.clear();
		}
		if (eventsByKey != null){
			eventsByKey.clear();
		}
		eventCounts.clear();
		seenEvents.clear();
		// Reset so contact events are read again on the next load.
		contactEventsRead = false;
	}
	
	// Each map is cleared with up to two attempts, since other threads may modify it meanwhile.
	private static void clearMaps(TreeMap[] maps){
		
		// Each ConcurrentModificationException uses up one attempt and waits 300 ms; after two
		// failures the loop ends and that map is left as it is. An interrupt during the wait is
		// ignored.
		int retryCount = 2;
		while (retryCount > 0){
			try
			{
				// The lists are emptied first, so any holder of one of them sees it empty even
				// after the map drops it.
				for (Iterator it = maps[0].values().iterator(); it.hasNext();){
						ArrayList value = (ArrayList)it.next();
						if (value != null) value.clear();
				}
				maps[0].clear();
				break;
			} catch(ConcurrentModificationException e){
				retryCount--;
				try {
					Thread.sleep (300);
				} catch (java.lang.InterruptedException ex){
				}
				continue;
			}
		}
		
		// Same two-attempt pattern for the second map.
		retryCount = 2;
		while (retryCount > 0){
			try
			{
				for (Iterator it = maps[1].values().iterator(); it.hasNext();){
						ArrayList value = (ArrayList)it.next();
						if (value != null) value.clear();
				}
				maps[1].clear();
				break;
			} catch(ConcurrentModificationException e){
				retryCount--;
				try {
					Thread.sleep (300);
				} catch (java.lang.InterruptedException ex){
				}
				continue;
			}
		}
		
		// Same two-attempt pattern for the third map.
		retryCount = 2;
		while (retryCount > 0){
			try
			{
				for (Iterator it = maps[2].values().iterator(); it.hasNext();){
						ArrayList value = (ArrayList)it.next();
						if (value != null) value.clear();
				}
				maps[2].clear();
				break;
			} catch(ConcurrentModificationException e){
				retryCount--;
				try {
					Thread.sleep (300);
				} catch (java.lang.InterruptedException ex){
				}
				continue;
			}
		}
	}
	
	/**
	 * Loads categories, calendars and accounts in that order, each only if missing. Returns false
	 * only when loading calendars fell back to test calendars.
	 */
	private boolean ensureLoaded(){
		if (categories == null){
			loadCategories();
		}
		if (calendars == null){
			createCalendarAdapter(0);
			if (usingTestCalendars){
				return false;
			}
		}
		if (accountsById == null){
			createAccountAdapter();
		}
		return true;
	}
	
	/**
	 * One spinner entry per time zone ID the runtime reports, in the runtime's order.
	 */
	public static ArrayAdapter createTimeZoneAdapter(Context context){
		ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		String[] availableIDs = TimeZone.getAvailableIDs();
		for (int i = 0; i < availableIDs.length; i++){
			adapter.add(TimeZone.getTimeZone(availableIDs[i]).getID());
		}
		return adapter;
	}
	
	/**
	 * permLevel is the lowest access level a calendar needs to appear in the adapter; 0 admits
	 * every calendar that is kept.
	 */
	public final ArrayAdapter createCalendarAdapter(int permLevel){
		CalendarAdapter adapter = new CalendarAdapter(context, LayoutIds.calendarSpinnerItem);
		loadCalendars(adapter, permLevel);
		return adapter;
	}
	
	// The preference "default_calendar" holds "displayName%accountName" (or only the display name).
	public final void loadCalendars(ArrayAdapter calendarAdapter, int permLevel){
		// SDK 14 and later read through CalendarContract with its column names, and older devices
		// use the legacy URI and columns.
		if (Build.VERSION.SDK_INT >= 14){
			String defaultName = PreferenceManager.getDefaultSharedPreferences(context).getString("default_calendar", null);
			int separator;
			String defaultAccount;
			int hasAccount;
			// The last '%' splits name and account, e.g. "Work%acct" gives name "Work" and account
			// "acct". With no '%', any account matches the name.
			if (defaultName != null && (separator = defaultName.lastIndexOf('%')) >= 0){
				defaultAccount = defaultName.substring(separator + 1);
				defaultName = defaultName.substring(0, separator);
				hasAccount = 1;
			} else {
				defaultAccount = "";
				hasAccount = 0;
			}
			new StringBuilder("default calendar: ")
					.append(defaultName != null && defaultName.length() > 0 ? "not null or empty" : "empty or null!");
			// A null projection returns every column, which the reads by column name below rely
			// on.
			Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
			// The existing map and set are cleared rather than replaced, so references held
			// elsewhere stay current.
			if (calendars == null){
				calendars = new TreeMap<>();
			} else {
				calendars.clear();
			}
			if (accountNames == null){
				accountNames = new HashSet<>();
			} else {
				accountNames.clear();
			}
			// A null or empty cursor leads to the test-calendar fallback in the else branch.
			if (cursor != null && cursor.getCount() != 0){
				hasVisibleCalendar = false;
				int defaultFound = 0;
				while (cursor.moveToNext()){
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String displayName = cursor.getString(cursor.getColumnIndex("calendar_displayName"));
					Boolean visible = cursor.getInt(cursor.getColumnIndex("visible")) == 1;
					Boolean syncEvents = cursor.getInt(cursor.getColumnIndex("sync_events")) == 1;
					Boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) == 1;
					Boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
					int rawColor = cursor.getInt(cursor.getColumnIndex("calendar_color"));
					int color;
					try {
						// Formatting the raw int as hex and parsing it back normalizes the value:
						// 0x3366CC gives "#3366CC", which parses as the opaque 0xFF3366CC. If the
						// string is not a valid color, parseColor throws and the raw int is used
						// instead.
						color = Color.parseColor(String.format("#%X", Integer.valueOf(rawColor)));
					} catch (Exception e){
						color = cursor.getInt(cursor.getColumnIndex("calendar_color"));
					}
					String ownerAccount = cursor.getString(cursor.getColumnIndex("ownerAccount"));
					String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
					String accountType = cursor.getString(cursor.getColumnIndex("account_type"));
					int accessLevel = cursor.getInt(cursor.getColumnIndex("calendar_access_level"));
					String calendarTimeZone = cursor.getString(cursor.getColumnIndex("calendar_timezone"));
					new StringBuilder("id=").append(id).append(" visible=").append(visible).append(" dirty=").append(dirty)
							.append(" deleted=").append(deleted).append(" color=").append(color).append(" accountType=")
							.append(accountType).append(" accessLevel=").append(accessLevel).append(" timezone=").append(calendarTimeZone);
					// Deleted rows are skipped completely: they are not in calendars, accountNames
					// or the adapter.
					if (!deleted){
						CalendarAccount calendar = new CalendarAccount(context, (int) id, displayName, visible.booleanValue(),
								syncEvents.booleanValue(), color, accountName, accountType, ownerAccount, accessLevel, calendarTimeZone);
						accountNames.add(accountName);
						calendars.put((int) id, calendar);
						// The adapter may be null here; the calendar is still stored in calendars.
						if (accessLevel >= permLevel && calendarAdapter != null){
							calendarAdapter.add(calendar);
						}
						// The flags are set only when the color loaders report at least one entry.
						if (loadCalendarColors(context, calendar) > 0){
							calendar.hasCalendarColors = true;
						}
						if (loadTaskColors(context, calendar) > 0){
							calendar.hasTaskColors = true;
						}
						// With no stored preference, the first row read becomes the default. A
						// stored name picks the row whose display name matches and whose account
						// matches too, when one was stored.
						if (defaultName == null && defaultCalendarId == -1){
							defaultCalendarId = (int) id;
							defaultFound = 1;
						} else if (defaultName != null && defaultName.equals(displayName)
								&& (defaultAccount.equals(accountName) || hasAccount == 0)){
							defaultCalendarId = (int) id;
							defaultFound = 1;
						} else if (defaultName == null && defaultCalendarId == 1){
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
							CalendarAccount defaultCalendar = (CalendarAccount) calendars.get(defaultCalendarId);
							editor.putString("default_calendar", defaultCalendar.getDisplayName() + "%" + defaultCalendar.accountName);
							editor.commit();
							defaultFound = 1;
						}
						// The contacts calendar's color is replaced with the color from the
						// preferences when that option is on.
						if (ownerAccount != null && ownerAccount.equals("#contacts@group.v.calendar.google.com") && visible){
							contactsCalendar = calendar;
							if (useContactsEventColor){
								calendar.setColor(contactsEventColor);
							}
						}
						if (calendar.isVisible() && calendar.isSynced()){
							hasVisibleCalendar = true;
						}
					}
				}
				cursor.close();
				// A message is shown when no row matched any default rule during this pass.
				if (defaultFound == 0){
					PersonalCalendarMain.showMessage(context, null, context.getResources().getString(StringIds.defaultCalendarMissing), null);
				}
			} else {
				// The fallback replaces calendars with two fixed test calendars and makes id 1 the
				// default; ensureLoaded then returns false.
				usingTestCalendars = true;
				ArrayAdapter testAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
				testAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				CalendarAccount testCalendar = new CalendarAccount(context, 1, "TestDB", true, true, Color.parseColor("#0f0fff"), "", "", "", 700, "GMT");
				calendars = new TreeMap<>();
				calendars.put(1, testCalendar);
				testAdapter.add(testCalendar);
				CalendarAccount testCalendar2 = new CalendarAccount(context, 2, "TestDB 2", false, true, Color.parseColor("#0f0fff"), "", "", "", 700, "GMT");
				calendars.put(2, testCalendar2);
				testAdapter.add(testCalendar2);
				defaultCalendarId = 1;
			}
		} else {
			// Legacy branch: the same default-name parsing, but a null name skips the split
			// entirely.
			String defaultName = PreferenceManager.getDefaultSharedPreferences(context).getString("default_calendar", null);
			String defaultAccount;
			int hasAccount;
			if (defaultName != null){
				new StringBuilder("default calendar: ").append(defaultName);
				int separator = defaultName.lastIndexOf('%');
				if (separator >= 0){
					defaultAccount = defaultName.substring(separator + 1);
					defaultName = defaultName.substring(0, separator);
					hasAccount = 1;
				} else {
					defaultAccount = "";
					hasAccount = 0;
				}
			} else {
				defaultAccount = "";
				hasAccount = 0;
			}
			new StringBuilder("default calendar: ")
					.append(defaultName != null && defaultName.length() > 0 ? "not null or empty" : "empty or null!");
			Cursor cursor = context.getContentResolver().query(Uri.parse(getCalendarUri() + "/calendars"), null, null, null, null);
			if (calendars == null){
				calendars = new TreeMap<>();
			} else {
				calendars.clear();
			}
			if (accountNames == null){
				accountNames = new HashSet<>();
			} else {
				accountNames.clear();
			}
			if (cursor != null && cursor.getCount() != 0){
				hasVisibleCalendar = false;
				int defaultFound = 0;
				while (cursor.moveToNext()){
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
					String accountName = cursor.getString(cursor.getColumnIndex("_sync_account"));
					// The legacy provider returns these flags as strings, so only the exact text
					// "1" counts as true.
					Boolean selected = cursor.getString(cursor.getColumnIndex("selected")).equals("1");
					Boolean syncEvents = cursor.getString(cursor.getColumnIndex("sync_events")).equals("1");
					int color;
					try {
						color = Color.parseColor(String.format("#%X",
								Integer.valueOf(cursor.getInt(cursor.getColumnIndex("color")))));
					} catch (Exception e){
						color = cursor.getInt(cursor.getColumnIndex("color"));
					}
					String ownerAccount = cursor.getString(cursor.getColumnIndex("ownerAccount"));
					String accountType = cursor.getString(cursor.getColumnIndex("_sync_account_type"));
					int accessLevel = cursor.getInt(cursor.getColumnIndex("access_level"));
					String calendarTimeZone = cursor.getString(cursor.getColumnIndex("timezone"));
					// getColumnIndex returns -1 when the column is absent, so hidden stays 0 on
					// providers without it.
					int hidden = 0;
					int hiddenColumn = cursor.getColumnIndex("hidden");
					if (hiddenColumn != -1){
						hidden = cursor.getInt(hiddenColumn);
					}
					new StringBuilder("id=").append(id).append(" selected=").append(selected).append(" hidden=").append(hidden)
							.append(" color=").append(color).append(" ownerAccount=").append(ownerAccount)
							.append(" accountName=").append(accountName).append(" accountType=").append(accountType)
							.append(" accessLevel=").append(accessLevel);
					// This path has no deleted check, so every row becomes a calendar.
					CalendarAccount calendar = new CalendarAccount(context, id, displayName, selected.booleanValue(),
							syncEvents.booleanValue(), color, accountName, accountType, ownerAccount, accessLevel, calendarTimeZone);
					calendars.put(id, calendar);
					if (accessLevel >= permLevel){
						calendarAdapter.add(calendar);
					}
					accountNames.add(accountName);
					if (defaultName == null && defaultCalendarId == -1){
						defaultCalendarId = id;
						defaultFound = 1;
					} else if (defaultName != null && defaultName.equals(displayName)
							&& (defaultAccount.equals(accountName) || hasAccount == 0)){
						defaultCalendarId = id;
						defaultFound = 1;
					} else if (defaultName == null && defaultCalendarId == 1){
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						CalendarAccount defaultCalendar = (CalendarAccount) calendars.get(defaultCalendarId);
						editor.putString("default_calendar", defaultCalendar.getDisplayName() + "%" + defaultCalendar.accountName);
						editor.commit();
						defaultFound = 1;
					}
					if (ownerAccount != null && ownerAccount.equals("#contacts@group.v.calendar.google.com") && selected){
						contactsCalendar = calendar;
						if (useContactsEventColor){
							calendar.setColor(contactsEventColor);
						}
					}
					if (calendar.isVisible() && calendar.isSynced()){
						hasVisibleCalendar = true;
					}
					new StringBuilder("default calendar id (2): ").append(defaultCalendarId);
				}
				cursor.close();
				if (defaultFound == 0){
					PersonalCalendarMain.showMessage(context, null, context.getResources().getString(StringIds.defaultCalendarMissing), null);
				}
			} else {
				usingTestCalendars = true;
				ArrayAdapter testAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
				testAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				CalendarAccount testCalendar = new CalendarAccount(context, 1, "TestDB", true, true, Color.parseColor("#0f0fff"), "", "", "", 700, "GMT");
				calendars = new TreeMap<>();
				calendars.put(1, testCalendar);
				testAdapter.add(testCalendar);
				CalendarAccount testCalendar2 = new CalendarAccount(context, 2, "TestDB 2", false, true, Color.parseColor("#0f0fff"), "", "", "", 700, "GMT");
				calendars.put(2, testCalendar2);
				testAdapter.add(testCalendar2);
				defaultCalendarId = 1;
			}
		}
	}
	
	public final boolean hasVisibleCalendar()
	{
		return hasVisibleCalendar;
	}
	
	/**
	 * Returns null if defaultCalendarId is not a key in calendars, for example while it is still
	 * -1.
	 */
	public final CalendarAccount getDefaultCalendar()
	{
		if (calendars == null){
			createCalendarAdapter(0);
		}
		
		return (CalendarAccount) calendars.get(defaultCalendarId);
	}
	
	/**
	 * Builds the account map first if it is missing, then caches the default calendar in the
	 * shared static field.
	 */
	public final CalendarAccount getCurrentCalendar(){
		if (accountsById == null){
			createAccountAdapter();
		}
		if (currentCalendar == null){
			currentCalendar = getDefaultCalendar();
		}
		return currentCalendar;
	}
	
	/**
	 * Static and separate from the instance maps: it returns a new map each call and changes no
	 * cache, except defaultCalendarId in the test fallback.
	 */
	public static TreeMap loadCalendarMap(Context context, boolean forceReload){
		TreeMap map;
		if (Build.VERSION.SDK_INT >= 14){
			map = queryCalendars(context, forceReload);
		} else {
			// The explicit projection limits the query to the columns that are read below.
			Cursor cursor = context.getContentResolver()
					.query(Uri.parse(getCalendarUri() + "/calendars"),
					new String[]{"_id", "displayName", "_sync_account", "selected", "sync_events", "color",
					"ownerAccount", "_sync_account_type", "access_level", "timezone"}, null, null, null);
			map = new TreeMap<>();
			if (cursor != null && cursor.getCount() != 0){
				while (cursor.moveToNext()){
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
					String accountName = cursor.getString(cursor.getColumnIndex("_sync_account"));
					Boolean selected = cursor.getString(cursor.getColumnIndex("selected")).equals("1");
					Boolean syncEvents = cursor.getString(cursor.getColumnIndex("sync_events")).equals("1");
					int color;
					try {
						color = Color.parseColor(String.format("#%X",
								Integer.valueOf(cursor.getInt(cursor.getColumnIndex("color")))));
					} catch (Exception e){
						color = cursor.getInt(cursor.getColumnIndex("color"));
					}
					String ownerAccount = cursor.getString(cursor.getColumnIndex("ownerAccount"));
					String accountType = cursor.getString(cursor.getColumnIndex("_sync_account_type"));
					int accessLevel = cursor.getInt(cursor.getColumnIndex("access_level"));
					String calendarTimeZone = cursor.getString(cursor.getColumnIndex("timezone"));
					new StringBuilder("id: ").append(id).append(" display Name: ").append(displayName).append(" selected: ")
							.append(selected);
					CalendarAccount calendar = new CalendarAccount(context, id, displayName, selected.booleanValue(),
							syncEvents.booleanValue(), color, accountName, accountType, ownerAccount, accessLevel, calendarTimeZone);
					map.put(id, calendar);
				}
				cursor.close();
			} else {
				// An empty provider result gives a map with only the test calendar, and id 1
				// becomes the default.
				CalendarAccount testCalendar = new CalendarAccount(context, 1, "TestDB", true, true, Color.parseColor("#0f0fff"), "", "", "", 700, "GMT");
				map = new TreeMap<>();
				map.put(1, testCalendar);
				defaultCalendarId = 1;
			}
		}
		return map;
	}
}
