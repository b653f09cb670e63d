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
import de.meldaza.personalcalendar.R;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import de.meldaza.personalcalendar.HelpActivity;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import de.meldaza.personalcalendar.utils.ErrorLogger;
import de.meldaza.personalcalendar.utils.IconResIds;
import de.meldaza.personalcalendar.utils.ImageViewRounded;
import de.meldaza.personalcalendar.utils.PCalError;
import de.meldaza.personalcalendar.view.CalendarView;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.validate.ValidationException;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import org.openintents.openpgp.util.OpenPgpApi;
import org.openintents.openpgp.util.OpenPgpServiceConnection;

public class CalendarStore {
	
	/**
	 * Shared by all instances and created once by getPgpApi, which rebinds it whenever it is found
	 * unbound.
	 */
	private static OpenPgpServiceConnection pgpApi;
	
	/** pref_encryptEvents: events of calendars with a PGP account are written encrypted. */
	public static boolean encryptEvents;
	
	public static ArrayList selectedCategories = new ArrayList();
	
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

	/** the colour hint is shown once, on the first drag of a colour slider */
	public static boolean colorHintEnabled = true;

	/** the answer of the main screen's last confirm dialog */
	public static boolean flag;

	/** the category filter shows every calendar */
	public static boolean showAllCalendars;
	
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
			encryptEvents = prefs.getBoolean("pref_encryptEvents", false);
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
	static void clearMaps(TreeMap[] maps){
		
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
			createTaskListAdapter();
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
		CalendarListAdapter adapter = new CalendarListAdapter(context, LayoutIds.calendarSpinnerItem);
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
						} else if (defaultName == null && defaultCalendarId == id){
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
					} else if (defaultName == null && defaultCalendarId == id){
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
			createTaskListAdapter();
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
			map = loadCalendars(context, forceReload);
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
	// ---- from CalendarStore.2.java ----
	/*
	 * Reads calendars, task lists, categories, stickers and events from Android content providers into
	 * in-memory maps, and writes changed calendar settings back. Static fields hold state shared by
	 * every instance: the chosen calendar (currentCalendar, selectedIndex), sticker entries and the
	 * lazily loaded category map. Instance methods build the calendars map on demand with
	 * createCalendarAdapter(0) before they select or query. Event queries call ensureLoaded, then load
	 * extended properties, reminders and stickers, and hand each visible calendar's cursor, together
	 * with this instance's maps, to the event readers. Most reads branch on SDK level: from API 14
	 * they use CalendarContract, below it a URI built from getCalendarUri.
	 */
    /**
     * Static, so a choice made by selectByName or createTaskListAdapter on one instance is seen by
     * every other instance and outlives this one.
     */
    /**
     * Cleared and refilled by loadStickers with provider stickers (IconEntry of type 1), keyed by
     * the sticker row's _id.
     */
    public static boolean loaded = false;
    /**
     * Set by loadStickers: 1 when the sticker query returned at least one row, otherwise 0.
     */
    public static boolean ready;
    private boolean clearColors = false;
    /**
     * The three TreeMaps here are always passed to the event readers as one array in the order
     * eventsByStart, recurringEvents, endEvents, so that order must not change.
     */
    /**
     * These four maps are passed as one array in the order names, colors, owners, accounts; the
     * readers depend on that order.
     */
    HashMap calendarAccounts = new HashMap();
    /**
     * Null until createCalendarAdapter(0) fills it; every method that reads it first checks for
     * null and builds it.
     */
    /**
     * Rebuilt by createTaskListAdapter, keyed by the task account row's _id; cleared rather than
     * replaced when it already exists.
     */
    public static boolean updating;
    public static HashMap calendarIdMap = new HashMap();
    /**
     * -1 means no calendar chosen; loadCalendars sets it to 1 when it falls back to its single
     * placeholder account (selectCalendarPath sets defaultCalendarId).
     */
    public static int selectedIndex = -1;
    /**
     * Both stay null until createTaskListAdapter finds the matching provider; loadCalendarList
     * includes openTasksCalendar only once it has been set.
     */

    /**
     * Takes a path of the form key%name, or a bare key, and sets defaultCalendarId to the id of the
     * first calendar that matches; when nothing matches, defaultCalendarId keeps its old value.
     */
    public final void selectCalendarPath(String path) {
        if (path != null) {
            // the key and the account name are separated by '%'
            int idx = path.lastIndexOf(37);
            String id = "";
            boolean displayNameFound = false;
            // The check is idx > 0, not idx >= 0, so a '%' at position 0 is not taken as a
            // separator and the whole string stays the key. Example: "abc%Work" gives key "abc"
            // and name "Work"; "abc" alone gives no name, so any calendar with key "abc" matches.
            if (idx > 0) {
                id = path.substring(idx + 1);
                path = path.substring(0, idx);
                displayNameFound = true;
            }
            boolean found = false;
            if (calendars == null) {
                createCalendarAdapter(0);
            }
            for (CalendarAccount cal : (Collection<CalendarAccount>) calendars.values()) {
                // The found flag keeps the first match in the map's iteration order; later
                // calendars with the same key cannot override it.
                if (!found && cal.getKey().equals(path) && (cal.accountName.equals(id) || !displayNameFound)) {
                    found = true;
                    defaultCalendarId = cal.id;
                }
            }
        }
    }

    /**
     * Rebuilds the full calendar and task list from the providers on every call and sets
     * currentCalendar to the first entry whose toString() equals name; when nothing matches, the
     * previous choice stays.
     */
    public final void selectByName(String name) {
        if (name != null) {
            ArrayList cals = loadCalendarList(context);
            boolean found = false;
            Iterator iter = cals.iterator();
            while (iter.hasNext()) {
                CalendarAccount cal = (CalendarAccount) iter.next();
                if (!found && cal.toString().equals(name)) {
                    found = true;
                    currentCalendar = cal;
                }
            }
        }
    }

    /**
     * Builds a spinner adapter listing every task destination in a fixed order: two optional
     * external task providers, the task accounts, then the calendars that pass the access-level
     * check. It also sets currentCalendar from the saved preference default_tasksCalendar. A saved
     * name is matched against each source in turn, and the last source that matches wins.
     */
    public final ArrayAdapter createTaskListAdapter() {
        ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tasksCalendarName = prefs.getString("default_tasksCalendar", null);
        // Querying and closing the cursor only probes whether the provider exists; a null cursor
        // or a missing provider throws, and the catch skips this source.
        try {
            Cursor cur = context.getContentResolver().query(Uri.parse("content://de.meldaza.personalcalendar.tasklists/tasklists"), null, null, null, null);
            cur.close();
            googleTasksCalendar = new CalendarAccount(context, -99, "Google Tasks", true, true, Color.DKGRAY, "Google Tasks", 0, null, 2);
            adapter.add(googleTasksCalendar);
            if (tasksCalendarName != null && tasksCalendarName.equals(googleTasksCalendar.toString())) {
                currentCalendar = googleTasksCalendar;
            }
            // With no saved choice, the first provider found becomes current and its name is
            // adopted, so later sources compare against that name and do not replace it. Example:
            // no preference and both providers present, so the first one is chosen; at the second,
            // the name does not match and the first stays current.
            if (tasksCalendarName == null) {
                currentCalendar = googleTasksCalendar;
                tasksCalendarName = googleTasksCalendar.toString();
            }
        } catch (Exception e) {
            // If the saved choice named a provider that is now gone, the name is dropped so that a
            // later source, or getDefaultCalendar at the end, can supply the default.
            if (tasksCalendarName != null && tasksCalendarName.contains("Google Tasks")) {
                tasksCalendarName = null;
            }
        }
        try {
            Cursor cur = context.getContentResolver().query(Uri.parse("content://org.dmfs.tasks/tasks"), null, null, null, null);
            cur.close();
            openTasksCalendar = new CalendarAccount(context, -98, "OpenTasks", true, true, Color.DKGRAY, "OpenTasks", 0, null, 3);
            adapter.add(openTasksCalendar);
            if (tasksCalendarName != null && tasksCalendarName.equals(openTasksCalendar.toString())) {
                currentCalendar = openTasksCalendar;
            }
            if (tasksCalendarName == null) {
                currentCalendar = openTasksCalendar;
                tasksCalendarName = openTasksCalendar.toString();
            }
        } catch (Exception e) {
            if (tasksCalendarName != null && tasksCalendarName.contains("OpenTasks")) {
                tasksCalendarName = null;
            }
        }
        try {
            // Task accounts come from the calendar provider's TasksAccounts table; any failure in
            // this block is swallowed, and the accounts read before it stay in the adapter.
            Cursor cur = context.getContentResolver().query(Uri.parse(getCalendarUri() + "/TasksAccounts"), null, null, null, null);
            if (accountsById == null) {
                accountsById = new HashMap();
            } else {
                accountsById.clear();
            }
            while (cur.moveToNext()) {
                int id = cur.getInt(cur.getColumnIndex("_id"));
                String display_name = cur.getString(cur.getColumnIndex("displayName"));
                String account_name = cur.getString(cur.getColumnIndex("_sync_account"));
                String account_type = cur.getString(cur.getColumnIndex("_sync_account_type"));
                int account_key = cur.getInt(cur.getColumnIndex("_sync_account_key"));
                // The selected column is stored as text and counts as true only when it equals
                // "1".
                boolean selected = cur.getString(cur.getColumnIndex("selected")).equals("1");
                int color = getTaskColor(account_key);
                CalendarAccount cal = new CalendarAccount(context, id, display_name, selected, true, color, account_name, account_key, account_type, 1);
                adapter.add(cal);
                // A task account becomes current only when neither a name nor a current calendar
                // exists; because currentCalendar is static, a choice left by an earlier call also
                // prevents this.
                if (tasksCalendarName == null && currentCalendar == null) {
                    currentCalendar = cal;
                } else if (tasksCalendarName != null && tasksCalendarName.equals(display_name)) {
                    currentCalendar = cal;
                }
                accountsById.put(id, cal);
            }
            cur.close();
        } catch (Exception e) {
        }
        if (calendars == null) {
            createCalendarAdapter(0);
        }
        Iterator it = calendars.values().iterator();
        while (it.hasNext()) {
            CalendarAccount cal = (CalendarAccount) it.next();
            // Only calendars with accessLevel of 400 or more are offered. They are matched by
            // getKey(), while task accounts are matched by display name.
            if (cal.accessLevel >= 400) {
                adapter.add(cal);
                if (tasksCalendarName != null && tasksCalendarName.equals(cal.getKey())) {
                    currentCalendar = cal;
                }
            }
        }
        // tasksCalendarName is still null here only when no preference was saved (or it was
        // dropped) and neither provider probe succeeded; getDefaultCalendar then replaces any task
        // account picked above.
        if (tasksCalendarName == null) {
            currentCalendar = getDefaultCalendar();
        }
        return adapter;
    }

    /**
     * Returns a new list in this order: openTasksCalendar if set, the task accounts, then the
     * calendars from loadCalendarMap(context, true). Either provider read may fail silently,
     * leaving only what was gathered; a null context gives an empty list.
     */
    public static ArrayList loadCalendarList(Context context) {
        ArrayList list = new ArrayList();
        if (context != null) {
            if (openTasksCalendar != null) {
                list.add(openTasksCalendar);
            }
            ContentResolver contentResolver = context.getContentResolver();
            try {
                Cursor cur = contentResolver.query(Uri.parse(getCalendarUri() + "/TasksAccounts"), null, null, null, null);
                while (cur != null && cur.moveToNext()) {
                    int id = cur.getInt(cur.getColumnIndex("_id"));
                    String display_name = cur.getString(cur.getColumnIndex("displayName"));
                    String account_name = cur.getString(cur.getColumnIndex("_sync_account"));
                    String account_type = cur.getString(cur.getColumnIndex("_sync_account_type"));
                    int account_key = cur.getInt(cur.getColumnIndex("_sync_account_key"));
                    boolean selected = cur.getString(cur.getColumnIndex("selected")).equals("1");
                    int color = getTaskColor(account_key);
                    list.add(new CalendarAccount(context, id, display_name, selected, true, color, account_name, account_key, account_type, 1));
                }
                cur.close();
            } catch (Exception e) {
            }
            try {
                Iterator<CalendarAccount> it = loadCalendarMap(context, true).values().iterator();
                while (it.hasNext()) {
                    list.add(it.next());
                }
            } catch (Exception e2) {
            }
        }
        return list;
    }

    @TargetApi(14)
    public static TreeMap loadCalendars(Context context, boolean loadColors) {
        TreeMap map;
        Cursor cur = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id", "calendar_displayName", "visible", "sync_events", "calendar_color", "calendar_access_level", "ownerAccount", "account_name", "account_type", "calendar_timezone"}, null, null, null);
        TreeMap calendars_ = new TreeMap();
        if (cur == null || cur.getCount() == 0) {
            CalendarAccount testacc = new CalendarAccount(context, 1, "TestDB", true, true, Color.parseColor("#0f0fff"), "", "", "", 700, "GMT");
            map = new TreeMap();
            map.put(1, testacc);
            selectedIndex = 1;
        } else {
            int name_i = cur.getColumnIndex("calendar_displayName");
            int visible_i = cur.getColumnIndex("visible");
            int sync_i = cur.getColumnIndex("sync_events");
            int id_i = cur.getColumnIndex("_id");
            int col_i = cur.getColumnIndex("calendar_color");
            int account_name_i = cur.getColumnIndex("account_name");
            int account_type_i = cur.getColumnIndex("account_type");
            int owner_i = cur.getColumnIndex("ownerAccount");
            int accessLevel_i = cur.getColumnIndex("calendar_access_level");
            int time_zone_i = cur.getColumnIndex("calendar_timezone");
            while (cur.moveToNext()) {
                int id = cur.getInt(id_i);
                String display_name = cur.getString(name_i);
                Boolean selected = Boolean.valueOf(cur.getString(visible_i).equals("1"));
                Boolean sync_events = Boolean.valueOf(cur.getString(sync_i).equals("1"));
                int color = -1;
                try {
                    // The stored int is formatted as hex text and parsed back. Example: 0xFF3366CC
                    // becomes "#FF3366CC" and parses to the same color; a small value such as
                    // 0x123 gives "#123", which parseColor rejects, so the raw int is used.
                    color = Color.parseColor(String.format("#%X", Integer.valueOf(cur.getInt(col_i))));
                } catch (Exception e) {
                    color = cur.getInt(col_i);
                }
                String account_name = cur.getString(account_name_i);
                String account_type = cur.getString(account_type_i);
                String ownerAccount = cur.getString(owner_i);
                int accessLevel = cur.getInt(accessLevel_i);
                String timeZone = cur.getString(time_zone_i);
                new StringBuilder("id: ").append(id).append(" display name: ").append(display_name).append(" selected: ").append(selected);
                CalendarAccount cal = new CalendarAccount(context, id, display_name, selected.booleanValue(), sync_events.booleanValue(), color, account_name, account_type, ownerAccount, accessLevel, timeZone);
                // Calendar colors are loaded only on request, but task colors are always loaded;
                // either flag is set only when its loader reports more than zero entries.
                if (loadColors && loadCalendarColors(context, cal) > 0) {
                    cal.hasCalendarColors = true;
                }
                if (loadTaskColors(context, cal) > 0) {
                    cal.hasTaskColors = true;
                }
                calendars_.put(Integer.valueOf(id), cal);
            }
            cur.close();
            map = calendars_;
        }
        return map;
    }

    /**
     * Writes back only the fields whose change flags are set. Each flag is cleared before the
     * provider update runs, so a failed update is not retried on the next call. API 14 and later
     * use CalendarContract column names; older versions use the legacy calendars URI with its
     * selected and color columns.
     */
    public static void updateCalendars(TreeMap calendars2, Context context) {
        double result;
        Uri updateUri;
        if (Build.VERSION.SDK_INT >= 14) {
            Iterator it = calendars2.values().iterator();
            while (it.hasNext()) {
                CalendarAccount cal = (CalendarAccount) it.next();
                ContentValues values = new ContentValues();
                if (cal.visibilityChanged) {
                    values.put("visible", Boolean.valueOf(cal.isVisible()));
                    cal.visibilityChanged = false;
                }
                if (cal.syncChanged) {
                    values.put("sync_events", Boolean.valueOf(cal.isSyncEnabled()));
                    cal.syncChanged = false;
                }
                if (cal.colorChanged) {
                    // For calendars with task colors, a result of 0 from putCalendarColorIndex
                    // means the color was stored by index. Any other result, including the -1 used
                    // on API 14, clears calendar_color_index and writes the raw color instead.
                    if (cal.hasTaskColors) {
                        if (Build.VERSION.SDK_INT >= 15) {
                            result = putCalendarColorIndex(cal, values);
                        } else {
                            result = -1.0;
                        }
                        if (result != 0.0) {
                            values.put("calendar_color_index", "");
                            values.put("calendar_color", Integer.valueOf(cal.getColor()));
                        }
                    } else {
                        values.put("calendar_color", Integer.valueOf(cal.getColor()));
                    }
                    cal.colorChanged = false;
                    // The color is also saved locally through saveColor, even when the provider
                    // update below fails.
                    cal.saveColor(context);
                }
                updateUri = CalendarContract.Calendars.CONTENT_URI;
                try {
                    Uri uri = ContentUris.withAppendedId(updateUri, cal.id);
                    context.getContentResolver().update(uri, values, null, null);
                } catch (Exception e) {
                    new StringBuilder().append("update calendars failed ").append(e.getMessage());
                }
                values.clear();
            }
            return;
        }
        Iterator it2 = calendars2.values().iterator();
        while (it2.hasNext()) {
            CalendarAccount cal2 = (CalendarAccount) it2.next();
            ContentValues values2 = new ContentValues();
            if (cal2.visibilityChanged) {
                values2.put("selected", Boolean.valueOf(cal2.isVisible()));
                cal2.visibilityChanged = false;
            }
            if (cal2.syncChanged) {
                values2.put("sync_events", Boolean.valueOf(cal2.isSyncEnabled()));
                cal2.syncChanged = false;
            }
            if (cal2.colorChanged) {
                values2.put("color", Integer.valueOf(cal2.getColor()));
                cal2.colorChanged = false;
                cal2.saveColor(context);
            }
            updateUri = Uri.parse(getCalendarUri() + "/calendars");
            try {
                Uri uri2 = ContentUris.withAppendedId(updateUri, cal2.id);
                context.getContentResolver().update(uri2, values2, null, null);
                values2.clear();
            } catch (Exception e2) {
                new StringBuilder().append("update calendars failed ").append(e2.getMessage());
            }
        }
    }

    /**
     * Loads stickers from two sources: provider rows go into eventCache as type 1, and files in
     * the app's data directory under image/ go into calendarIdMap as type 2, keyed by file name.
     */
    private static void loadStickers(Context context) {
        batchCount = 0;
        ContentResolver resolver = context.getContentResolver();
        try {
            eventCache.clear();
            Cursor cursor2 = resolver.query(Uri.parse(getCalendarUri() + "/stickers"), null, null, null, null);
            if (cursor2 != null) {
                int idColIdx = cursor2.getColumnIndex("_id");
                int keyColIdx = cursor2.getColumnIndex("sticker_name");
                int filePathColIdx = cursor2.getColumnIndex("filepath");
                int groupColIdx = cursor2.getColumnIndex("sticker_group");
                int recentlyColIdx = cursor2.getColumnIndex("recently");
                while (cursor2.moveToNext()) {
                    int id = cursor2.getInt(idColIdx);
                    String key = cursor2.getString(keyColIdx);
                    String filePath = cursor2.getString(filePathColIdx);
                    String group = cursor2.getString(groupColIdx);
                    String recently = cursor2.getString(recentlyColIdx);
                    IconEntry sticker = new IconEntry(id, 1, key, filePath, group, recently);
                    eventCache.put(id, sticker);
                }
                cursor2.close();
                if (eventCache.size() > 0) {
                    batchCount = 1;
                }
            }
        } catch (IllegalArgumentException e) {
            batchCount = 0;
        }
        File images = new File(context.getApplicationInfo().dataDir + "/image/");
        try {
            // listFiles returns null when the directory does not exist, and then no file stickers
            // are added. The index i comes from the listing order, which File does not guarantee,
            // so the same file may get a different index on another call.
            File[] images2 = images.listFiles();
            if (images2 != null) {
                int i = 0;
                for (File item : images2) {
                    IconEntry sticker2 = new IconEntry(i, 2, item.getName(), item.getPath(), null, null);
                    calendarIdMap.put(item.getName(), sticker2);
                    i++;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Rebuilds the static categories map from the prefCategories preferences. Every key without
     * one of the ten attribute suffixes is taken as a category name whose value is its color, and
     * the attributes are read from name plus suffix.
     */
    public final void loadCategories() {
        CalendarInfo cal;
        categories = new HashMap();
        SharedPreferences global_prefs = context.getSharedPreferences("prefCategories", 0);
        // On first use, when the preference file is empty, the default categories from the
        // resource arrays are stored through saveAllCategories, and the map is then read back from
        // preferences below. The two arrays are paired by index.
        if (global_prefs.getAll().size() == 0) {
            String[] catNames = context.getResources().getStringArray(R.array.category);
            String[] defaultColInStr = context.getResources().getStringArray(R.array.categoryColor);
            for (int i = 0; i < catNames.length; i++) {
                CalendarInfo calendarInfo = new CalendarInfo(catNames[i], Color.parseColor(defaultColInStr[i]), false, true);
                categories.put(calendarInfo.name, calendarInfo);
            }
            saveAllCategories(context);
        }
        Map keyValue = global_prefs.getAll();
        int colorType = -1;
        for (String key : (Set<String>) keyValue.keySet()) {
            // A category whose own name ends with one of these suffixes would be taken for an
            // attribute and skipped.
            if (!key.endsWith("_asBackground") && !key.endsWith("_hideEventTitle") && !key.endsWith("_defaultTitleEnabled") && !key.endsWith("_defaultTitle") && !key.endsWith("_defaultTimeEnabled") && !key.endsWith("_defaultAllDay") && !key.endsWith("_defaultStartTime") && !key.endsWith("_defaultEndTime") && !key.endsWith("_defaultSticker") && !key.endsWith("_defaultStickerProvider")) {
                Object value = keyValue.get(key);
                // The color may be stored as a color string or as an Integer; both are turned into
                // the same int.
                int col = value instanceof String ? Color.parseColor((String) value) : (Integer) value;
                Boolean coloringRows = (Boolean) keyValue.get(key + "_asBackground");
                Boolean hideTitle = (Boolean) keyValue.get(key + "_hideEventTitle");
                Boolean defaultTitleEnabled = (Boolean) keyValue.get(key + "_defaultTitleEnabled");
                String defaultTitle = (String) keyValue.get(key + "_defaultTitle");
                Boolean defaultTimeEnabled = (Boolean) keyValue.get(key + "_defaultTimeEnabled");
                Boolean defaultAllDay = (Boolean) keyValue.get(key + "_defaultAllDay");
                String defaultStartTime = (String) keyValue.get(key + "_defaultStartTime");
                String defaultEndTime = (String) keyValue.get(key + "_defaultEndTime");
                // Missing attributes take these defaults: background coloring false, hidden title
                // true, title "", times "00:00", sticker "-1" and provider 0.
                String defaultSticker = keyValue.containsKey(key + "_defaultSticker") ? String.valueOf(keyValue.get(key + "_defaultSticker")) : "-1";
                int defaultStickerProvider = keyValue.containsKey(key + "_defaultStickerProvider") ? ((Integer) keyValue.get(key + "_defaultStickerProvider")).intValue() : 0;
                if (coloringRows == null) {
                    coloringRows = false;
                }
                if (hideTitle == null) {
                    hideTitle = true;
                }
                cal = new CalendarInfo(key, col, coloringRows.booleanValue(), hideTitle.booleanValue());
                Boolean defaultTitleEnabled2 = defaultTitleEnabled != null ? defaultTitleEnabled : false;
                if (defaultTitle == null) {
                    defaultTitle = "";
                }
                Boolean defaultTimeEnabled2 = defaultTimeEnabled != null ? defaultTimeEnabled : false;
                if (defaultAllDay == null) {
                    defaultAllDay = false;
                }
                if (defaultStartTime == null) {
                    defaultStartTime = "00:00";
                }
                if (defaultEndTime == null) {
                    defaultEndTime = "00:00";
                }
                cal.setDetails(defaultTitleEnabled2, defaultTitle, defaultTimeEnabled2, defaultAllDay, defaultStartTime, defaultEndTime, defaultSticker, defaultStickerProvider);
                categories.put(cal.name, cal);
                if (colorType == -1) {
                    // The storage format is taken from the first category met in HashMap order, so
                    // it is not tied to any particular category.
                    colorType = value instanceof String ? 0 : 1;
                }
            }
        }
        // colors stored as strings are rewritten in the current format
        if (colorType == 0) {
            saveAllCategories(context);
        }
    }

    /**
     * Loads categories once on first call; later calls return the same static map until
     * loadCategories runs again.
     */
    public final HashMap getCategories() {
        if (categories == null) {
            loadCategories();
        }
        return categories;
    }

    /**
     * Runs queryEventsInRange with this instance's own maps, in the same array order that
     * reloadEvent uses.
     */
    public final boolean queryEvents(long month, long end) {
        boolean result = queryEventsInRange(month, end, new TreeMap[]{eventsByStart, recurringEvents, endEvents}, eventCounts, seenEvents, new HashMap[]{calendarNames, calendarColors, calendarOwners, calendarAccounts}, eventsByTime, categoryTotals);
        return result;
    }

    /**
     * Returns false when there is no context, ensureLoaded fails, the extended properties cannot
     * be read, or an event cursor is null; true means every visible calendar was read. On API 14
     * and later, contact birthdays are added even after a failure; on older versions only after
     * success.
     */
    public final boolean queryEventsInRange(long start, long end, TreeMap[] timeMaps, HashMap eventCounts2, HashSet seenEvents2, HashMap[] keyMaps, TreeMap eventsByTime2, HashMap categoryTotals2) {
        boolean success;
        if (this.context == null) {
            success = false;
        } else if (Build.VERSION.SDK_INT >= 14) {
            if (ensureLoaded()) {
                HashMap indexed_prop = loadExtendedProperties2(this.context, this.alarms);
                if (indexed_prop != null) {
                    HashMap reminders = loadReminderMapChecked(this.context);
                    loadStickers(this.context);
                    if (this.calendars == null) {
                        createCalendarAdapter(0);
                    }
                    // The calendar map is iterated through a shallow clone, so changes to
                    // this.calendars made while events are read do not disturb the loop.
                    TreeMap calendars2 = (TreeMap) this.calendars.clone();
                    int[] attributeIDs = null;
                    ContentResolver resolver = this.context.getContentResolver();
                    Iterator it = calendars2.values().iterator();
                    while (true) {
                        if (it.hasNext()) {
                            CalendarAccount acc = (CalendarAccount) it.next();
                            if (acc.isVisible()) {
                                new StringBuilder("start query for calendar id=").append(acc.id);
                                // The selection takes events starting in [start, end], events that
                                // started earlier but end at or after start, and every recurring
                                // or exception event regardless of date. Example: start=1000,
                                // end=2000; an event from 500 to 1500 matches the second clause,
                                // while one starting at 2500 is excluded unless it has an rrule or
                                // an original_sync_id.
                                Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, null, "calendar_id=" + acc.id + " AND (" + "dtstart" + " >= " + start + " AND " + "dtstart" + " <= " + end + " OR " + "dtstart" + " < " + start + " AND " + "dtend" + " >= " + start + " OR " + "rrule" + " <> ''" + " OR " + "original_sync_id" + " <> '')", null, null);
                                if (attributeIDs == null) {
                                    // The column indices come from the first cursor and are reused
                                    // for every later calendar, since each query uses the same URI
                                    // and projection.
                                    attributeIDs = getColumnIndices(cursor);
                                }
                                if (cursor == null) {
                                    success = false;
                                    // A null cursor ends the loop at once, so calendars after it
                                    // are not read.
                                    break;
                                }
                                readEvents(cursor, attributeIDs, acc, timeMaps, eventCounts2, seenEvents2, keyMaps, eventsByTime2, categoryTotals2, indexed_prop, reminders);
                                cursor.close();
                                if (this.clearColors) {
                                    ContentValues values = new ContentValues();
                                    values.put("eventColor", (String) null);
                                    // When clearColors is set, empty-string event colors and color
                                    // indexes are reset to null. The update has no calendar
                                    // filter, so it touches events in all calendars and runs once
                                    // per visible calendar.
                                    resolver.update(CalendarContract.Events.CONTENT_URI, values, "eventColor is not null AND eventColor = ?", new String[]{""});
                                    ContentValues values2 = new ContentValues();
                                    values2.put("eventColor_index", (String) null);
                                    resolver.update(CalendarContract.Events.CONTENT_URI, values2, "eventColor_index is not null AND eventColor_index = ?", new String[]{""});
                                }
                            }
                        } else {
                            success = true;
                            break;
                        }
                    }
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
            loadContactEventsAsync(start, end, timeMaps, eventCounts2, keyMaps, categoryTotals2);
        } else if (!ensureLoaded()) {
            success = false;
        } else {
            HashMap attrData = loadExtendedProperties(this.context, this.alarms);
            if (attrData == null) {
                success = false;
            } else {
                HashMap eventReminders = loadReminderMap(this.context);
                ContentResolver contentResolver = this.context.getContentResolver();
                for (CalendarAccount calendarAccount : (Collection<CalendarAccount>) this.calendars.values()) {
                    if (!calendarAccount.isVisible()) {
                        new StringBuilder("calendar (").append(calendarAccount.id).append(") is hidden => skip");
                    } else {
                        Cursor cursor = contentResolver.query(Uri.parse(getCalendarUri() + "/events"), null, "calendar_id=" + calendarAccount.id + " AND (" + "dtstart" + " >= " + start + " AND " + "dtstart" + " <= " + end + " OR " + "dtstart" + " < " + start + " AND " + "dtend" + " >= " + start + " OR " + "rrule" + " <> ''" + " OR " + "originalEvent" + " <> '')", null, null);
                        readEvents(cursor, calendarAccount, timeMaps, eventCounts2, seenEvents2, keyMaps, eventsByTime2, categoryTotals2, attrData, eventReminders);
                        cursor.close();
                    }
                }
                loadContactEvents(start, end, timeMaps, eventCounts2, keyMaps, categoryTotals2);
                success = true;
            }
        }
        return success;
    }

    /**
     * Re-reads the single event with _id eventId into this instance's maps, with a null calendar
     * account. Returns silently when ensureLoaded or the extended-property query fails. Both
     * branches use the same property and reminder loaders and differ only in the events URI and
     * the reader they call.
     */
    public final void reloadEvent(int eventId) {
        ContentResolver contentResolver;
        Cursor cursor;
        if (Build.VERSION.SDK_INT >= 14) {
            if (ensureLoaded()) {
                HashMap attrData = loadExtendedProperties2(this.context, this.alarms);
                if (attrData != null) {
                    HashMap eventReminders = loadReminderMapChecked(this.context);
                    loadStickers(this.context);
                    ContentResolver contentResolver2 = this.context.getContentResolver();
                    cursor = contentResolver2.query(CalendarContract.Events.CONTENT_URI, null, "_id=" + eventId, null, null);
                    new StringBuilder("found ").append(cursor.getCount()).append(" events");
                    readEvents(cursor, getColumnIndices(cursor), null, new TreeMap[]{this.eventsByStart, this.recurringEvents, this.endEvents}, this.eventCounts, this.seenEvents, new HashMap[]{this.calendarNames, this.calendarColors, this.calendarOwners, this.calendarAccounts}, this.eventsByTime, this.categoryTotals, attrData, eventReminders);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        if (ensureLoaded()) {
            HashMap attrData2 = loadExtendedProperties2(this.context, this.alarms);
            if (attrData2 != null) {
                HashMap eventReminders2 = loadReminderMapChecked(this.context);
                loadStickers(this.context);
                contentResolver = this.context.getContentResolver();
                cursor = contentResolver.query(Uri.parse(getCalendarUri() + "/events"), null, "_id=" + eventId, null, null);
                new StringBuilder("found ").append(cursor.getCount()).append(" events");
                readEvents(cursor, null, new TreeMap[]{this.eventsByStart, this.recurringEvents, this.endEvents}, this.eventCounts, this.seenEvents, new HashMap[]{this.calendarNames, this.calendarColors, this.calendarOwners, this.calendarAccounts}, this.eventsByTime, this.categoryTotals, attrData2, eventReminders2);
            }
        }
    }

    /**
     * Groups the provider's extended properties by event_id, keeping only the nine names in the
     * selection, and returns the map. A null cursor returns null, which queryEventsInRange treats
     * as failure.
     */
    private static HashMap loadExtendedProperties(Context context, HashMap taskState) {
        ContentResolver cr = context.getContentResolver();
        HashMap indexed_prop = new HashMap();
        Cursor cursor = cr.query(Uri.parse(getCalendarUri() + "/extendedproperties"), null, "name='Xcolor' OR name='XcolorAsBackground' OR name ='XhideEventTitle' OR name='Xcategory' OR name='Xtaskstate' OR name='Xtaskstart' OR name='Xtaskprio' OR name='Xshowrepeats' OR name='Xsticker'", null, null);
        if (cursor == null) {
            return null;
        }
        while (cursor != null && cursor.moveToNext()) {
            int event_id = cursor.getInt(cursor.getColumnIndex("event_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String value = cursor.getString(cursor.getColumnIndex("value"));
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            ExtendedProperty props = new ExtendedProperty(id, event_id, name, value);
            // The event's list is created on its first property and reused for later rows, so
            // every property of one event ends up in a single list.
            ArrayList<ExtendedProperty> list = indexed_prop.containsKey(Integer.valueOf(event_id)) ? (ArrayList) indexed_prop.get(Integer.valueOf(event_id)) : new ArrayList();
            list.add(props);
            indexed_prop.put(Integer.valueOf(event_id), list);
            // every event carrying a task state is registered with an empty entry
            if (props.name != null && props.name.equals("Xtaskstate") && taskState != null && !taskState.containsKey(props.eventId)) {
                taskState.put(props.eventId, null);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return indexed_prop;
    }

	// ---- from CalendarStore.3.java ----
	/*
	 * Reads calendar data from the Android calendar provider into in-memory objects: reminders grouped
	 * by event id, custom extended properties grouped by event id, and event instances within a time
	 * range. Extended properties are loaded in one query into a map. applyExtendedProperties then
	 * copies each recognised property onto a single CalendarEvent and records that property's row id
	 * in a matching field of the event. Static fields such as categories, pendingEvents and ready are
	 * shared by every instance and are read while properties are applied, so categories must be set
	 * before any Xcategory property is applied. Provider access uses CalendarContract on API 14 and
	 * later and a URI built from getCalendarUri() otherwise.
	 */
	HashMap instanceMap = new HashMap();
	/**
	 * Shared by all instances; applyExtendedProperties calls containsKey on it, so it must be
	 * non-null before an event with an Xcategory property is processed.
	 */
	/**
	 * Receives category names from applyExtendedProperties, each at most once, whenever categories
	 * does not yet contain them.
	 */
	/**
	 * Index 0 is January, and February is fixed at 28 days.
	 */
	/**
	 * While false, applyExtendedProperties applies an Xcolor property even when the event already
	 * has a color set.
	 */
	// assigned in the static initializer

	/**
	 * Loads every recognised custom extended property in one query and groups the rows by event
	 * id. A name may be stored plain or with a "private:" prefix. The 8-character prefix is
	 * stripped, so "private:Xcolor" and "Xcolor" both arrive as "Xcolor" and are treated alike
	 * later. Returns null when the query yields no cursor; otherwise it returns a map, which may
	 * be empty.
	 */
	@TargetApi(14)
	static HashMap loadExtendedProperties2(Context activity, HashMap openTasksWithoutProps)
	{
        ContentResolver cr = activity.getContentResolver();
        HashMap result = new HashMap();
        // The selection is a fixed OR list of exact names. A new property must be added here in
        // both its plain and "private:" form, and handled in applyExtendedProperties, or it is
        // never loaded.
        String selection = ExtendedProperties.NAME + "='Xcolor' OR " + 
        		ExtendedProperties.NAME + "='XcolorAsBackground' OR " + 
        		ExtendedProperties.NAME + "='XhideEventTitle' OR " + 
        		ExtendedProperties.NAME + "='Xcategory' OR " +
        		ExtendedProperties.NAME + "='Xtaskstate' OR " +
        		ExtendedProperties.NAME + "='Xtaskstart' OR " +
        		ExtendedProperties.NAME + "='Xtaskprio' OR " +
        		ExtendedProperties.NAME + "='Xshowrepeats' OR " +
        		ExtendedProperties.NAME + "='Xsticker' OR " +
        		ExtendedProperties.NAME + "='XImpSticker' OR " +
        		ExtendedProperties.NAME + "='private:Xcolor' OR " + 
        		ExtendedProperties.NAME + "='private:XcolorAsBackground' OR " + 
        		ExtendedProperties.NAME + "='private:XhideEventTitle' OR " + 
        		ExtendedProperties.NAME + "='private:Xcategory' OR " + 
        		ExtendedProperties.NAME + "='private:Xtaskstate' OR " +
        		ExtendedProperties.NAME + "='private:Xtaskstart' OR " +
        		ExtendedProperties.NAME + "='private:Xtaskprio' OR " +
        		ExtendedProperties.NAME + "='private:Xshowrepeats' OR " +
        		ExtendedProperties.NAME + "='private:XImpSticker' OR " +
        		ExtendedProperties.NAME + "='private:Xsticker'";
        Cursor localCursor = cr.query(ExtendedProperties.CONTENT_URI, null, selection, null, null);
        if (localCursor != null) 
        {
        	// Column indexes are resolved once before the loop rather than per row.
        	int eventIDIdx = localCursor.getColumnIndex(ExtendedProperties.EVENT_ID);
            int nameIdx = localCursor.getColumnIndex(ExtendedProperties.NAME);
            int valueIdx = localCursor.getColumnIndex(ExtendedProperties.VALUE); 
            int idIdx = localCursor.getColumnIndex(ExtendedProperties._ID); 

            while (localCursor.moveToNext()) 
            {
                int eventID = localCursor.getInt(eventIDIdx);
                String name = localCursor.getString(nameIdx);
                if (name != null && name.startsWith("private:"))
                	name = name.substring(8);
                String value = localCursor.getString(valueIdx);
                int id = localCursor.getInt(idIdx);
                // The row id travels with the property so the event can record which provider row
                // backs each attribute.
                ExtendedProperty p = new ExtendedProperty(id, eventID, name, value);
            	ArrayList props = null;
                // All properties of one event share one list, and the first property seen creates
                // it.
                if (!result.containsKey(eventID))
                {
				    props = new ArrayList();
                	result.put(eventID, props);
                }
                else
                	props = (ArrayList)result.get(eventID);
                props.add(p);
                // Every event carrying an Xtaskstate property is registered in the caller's map
                // with a null value, whatever its state. Existing entries are left untouched, and
                // passing a null map disables this bookkeeping.
                if (p.name != null && p.name.equals("Xtaskstate"))
                {
                    if (openTasksWithoutProps != null && !openTasksWithoutProps.containsKey(p.eventId))
                    	openTasksWithoutProps.put(p.eventId, null);
                }
            }
            localCursor.close();
            return result;
       }
       return null;
	}

	/**
	 * Copies the properties loaded for e.id onto the event; an event with no entry is left
	 * unchanged. Each property's row id goes into the matching PropertyId field of the event.
	 * Names that match no branch are ignored. A value that is not a valid integer is logged, and
	 * only that property is skipped; the rest are still applied.
	 */
	static void applyExtendedProperties(CalendarEvent e, HashMap allExtendedProps, String logMsg)
	{
        ArrayList props = (ArrayList)allExtendedProps.get(e.eventId);
        if (props != null)
        {
        	// Messages are appended only when logging is enabled and the caller passed a message.
        	if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended properties");
        	for (Iterator iterator = props.iterator(); iterator.hasNext();)
        	{
        		ExtendedProperty p = (ExtendedProperty)iterator.next();
        		try
        		{
        			if (p.name.equals("Xcolor"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xcolor");
        				// With event colour sync on, a color already set on the event wins. Without
        				// it, the property always overrides it.
        				if (!e.hasColor || !CalendarStore.eventColorSync)
        				{
	        				int col;
	        				// Two encodings are accepted: a string starting with "#", parsed by
	        				// Color.parseColor, or a signed decimal int such as "-65536".
	        				if (p.value.startsWith("#")) // RGB format
	        					col = Color.parseColor(p.value);
	        				else // decimal integer
	        				{
	        					col = Integer.valueOf(p.value);
	        				}
	        				e.setColorValue(col);
		        			e.hasColor = true;
			        		e.syncVersion = p.id;
        				}
        			}
        			else if (p.name.equals("XcolorAsBackground"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property XcolorAsBackground");
        				// Boolean properties are stored as integers. Any nonzero value, such as
        				// "1" or "2", means true, and "0" means false.
        				e.setColorLocked(Integer.valueOf(p.value) != 0);
        				e.localId = p.id;
        			}
        			else if (p.name.equals("XhideEventTitle"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property XhideEventTitle");
        				e.setAlarmsDisabled(Integer.valueOf(p.value) != 0);
        				e.remoteId = p.id;
        			}
        			else if (p.name.equals("Xcategory"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xcategory");
        				e.setColorKey(p.value);
        				e.parentId = p.id;
                        // An unknown category is queued only once, so a second event with the same
                        // unknown category adds no duplicate.
                        if (!CalendarStore.categories.containsKey(p.value) && !CalendarStore.pendingEvents.contains(p.value))
                        {
                        	CalendarStore.pendingEvents.add(p.value);
                        }
        			}
        			else if (p.name.equals("Xtaskstart"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xtaskstart");
        				// The stored long replaces whatever begin time the event already had.
        				e.startMillis = Long.valueOf(p.value);
        				e.originalId = p.id;
        			}
        			else if (p.name.equals("Xtaskstate"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xtaskstate");
        				Integer i = Integer.valueOf(p.value);
        				// The stored state is one-based. "1" becomes taskState 0 and marks the
        				// event as a task with its flags cleared. "0" yields -1 and leaves isTask
        				// as it was.
        				e.taskState = i == null ? -1 : i - 1;
        				if (e.taskState >= 0)
        				{
		        			e.localOnly = true;
		        			e.repeatKind = 0;
		        			e.repeatValue = e.taskState;
        				}
		        		e.lastSync = p.id;
        			}
        			else if (p.name.equals("Xtaskprio"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xtaskprio");
        				e.setPriority(Integer.valueOf(p.value));
        				e.priorityChanged = false;
						e.syncState = p.id;
        			}
        			else if (p.name.equals("Xshowrepeats"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xshowrepeats");
        				e.setException(Integer.valueOf(p.value) != 0);
        				// Marks the value as explicitly set, so it is not treated as the default.
        				e.recurDirty = true;
        				e.recurChanged = false;
		        		e.exceptionId = p.id;
        			}
        			else if (p.name.equals("Xsticker"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xsticker");
        				Integer i = Integer.valueOf(p.value);
        				// Values above 100 are mapped through IconResIds.indexOfIcon after adding
        				// 68, so a stored 120 looks up 188.
        				if (i > 100)
        				{
        					// user sticker ids are stored with an offset
        					i = IconResIds.indexOfIcon(i + 68);
        				}
        				// Only results below 76 are kept; anything else, or a null lookup result,
        				// becomes "-1". For example, a stored 5 gives sticker "5", and a stored 80
        				// (not above 100, so not mapped) gives "-1".
        				e.setIcon(i != null && i < 76 ? i.toString() : "-1", 0);
		        		e.syncCode = p.id;
		        		e.iconKeyChanged = e.iconTypeChanged = false;
		        		
        			}
        			else if (p.name.equals("XImpSticker"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property XImpSticker");
        				String s = p.value;
				        // Imported stickers keep the raw string and pass 2 as the second argument
				        // instead of the 0 used for Xsticker. A null value becomes "-1".
				        e.setIcon(s != null ? s : "-1", 2);
		        		e.syncCode = p.id;
		        		e.iconKeyChanged = e.iconTypeChanged = false;
        			}
	            }
        		catch(NumberFormatException ex)
        		{
        			// After logging, the loop continues with the event's next property.
        			if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.logError(logTag, "exception parsing " + p.name + "(value=" + p.value);
        		}
        	}
        }
	}

	/**
	 * Builds a map from event id to the list of its reminders, each wrapped in a GridCell holding
	 * row id, event id, minutes and method. The provider is addressed through getCalendarUri()
	 * plus "/reminders" with literal column names rather than CalendarContract constants. A null
	 * cursor yields an empty map, never null.
	 */
	public static HashMap loadReminderMap(Context c)
	{
        ContentResolver cr = c.getContentResolver();
        String[] reminderProjection = new String[] {
                "_id",
                "event_id", 
                "minutes",
                "method",
            };
        HashMap result = new HashMap();
		Cursor localCursor = cr.query(Uri.parse(getCalendarUri() + "/reminders"), reminderProjection, null, null, null);
		// The null check in the loop condition makes a missing cursor simply skip the loop.
		while (localCursor != null && localCursor.moveToNext()) 
		{
			int id = localCursor.getInt(localCursor.getColumnIndex("_id"));
			int eventID = localCursor.getInt(localCursor.getColumnIndex("event_id"));
			int minutes = localCursor.getInt(localCursor.getColumnIndex("minutes"));
			int method = localCursor.getInt(localCursor.getColumnIndex("method"));
		    GridCell rem = new GridCell(id, eventID, minutes, method);
		    // The first reminder of an event creates its list, and later ones are appended in
		    // provider order.
		    if (!result.containsKey(eventID))
		    {
			    ArrayList list = new ArrayList();
			    list.add(rem);
			    result.put(eventID, list);
			}
			else
				((ArrayList)result.get(eventID)).add(rem);
		}
		if (localCursor != null) localCursor.close();
		return result;
	}

	/**
	 * Groups reminders like loadReminderMap but reads them through Reminders.CONTENT_URI, with a
	 * size guard. If the provider reports more than 10000 reminder rows, no row is read and an
	 * empty map is returned.
	 */
	@TargetApi(14)
	private static HashMap loadReminderMapChecked(Context c)
	{
        ContentResolver cr = c.getContentResolver();
        String[] reminderProjection = new String[] {
                Reminders._ID,
                Reminders.EVENT_ID, 
                Reminders.MINUTES,
                Reminders.METHOD
            };
        HashMap result = new HashMap();
		Cursor localCursor = cr.query(Reminders.CONTENT_URI, reminderProjection, null, null, null);
		if (localCursor.getCount() > 10000)
		{
			// The warning toast is posted only when the context is the main activity, and
			// runOnUiThread puts it on the UI thread. Any other context gets the empty map with no
			// warning.
			if (c instanceof PersonalCalendarMain)
			{
				PersonalCalendarMain pcm = (PersonalCalendarMain)c;
				pcm.runOnUiThread(new ReminderLimitToast(c));
			}
		}
		else
		{
			// These indexes are resolved once outside the loop.
			int eventIDIdx = localCursor.getColumnIndex(Reminders.EVENT_ID);
			int minutesIdx = localCursor.getColumnIndex(Reminders.MINUTES);
			int methodIdx = localCursor.getColumnIndex(Reminders.METHOD);
			while (localCursor != null && localCursor.moveToNext()) 
			{
				int id = localCursor.getInt(localCursor.getColumnIndex(Reminders._ID));
				int eventID = localCursor.getInt(eventIDIdx);
				int minutes = localCursor.getInt(minutesIdx);
				int method = localCursor.getInt(methodIdx);
			    GridCell rem = new GridCell(id, eventID, minutes, method);
			    if (!result.containsKey(eventID))
			    {
				    ArrayList list = new ArrayList();
				    list.add(rem);
				    result.put(eventID, list);
				}
				else
					((ArrayList)result.get(eventID)).add(rem);
			}
		}
		if (localCursor != null) localCursor.close();
		return result;
	}

	/**
	 * Returns the instances whose begin and end both fall within the given range, as CalendarEvent
	 * objects in a TreeSet. The range is appended to the URI as two path ids, and the selection
	 * additionally drops instances that only overlap an edge. With begin=1000 and end=2000, an
	 * instance from 900 to 1500 is excluded. Each instance becomes a new CalendarEvent, so a
	 * recurring event yields several objects sharing one id. The TreeSet orders by CalendarEvent's
	 * own comparison rather than the provider's sort, and it keeps only one of any elements that
	 * compare equal.
	 */
	public static TreeSet queryEventInstances(Context context, TreeMap calendars, long begin, long end)
	{
		TreeSet instances;
        // API 14 added the public CalendarContract; older devices use the path built from
        // getCalendarUri().
        if (Build.VERSION.SDK_INT >= 14) 
        {
        	instances = new TreeSet();
            Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builder, begin);
            ContentUris.appendId(builder, end);

            Cursor cursor = context.getContentResolver().query(builder.build(), 
            		new String[] { 
	            		Instances.CALENDAR_ID, 
	            		Instances.EVENT_ID, 
	            		Instances.TITLE, 
	            		Instances.BEGIN, 
	            		Instances.END, 
	            		Instances.EVENT_TIMEZONE, 
	            		Instances.ALL_DAY,
	            		Instances.EVENT_LOCATION,
	            		Instances.DESCRIPTION,
	            		Instances.STATUS
            		},
            		Instances.BEGIN + " >= ? AND " + Instances.END + " <= ?",
            		new String[] { String.valueOf(begin), String.valueOf(end)}, Instances.START_DAY + " ASC, " + Instances.START_MINUTE + " ASC");
    		if (cursor != null) 
    		{
    			HashMap eventMap = new HashMap();
			    while(cursor.moveToNext()) 
			    {
				    CalendarEvent ev = new CalendarEvent();
				    ev.eventId = cursor.getInt(cursor.getColumnIndex(Instances.EVENT_ID));
				    eventMap.put(ev.eventId, ev);
				    // The calendar is looked up by id in the supplied map, and a calendar missing
				    // from it leaves ev.calendar null.
				    ev.calendar = (CalendarAccount)calendars.get(cursor.getInt(cursor.getColumnIndex(Instances.CALENDAR_ID)));
				    ev.title = cursor.getString(cursor.getColumnIndex(Instances.TITLE));
				    ev.startMillis = cursor.getLong(cursor.getColumnIndex(Instances.BEGIN));
				    ev.endMillis = cursor.getLong(cursor.getColumnIndex(Instances.END));
				    ev.setTimeZoneId(cursor.getString(cursor.getColumnIndex(Instances.EVENT_TIMEZONE)));
				    // ALL_DAY is read as text: only "0" means not all-day, and every other value
				    // counts as all-day.
				    ev.allDay = !cursor.getString(cursor.getColumnIndex(Instances.ALL_DAY)).equals("0");
				    ev.setLocation(cursor.getString(cursor.getColumnIndex(Instances.EVENT_LOCATION)));
				    ev.setDescription(cursor.getString(cursor.getColumnIndex(Instances.DESCRIPTION)));
				    instances.add(ev);
			    }
			    cursor.close();
    		}
      }
      else
      {
		        instances = new TreeSet();
		        // The fallback uses the same range-as-path-ids form under "/instances/when" and
		        // fills the same fields as the branch above.
		        Uri.Builder builder = Uri.parse(getCalendarUri() + "/instances/when").buildUpon();
	            ContentUris.appendId(builder, begin);
	            ContentUris.appendId(builder, end);
	    		Cursor cursor = context.getContentResolver().query(builder.build(), 
	    				new String[] { 
		    				Instances.CALENDAR_ID, 
		    				Instances.EVENT_ID, 
		    				Instances.TITLE, 
		    				Instances.DTSTART, 
		    				Instances.BEGIN, 
		    				Instances.END, 
		    				Instances.EVENT_TIMEZONE, 
		    				Instances.ALL_DAY,
		    				Instances.EVENT_LOCATION,
		    				Instances.DESCRIPTION,
		    				Instances.STATUS
	    				},
	    				Instances.BEGIN + " >= ? AND " + Instances.END + " <= ?",
	    				new String[] { String.valueOf(begin), String.valueOf(end)}, 
		    			Instances.START_DAY + " ASC, " + Instances.START_MINUTE + " ASC");
	    		if (cursor != null) 
	    		{
				    while(cursor.moveToNext()) 
				    {
					    	CalendarEvent e = new CalendarEvent();
					    	e.eventId = cursor.getInt(cursor.getColumnIndex(Instances.EVENT_ID));
			                e.calendar = (CalendarAccount)calendars.get(cursor.getInt(cursor.getColumnIndex(Instances.CALENDAR_ID)));
			                e.title = cursor.getString(cursor.getColumnIndex(Instances.TITLE));
			                e.startMillis = cursor.getLong(cursor.getColumnIndex(Instances.BEGIN));
			                e.endMillis = cursor.getLong(cursor.getColumnIndex(Instances.END));
				            e.setTimeZoneId(cursor.getString(cursor.getColumnIndex(Instances.EVENT_TIMEZONE)));
				            e.allDay = !cursor.getString(cursor.getColumnIndex(Instances.ALL_DAY)).equals("0");
				            e.setLocation(cursor.getString(cursor.getColumnIndex(Instances.EVENT_LOCATION)));
			                e.setDescription(cursor.getString(cursor.getColumnIndex(Instances.DESCRIPTION)));
			            instances.add(e);
				    }
				    cursor.close();
	    		}
        }
        // Never null: when the query gives no cursor, an empty set is returned.
        return instances;
	}

	// ---- from CalendarStore.4.java ----
	/*
	 * Turns rows of a calendar-provider Cursor into CalendarEvent objects and files them into maps the
	 * caller passes in. Each row is checked for range, duplicate sync id, deletion and contact links,
	 * decrypted when PGP-armored, and then given its extended properties and alarms. Rows that replace
	 * one occurrence of a recurring event are matched to that occurrence, which is removed. Plain
	 * events go to addToMaps, recurring ones to assignRule. The method reads instance state (context,
	 * timeZone, calendars, canRefresh) and the static categories and pendingEvents, and it reports all
	 * row failures in one error screen.
	 */
    /**
     * Read with containsKey for every Xcategory property, so it must be non-null before such a row
     * is read; otherwise the per-row catch reports the NullPointerException.
     */
    /**
     * Collects category keys seen on events but missing from categories, each key at most once.
     */
    TreeMap startEvents = new TreeMap();
    /**
     * Stays null until createCalendarAdapter(0) fills it; readEvents makes that call on demand and
     * then looks calendars up by calendar_id.
     */
    HashMap taskById = new HashMap();
    /**
     * Becomes true after the first read-error report, which keeps later reads from opening the
     * error screen again.
     */
    public static boolean loaded2 = false;

    // ======================================================
    // Private Methods
    // ======================================================
    private void readEvents(Cursor cursor, CalendarAccount curCalendar, TreeMap todo[], HashMap todoMap, HashSet syncTable,
		HashMap rruleEvents[], TreeMap exceptionMap, HashMap hashBackupEvents, HashMap extraFields, HashMap alarmsList) {
        // When curCalendar is null, calendar is taken from the row's calendar_id column instead,
        // and rows of invisible calendars are skipped.
        CalendarAccount calendar = curCalendar;
        boolean hasError = false;
        // Gathers stack traces and key fields from every failed row, so that one report covers the
        // whole cursor.
        String error = "";
        
        // Duplicate detection by _sync_id therefore spans only this cursor, not earlier reads.
        syncTable.clear();
        
        while (cursor.moveToNext()) {
            // These fields are declared before the try block so that the catch block can put the
            // current row's values into the report.
            String exdate = "";
            String rrule = "";
            long dtend = 0L;
            long dtstart = 0L;
            boolean allDay = false;
            try {
                if (calendar == null) {
                    int idx = cursor.getInt(cursor.getColumnIndex("calendar_id"));
                    if (calendars == null) {
                		createCalendarAdapter(0);
                    }
                    calendar = (CalendarAccount) calendars.get(idx);
                    // A row whose calendar is hidden produces no event at all.
                    if (!calendar.isVisible())
                        continue;
                }
            	
                String title;
                String desc;
                String location;
                int eventId;
                
                eventId = cursor.getInt(cursor.getColumnIndex("_id"));
                desc = cursor.getString(cursor.getColumnIndex("description"));
                if (desc == null)
                    desc = "";
                location = cursor.getString(cursor.getColumnIndex("eventLocation"));
                if (location == null)
                    location = "";
                title = cursor.getString(cursor.getColumnIndex("title"));
                boolean encrypted = false;
                // A null title gets the localized untitled text and is not sent to decryption.
                if (title == null)
                	title = context.getResources().getString(StringIds.untitled);
                else if (title.startsWith("-----BEGIN PGP MESSAGE-----")) {
                	// PGP-armored text is decrypted with the event's calendar; description and
                	// location are decrypted only when non-empty, and an empty decrypted title
                	// falls back to untitled. The flag later marks the event as read encrypted.
                	title = decryptText(context, title, calendar);
                	if (desc.length() > 0)
                		desc = decryptText(context, desc, calendar);
                	if (location.length() > 0)
                		location = decryptText(context, location, calendar);
                	if (title.length() == 0)
                    	title = context.getResources().getString(StringIds.untitled);
                	encrypted = true;
                }
                
                // events linked to a contact are skipped
                boolean isLink = false;
                // Reading contact_id may throw on some cursors; that is taken as no link rather
                // than as a row failure.
                try {
                    isLink = cursor.getInt(cursor.getColumnIndex("contact_id")) > 0;
                } catch (IllegalStateException e) {
                    isLink = false;
                }
                if (isLink)
                    continue;
                
                boolean defectiveEvent = false;
                dtstart = cursor.getLong(cursor
                        .getColumnIndex("dtstart"));
                // A start outside the two fixed bounds makes the row defective; it is then only
                // described, never turned into an event.
                if (dtstart < -2208988800000L || dtstart > 4102444800000L)
                	defectiveEvent = true;
                dtend = cursor.getLong(cursor
                        .getColumnIndex("dtend"));
                // A dtend of zero or below is accepted as an open end if it is above the lower
                // bound; a positive dtend must not precede dtstart. Example: dtstart=5000 with
                // dtend=3000 is defective, while dtend=0 passes.
                if (dtend < -2208988800000L || (dtend > 0 && (dtend < dtstart || dtend > 4102444800000L)))
                	defectiveEvent = true;
                rrule = cursor.getString(cursor
                        .getColumnIndex("rrule"));
                exdate = cursor.getString(cursor
                        .getColumnIndex("exdate"));
                allDay = false;
                // Any value other than "0" counts as all-day; a null value throws here and the row
                // goes to the catch block.
                if (!cursor.getString(cursor.getColumnIndex("allDay")).equals("0"))
                    allDay = true;
                String duration = cursor.getString(cursor
                        .getColumnIndex("duration"));
                // Recurring rows without a duration get one derived from dtstart and dtend, so
                // that each occurrence keeps the original length.
                if (rrule != null && rrule.length() > 0 && (duration == null || duration.length() == 0))
                    duration = CalendarEvent.toIcalDuration(dtstart, dtend, allDay);
                String exTimezone = cursor.getString(cursor
                        .getColumnIndex("eventTimezone"));
                if (exTimezone == null)
                    exTimezone = "";
                String syncId = cursor.getString(cursor
                        .getColumnIndex("_sync_id"));
                boolean duplicate = false;
                // Rows with a null sync id are never treated as duplicates; a sync id already
                // added by an earlier row of this cursor is.
                if (syncId != null) {
                    if (syncTable.contains(syncId)) {
                        duplicate = true;
                        new StringBuilder("found duplicate event ").append(eventId).append(" with at dtstart=").append(dtstart);
                    }
                }
                String originalSyncId = cursor.getString(cursor
                        .getColumnIndex("originalEvent"));
                if (originalSyncId == null)
                    originalSyncId = "";
                long originalInstanceTime = cursor.getLong(cursor
                        .getColumnIndex("originalInstanceTime"));
                // A null deleted value throws like allDay does; any other value than "0" means
                // deleted.
                boolean deleted = !cursor.getString(cursor
                        .getColumnIndex("deleted")).equals("0");
                                				
                String exEventStatus = cursor.getString(cursor
                        .getColumnIndex("eventStatus"));
                int exSelfAttendeeStatus = cursor.getInt(cursor
                        .getColumnIndex("selfAttendeeStatus"));
                boolean hasAttendeeData = !cursor.getString(cursor
                        .getColumnIndex("hasAttendeeData")).equals("0");
                int transparency = cursor.getInt(cursor
                        .getColumnIndex("transparency"));
                int access_level = cursor.getInt(cursor
                        .getColumnIndex("visibility"));
                boolean guestsCanInviteOthers = !cursor.getString(cursor
                        .getColumnIndex("guestsCanInviteOthers")).equals("0");
                boolean guestsCanModify = !cursor.getString(cursor
                        .getColumnIndex("guestsCanModify")).equals("0");
                boolean guestsCanSeeGuests = !cursor.getString(cursor
                        .getColumnIndex("guestsCanSeeGuests")).equals("0");
                String exOrganizer = cursor.getString(cursor
                        .getColumnIndex("organizer"));
                if (exOrganizer == null)
                    exOrganizer = "";

                // Only rows that are neither defective nor duplicate by sync id go on, and deleted
                // rows are then dropped without a trace.
                if (!defectiveEvent && !duplicate) {
                	new StringBuilder("event: id=").append(eventId).append(" calref=").append(calendar.id).append(" dtstart=")
                		.append(dtstart).append(" dtend=").append(dtend).append(" allday=")
                		.append(allDay).append(" rrule=").append(rrule).append(" duration=").append(duration)
                		.append(" eventTimezone=").append(exTimezone).append(" eventLocation=").append(location)
                		.append(" originalEvent=").append(originalSyncId).append(" originalInstanceTime=")
                		.append(originalInstanceTime).append(" deleted=").append(deleted).append(" status=")
                		.append(exEventStatus);
                	// skip deleted events
                	if (!deleted) {
                		// now create CalendarEvent object from the attributes
                		CalendarEvent event = new CalendarEvent(eventId, calendar, title, dtstart, dtend,
                            allDay, rrule, duration, exTimezone, location, desc, null,
                            syncId, originalSyncId, "", originalInstanceTime,
                            transparency, access_level, exEventStatus, exSelfAttendeeStatus, exOrganizer,
                            guestsCanModify, guestsCanInviteOthers, hasAttendeeData);
                		if (encrypted)
                			event.setEncrypted(true);
					// Recording the sync id only after the event is built makes a later row with
					// the same id the duplicate, not this one.
					syncTable.add(syncId);
                	ArrayList dates;
                	// A second row with the same eventId replaces the earlier map entry and sets
                	// duplicate, which keeps a non-recurring copy out of addToMaps.
                	if (todoMap != null) {
                		if (todoMap.containsKey(Integer.valueOf(eventId)))
                			duplicate = true;
                		todoMap.put(Integer.valueOf(eventId), event);
                	}
					// extraFields maps eventId to its ExtendedProperty list. Each known name sets
					// one event value and stores prop.id in a paired event field, so that the
					// property row can be found again later.
					if ((dates = (ArrayList) extraFields.get(Integer.valueOf(eventId))) != null) {
						for (Iterator iterator = dates.iterator(); iterator.hasNext();) {
                        	ExtendedProperty prop = (ExtendedProperty) iterator.next();
                        	// A value that fails to parse skips only this property; the event and
                        	// its other properties are still used.
                        	try {
							if (prop.name.equals("Xcolor")) {
								// Xcolor accepts either "#"-prefixed color text for
								// Color.parseColor or a plain decimal integer.
								if (prop.value.startsWith("#"))
					        		event.setColorValue(Color.parseColor(prop.value));
					        	else
					        		event.setColorValue(Integer.valueOf(prop.value).intValue());
					        	event.hasColor = true;
					        	event.syncVersion = prop.id;
							}
							else if (prop.name.equals("XcolorAsBackground")) {
					        	event.setColorLocked(Integer.valueOf(prop.value).intValue() != 0);
					        	event.localId = prop.id;
					        }
					        else if (prop.name.equals("XhideEventTitle")) {
					        	event.setAlarmsDisabled(Integer.valueOf(prop.value).intValue() != 0);
					        	event.remoteId = prop.id;
					        }
							else if (prop.name.equals("Xcategory")) {
								event.setColorKey(prop.value);
								event.parentId = prop.id;
								// A category key not yet in categories is queued in pendingEvents,
								// so the event keeps its key even before the category exists.
								if (!categories.containsKey(prop.value)) {
                                    if (!pendingEvents.contains(prop.value))
                                        pendingEvents.add(prop.value);
                                }
							}
							else if (prop.name.equals("Xtaskstart")) {
								event.startMillis = Long.valueOf(prop.value);
								event.originalId = prop.id;
							}
							else if (prop.name.equals("Xtaskstate")) {
								Integer state = Integer.valueOf(prop.value);
								// The stored state is shifted down by one: value "1" gives
								// taskState 0 and makes the event local-only with repeatKind 0,
								// while "0" gives -1 and leaves both unchanged.
								event.taskState = state == null ? -1 : (state.intValue() - 1);
								if (event.taskState >= 0) {
				                	event.localOnly = true;
				                	event.repeatKind = 0;
				                	event.repeatValue = event.taskState;
				                }
								event.lastSync = prop.id;
							}
							else if (prop.name.equals("Xtaskprio")) {
				        		event.setPriority(Integer.valueOf(prop.value).intValue());
				                event.priorityChanged = false;
				                event.syncState = prop.id;
							}
							else if (prop.name.equals("Xshowrepeats")) {
								event.setException(Integer.valueOf(prop.value).intValue() != 0);
								event.recurDirty = true;
								event.recurChanged = false;
				                event.exceptionId = prop.id;
							}
							else if (prop.name.equals("Xsticker")) {
								Integer index = Integer.valueOf(prop.value);
								// Values above 100 are mapped through IconResIds.indexOfIcon(value
								// + 68). A resulting index below 76 becomes the icon key, and
								// anything else, or no index, becomes "-1". Example: "12" gives
								// key "12".
								if (index.intValue() > 100)
									index = IconResIds.indexOfIcon(index.intValue() + 68);
								String key;
								if (index != null && index.intValue() < 76)
							 		key = index.toString();
							 	else
							 		key = "-1";
								event.setIcon(key, 0);
								event.syncCode = prop.id;
								event.iconKeyChanged = false;
								event.iconTypeChanged = false;
							}
                        } catch (NumberFormatException e) {
                        	new StringBuilder("exception parsing ").append(prop.name).append("(value=").append(prop.value);
                        }
						}
					}
	                // alarmsList is keyed by eventId like extraFields; events without an entry
	                // keep no alarms from here.
	                if (alarmsList != null) {
	                    ArrayList alarmList = (ArrayList) alarmsList.get(Integer.valueOf(eventId));
	                    if (alarmList != null)
	                        event.addAlarms(alarmList);
	                }
					// an exception event replaces one occurrence of its original recurring event
					if (event.rawStart != null && event.rawStart.length() > 0) {
						long origStart = event.lastModified;
                        new StringBuilder("event with id=").append(event.eventId).append(" is an exception event");
                        if (event.rrule != null)
                            new StringBuilder("exception event rrule=").append(event.rrule);
                        new StringBuilder("originalInstanceTime=").append(event.lastModified);
	                    long origTimeZone = (allDay ? 0L : (long) timeZone.getOffset(event.lastModified));
	                    ArrayList exceptionEvents = (ArrayList) todo[0].get(Long.valueOf(origStart + origTimeZone));
	                    if (exceptionEvents != null) {
	                    	if (exceptionEvents.isEmpty())
	                    		exceptionEvents = (ArrayList) todo[0].get(Long.valueOf(origStart));
	                    }
	                    boolean found = false;
	                    if (exceptionEvents != null) {
	                        new StringBuilder("try to find original event (").append(exceptionEvents.size()).append(" possible events found)");
	                        Iterator iterator = exceptionEvents.iterator();
	                        CalendarEvent exceptionEvent = null;
	                        while (iterator.hasNext() && !found) {
	                            CalendarEvent origEvent = (CalendarEvent) iterator.next();
	                            // A candidate matches only when its url equals this event's
	                            // rawStart and its startMillis equals the looked-up start; the
	                            // first match wins.
	                            if (origEvent.url != null && origEvent.url.equals(event.rawStart)
	                            		&& origEvent.startMillis == origStart) {
	                                exceptionEvent = origEvent;
	                                found = true;
	                            }
	                        }
	                        if (exceptionEvent != null) {
	                            // The replaced occurrence leaves the maps and is kept in
	                            // exceptionMap under this event's id. If no match is found, the
	                            // event is marked defective and is never added.
	                            removeEventFromMaps(exceptionEvent, false, false, todo, rruleEvents);
	                            exceptionMap.put(Integer.valueOf(event.eventId), exceptionEvent);
	                        }
	                    }
	                    if (!found)
	                    	defectiveEvent = true;
	                }
					// An event is filed unless it is defective, or unless it has status "2"
					// together with a non-empty originalEvent.
					if (!defectiveEvent && (exEventStatus == null || !exEventStatus.equals("2")
							|| originalSyncId.length() <= 0)) {
					// Non-recurring events go straight to addToMaps unless they are duplicate by
					// eventId.
					if (event.rrule == null || event.rrule.length() == 0) {
	                    if (!duplicate)
	                    	addToMaps(event, todo);
	                } else {
	                    // exdate may start with a zone id ended by the first ';' (only when that
	                    // ';' is not at index 0); otherwise the dates are read as UTC. Example:
	                    // "Zone;A,B" yields dates A and B parsed in Zone.
	                    String timeZone2 = "UTC";
	                    if (exdate != null && exdate.length() > 0) {
	                    	int i = exdate.indexOf(';');
	                    	if (i > 0) {
	                    		timeZone2 = exdate.substring(0, i);
	                    		exdate = exdate.substring(i+1);
	                    	}
	                    }
	                    // The remaining text is split on commas one date at a time until nothing
	                    // is left, so a trailing comma gives no extra date.
	                    while (exdate != null && exdate.length() > 0) {
	                        String exceptionDate = null;
	                        int i2 = exdate.indexOf(',');
	                        if (i2 < 0) {
	                        	exceptionDate = exdate;
	                        	exdate = "";
	                        }
	                        else {
	                        	exceptionDate = exdate.substring(0, i2);
	                        	exdate = exdate.substring(i2+1);
	                        }
	                        boolean hiddenEvent = false;
	                        // Every exception date gets kind 2 when the event's status is "2", and
	                        // kind 1 otherwise.
	                        if (exEventStatus != null && exEventStatus.equals("2"))
	                        	hiddenEvent = true;
	                        event.addRecurrenceDate(parseDateTime(exceptionDate, timeZone2), (hiddenEvent ? 2 : 1));
	                    }
	                    assignRule(event, false, true, todo, todoMap, rruleEvents, hashBackupEvents);
	                }
					}
    				}
                }
        		else
    			new StringBuilder("defective event: id=").append(eventId).append(" calref=").append(calendar.id).append(" dtstart=")
    				.append(dtstart).append(" dtend=").append(dtend).append(" allday=")
    				.append(allDay).append(" rrule=").append(rrule).append(" duration=").append(duration)
    				.append(" eventTimezone=").append(exTimezone).append(" eventLocation=").append(location)
    				.append(" originalEvent=").append(originalSyncId).append(" originalInstanceTime=")
    				.append(originalInstanceTime);
            } catch (Exception e) {
            	// A failure affects only the current row: its details are added to error and the
            	// loop goes on with the next row.
            	hasError = true;
            	error += ErrorLogger.getStackTraceString(e)+"\n";
            	error += "Event information:\n";
            	error += "dtstart="+dtstart;
            	error += "dtend="+dtend;
            	error += "allDay="+allDay;
            	error += "rrule="+rrule;
            	error += "exdate="+exdate;
            	error += "\n------------------------------\n";
            	new StringBuilder("exception occured while reading an event from database ").append(e.getMessage()).append("\n")
            		.append(ErrorLogger.getStackTraceString(e));
            }
        }
		// report read errors only once
		if (hasError && !canRefresh) {
			// Device and firmware details are added once at the end, not once per failed row.
			error += "------------------------------------\nDevice\n\n";
			error += "Brand: "+Build.BRAND+"\n";
            error += "Device: "+Build.DEVICE+"\n";
            error += "Model: "+Build.MODEL+"\n";
            error += "Id: "+Build.ID+"\n";
			error += "Product: "+Build.PRODUCT+"\n";
			error += "------------------------------------\n\n";
            error += "------------------------------------\nFirmware\n\n";
			error += "SDK: "+Build.VERSION.SDK+"\n";
			error += "Release: "+Build.VERSION.RELEASE+"\n";
			error += "Incremental: "+Build.VERSION.INCREMENTAL+"\n";
			error += "------------------------------------\n\n";
            // The context must be a PersonalCalendarMain here; any other context fails the cast
            // when a read error is reported.
            final PersonalCalendarMain activity = (PersonalCalendarMain) context;
            Intent intent = new Intent(activity, PCalError.class);
            intent.putExtra("Error", error);
            intent.putExtra("expected", true);
            intent.putExtra("message", context.getString(StringIds.errorReadingEvents));
            // NEW_TASK and CLEAR_TOP let the error activity start from this context and clear
            // activities above an existing instance of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            canRefresh = true;
		}
    }
    /**
     * Returns the column indices in one fixed order, and callers index the array by that position.
     * A column the cursor lacks yields -1 in its slot, and the order must stay in step with every
     * reader of the array.
     */
    @TargetApi(14)
    private static int[] getColumnIndices(Cursor cursor) {
        return new int[] { cursor.getColumnIndex("calendar_id"),
            cursor.getColumnIndex("title"), cursor.getColumnIndex("dtstart"),
            cursor.getColumnIndex("dtend"), cursor.getColumnIndex("rrule"),
            cursor.getColumnIndex("_id"), cursor.getColumnIndex("_sync_id"),
            cursor.getColumnIndex("exdate"), cursor.getColumnIndex("allDay"),
            cursor.getColumnIndex("duration"), cursor.getColumnIndex("eventTimezone"),
            cursor.getColumnIndex("eventLocation"), cursor.getColumnIndex("description"),
            cursor.getColumnIndex("original_sync_id"), cursor.getColumnIndex("original_id"),
            cursor.getColumnIndex("originalInstanceTime"),
            cursor.getColumnIndex("deleted"), cursor.getColumnIndex("lastSynced"),
            cursor.getColumnIndex("availability"), cursor.getColumnIndex("guestsCanInviteOthers"),
            cursor.getColumnIndex("accessLevel"), cursor.getColumnIndex("guestsCanModify"),
            cursor.getColumnIndex("guestsCanSeeGuests"), cursor.getColumnIndex("eventStatus"),
            cursor.getColumnIndex("selfAttendeeStatus"), cursor.getColumnIndex("organizer"),
            cursor.getColumnIndex("hasAttendeeData"), cursor.getColumnIndex("availabilityStatus"),
            cursor.getColumnIndex("dirty")};
    }
	// ---- from CalendarStore.5.java ----
	/*
	 * Loads event rows from a calendar-provider cursor into in-memory maps. readEvents turns each row
	 * into a CalendarEvent: it resolves the calendar, decrypts PGP-armored text, rejects rows with
	 * out-of-range or duplicate data, and attaches reminders and extended properties. Exception rows
	 * are matched against instances already held in maps[0]; a match is swapped out and recorded on
	 * its parent. Single events go through addToMaps, and recurring ones get their exdates and then go
	 * to assignRule. The calendars map, timeZone, clearColors and canRefresh are shared across calls.
	 * Only the first failing row is reported, and the error screen opens at most once per instance.
	 */
    /**
     * Tag passed to every ErrorLogger.format and formatDetailed call in readEvents.
     */
    
    
    public static boolean initialized;
    
    public static HashMap sharedCache = null;
    
    public static HashMap keyCache;
    
    /**
     * Used to shift exception lookups for events that are not all-day. It must be set before
     * readEvents meets such a row, or getOffset is called on null.
     */
    
    
    TreeMap recurringEventCache = new TreeMap<>();
    
    /**
     * Maps a calendar id to its CalendarAccount. It stays null until createCalendarAdapter(0)
     * fills it, and readEvents builds it lazily on first need.
     */
    
    
    
    /**
     * Set to true when any row carries an empty eventColor string. readEvents never resets it.
     */
 
    /**
     * Set to true once the error activity has been started, so later readEvents calls on this
     * instance collect errors but do not show them again.
     */


    /**
     * Reads every remaining cursor row. A null calendar means each row's calendar is looked up
     * from its own id column. maps[0] maps a start key (millis plus any zone offset) to an
     * ArrayList of CalendarEvent. cacheRanges[0] and [1] map a parent eventId to Long bounds.
     * syncIdToOriginal receives exception id to replaced instance, originalInstanceTimes receives
     * rawStart to lastModified, and alarmMaps maps an eventId to its ArrayList of reminders.
     * columnIndexes may be changed in place.
     */
    @TargetApi(14)
    private void readEvents(Cursor cursor, int columnIndexes[],
            CalendarAccount calendar, TreeMap[] maps,
            HashMap eventsById, HashSet foundSyncIds,
            HashMap[] cacheRanges, TreeMap syncIdToOriginal, HashMap originalInstanceTimes,
            HashMap originalIdAndDProps, HashMap alarmMaps) {
        // Counts failed rows, but it is only incremented while it is still 0, so it never goes
        // past 1.
        Integer exceptions = 0;
        // Builds the failure report. It is only sent after the loop when exceptions is non-zero.
        String errstring = "";

        // These start true on new enough platforms and drop to false for the rest of the cursor
        // after the first failed column read, so a missing column is tried only once.
        boolean useStickers = Build.VERSION.SDK_INT >= 15;
        
        boolean useContactIds = Build.VERSION.SDK_INT >= 14;
        
        // Cleared on every call, so duplicates by sync id are found only within this cursor.
        foundSyncIds.clear();
        
        // For a given calendar of this account type, when column 27 exists, it replaces column 18
        // as the availability source. The caller's array is changed, so later calls see the swap
        // too.
        if (calendar != null && columnIndexes[27] >= 0) {
            if ("com.android.exchange".equalsIgnoreCase(calendar.accountType))
                columnIndexes[18] = columnIndexes[27];
        }
        
        // Records whether column 27 was present. commit() writes synchronously on every call,
        // before any row is read.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putBoolean("hasExtendedExchangeSync", columnIndexes[27] >= 0);
        editor.commit();

        // Reset at the start of each row when logging is on, so a failure report carries only the
        // failing row's trace.
        String extraLogs = "";

        while (cursor.moveToNext()) {
            // Declared outside the try so the catch block can print whatever values were read
            // before the failure.
            String rrule = "", originalEvent = "", exdate = "", duration = "";
            long dtstart = 0, dtend = 0;
            boolean allDay = false;

            if (ErrorLogger.enabled)
                extraLogs = "Read event\n";

            try {
                // the calendar looked up for a row is kept for the following rows of that calendar
                if (calendar == null || calendar.id != cursor.getInt(columnIndexes[0])) {
                    // A row whose id is missing even after rebuilding the calendars leaves
                    // calendar null, so isEnabled throws and the row ends in the catch block.
                    int calId = cursor.getInt(columnIndexes[0]);
                    if (calendars == null) {
                        createCalendarAdapter(0);
                    }
                    calendar = (CalendarAccount) calendars.get(calId);
                    
                    if (calendar == null)
                    {
                        createCalendarAdapter(0);
                        calendar = (CalendarAccount) calendars.get(calId);
                    }
                    
                    // Skips this row. Because calendar is now set, following rows reuse it without
                    // checking isEnabled again.
                    if (!calendar.isEnabled())
                        continue;
                }
                // Effectively-final alias used for the rest of the row.
                CalendarAccount cal = calendar;

                String title = cursor.getString(columnIndexes[12]);
                if (title == null)
                    title = "";

                String location = cursor.getString(columnIndexes[11]);
                if (location == null)
                    location = "";

                String name = cursor.getString(columnIndexes[1]);
                boolean encrypted = false;
                // A null name becomes the localized untitled string, and the event is not marked
                // encrypted.
                if (name == null) {
                    name = context.getResources().getString(StringIds.untitled);
                } else if (name.startsWith("-----BEGIN PGP MESSAGE-----")) {
                    name = decryptText(context, name, cal);
                    encrypted = true;
                    if (title.length() > 0)
                        title = decryptText(context, title, cal);
                    if (location.length() > 0)
                        location = decryptText(context, location, cal);

                    // If decryption yields an empty name, the untitled string is used, and the
                    // event still counts as read encrypted.
                    if (name.length() == 0) {
                        name = context.getResources().getString(StringIds.untitled);
                        encrypted = true;
                    }
                }

                // valid dates lie between 1900-01-01 and 2100-01-01 (UTC)
                dtstart = cursor.getLong(columnIndexes[2]);
                // A start outside the range marks the row defective. On its own, that keeps the
                // row out of the maps (see the filter further down).
                boolean defective = dtstart < -2208988800000L
                        || dtstart > 4102444800000L;

                dtend = cursor.getLong(columnIndexes[3]);
                boolean overflow = false;
                // An end outside the range, or a positive end before the start, is clamped to the
                // start. For example, dtstart=5000 and dtend=3000 gives dtend=5000 with defective
                // and overflow both true. An end of exactly 0 is not flagged by the before-start
                // test.
                if (dtend < -2208988800000L
                        || (	(dtend > 0 && dtend < dtstart)
                        ||	(dtend > 4102444800000L))) {
                    defective = true;
                    overflow = true;
                    dtend = dtstart;
                }

                rrule = cursor.getString(columnIndexes[4]);
                int eventId = cursor.getInt(columnIndexes[5]);
                
                String syncId = cursor.getString(columnIndexes[6]);
                boolean duplicate = false;

                // A second row with a sync id already seen in this cursor is a duplicate. Rows
                // with a null sync id never match here.
                if (syncId != null && foundSyncIds.contains(syncId)) {
                    duplicate = true;
                    if (ErrorLogger.enabled)
                        extraLogs += ErrorLogger.log(logTag,
                                "found duplicate event " + eventId + " with at dtstart="
                                        + dtstart);
                }
                exdate = cursor.getString(columnIndexes[7]);

                // Any value other than "0" means all-day. A null string throws and fails the row.
                allDay = !cursor.getString(columnIndexes[8]).equals(
                        "0");

                duration = cursor.getString(columnIndexes[9]);
                // A recurring row without a duration gets one computed from its own dtstart and
                // dtend, which may already be clamped above.
                if (rrule != null && rrule.length() > 0
                        && (duration == null || duration.length() == 0)) {
                    if (ErrorLogger.enabled)
                        extraLogs += ErrorLogger.log(logTag,
                                "duration of rule not set...calculate duration");
                    duration = CalendarEvent.toIcalDuration(dtstart, dtend,
                            allDay);
                }

                String eventTimezone = cursor.getString(columnIndexes[10]);
                if (eventTimezone == null)
                    eventTimezone = "";

                Integer eventColor = null;
                String estr;
                // The color is read by column name. A numeric string is parsed, an empty string
                // raises clearColors, and a missing column or bad number leaves the color null.
                if (Build.VERSION.SDK_INT >= 15) {
                    try {
                        estr = cursor.getString(cursor.getColumnIndex(
                            "eventColor"));
                        if (estr != null && estr.length() > 0) {
                            eventColor = Integer.valueOf(estr);
                        }
                        if (estr != null && estr.length() == 0) {
                            clearColors = true;
                        }
                    } catch (Exception e) {
                        eventColor = null;
                    }
                }
                    
                // An empty string rather than null, so the length() checks further down are safe.
                originalEvent = cursor.getString(columnIndexes[13]);
                if (originalEvent == null)
                    originalEvent = "";

                String originalEventId = cursor.getString(columnIndexes[14]);

                long originalInstanceTime = cursor
                        .getLong(columnIndexes[15]);

                // These flags are stored as strings, and anything but "0" counts as true. A null
                // value throws and fails the row.
                boolean deleted = !cursor.getString(columnIndexes[16]).equals(
                        "0");

                boolean lastSynced = !cursor.getString(columnIndexes[17])
                        .equals("0");

                int selfAttendeeStatus = cursor.getInt(columnIndexes[24]);

                int availability = cursor.getInt(columnIndexes[18]);
                
                int accessLevel = cursor.getInt(columnIndexes[20]);

                boolean hasAlarm = !cursor.getString(columnIndexes[19])
                        .equals("0");
                
                boolean guestsCanModify = !cursor.getString(
                    columnIndexes[21]).equals("0");
                
                boolean guestsCanInvite = !cursor.getString(
                    columnIndexes[22]).equals("0");
                
                String status = cursor.getString(columnIndexes[23]);
                
                boolean hidePrivate = !cursor.getString(columnIndexes[26])
                    .equals("0");
                
                String organizer = cursor.getString(columnIndexes[25]);
                if (organizer == null)
                    organizer = "";
                
                // A failing lookup turns the sticker read off for all following rows, while this
                // row keeps a null sticker.
                String sticker = null;
                if (useStickers) {
                    try {
                        sticker = cursor.getString(cursor.getColumnIndex(
                            "sticker_type"));
                    } catch (Exception e) {
                        useStickers = false;
                    }
                }
                // The contact_id column is read by name, and a failure disables it for the rest of
                // the cursor in the same way.
                String contactId = null;
                if (useContactIds) {
                    try {
                        contactId = cursor.getString(cursor.getColumnIndex(
                            "contact_id"));
                    } catch (Exception e) {
                        useContactIds = false;
                    }
                }

                // A row is processed only if it is not defective, or if overflow is set, and if it
                // is neither a duplicate nor lastSynced. A bad start with a bad end still passes,
                // because overflow is then set. A bad start alone is only logged.
                if ((!defective || overflow) && !duplicate && !lastSynced) {

                    if (ErrorLogger.enabled)
                        extraLogs += ErrorLogger
                                .log(logTag,
                                        "event: id="
                                                + eventId
                                                + " calref="
                                                + cal.accountRef
                                                + " dtstart="
                                                + dtstart
                                                + " dtend="
                                                + dtend
                                                + " allday="
                                                + allDay
                                                + " deleted="
                                                + deleted
                                                + " rrule="
                                                + rrule
                                                + " duration="
                                                + duration
                                                + " exdate="
                                                + exdate
                                                + " eventTimezone="
                                                + eventTimezone
                                                + " syncId="
                                                + syncId
                                                + " originalEvent="
                                                + originalEvent
                                                + " originalEventId="
                                                + originalEventId
                                                + " originalInstanceTime="
                                                + originalInstanceTime
                                                + " organizer "
                                                + organizer
                                                + " guestsCanModify="
                                                + guestsCanModify
                                                + " availability="
                                                + availability
                                                + " accessLevel="
                                                + accessLevel
                                                + " lastSynced="
                                                + lastSynced
                                                + " status="
                                                + status
                                                + " selfAttendeeStatus="
                                                + selfAttendeeStatus
                                                + " duplicate="
                                                + duplicate);

                    // A kept row that was clamped gets the fixed color 0xFF000000 instead of its
                    // provider color.
                    if (defective)
                        eventColor = 0xFF000000;

                    // Deleted rows are dropped here. They are neither stored nor recorded in
                    // foundSyncIds, and only appear in the log line above.
                    if (!deleted) {
                       
                        CalendarEvent event = new CalendarEvent(
                                eventId, cal, name, dtstart, dtend, allDay,
                                rrule, duration, eventTimezone, location,
                                title, eventColor, syncId, originalEvent,
                                originalEventId, originalInstanceTime,
                                availability, accessLevel, status,
                                selfAttendeeStatus,
                                organizer, guestsCanModify, hasAlarm,
                                hidePrivate);

                        if (encrypted) {
                            event.setEncrypted(true);
                        }
                        
                        // Adds the sync id, which may be null, so later rows with the same id are
                        // seen as duplicates.
                        if (foundSyncIds != null)
                            foundSyncIds.add(syncId);

                        // A repeated eventId marks the row as a duplicate, so it is not added to
                        // maps later. The newer event still replaces the older one in eventsById.
                        if (eventsById != null) {
                            if (eventsById.containsKey(Integer
                                    .valueOf(eventId)))
                                duplicate = true;

                            eventsById.put(eventId, event);
                        }

                        // Loads the row's sticker and then clears both change flags, so the loaded
                        // value does not count as a pending edit. Any failure is ignored.
                        if (sticker != null) {
                            try {
                                event.setIcon(sticker, 1);
                                event.iconKeyChanged = false;
                                event.iconTypeChanged = false;
                            } catch (Exception ign) {
                            }
                        }
                        
                        // The contact id is stored in alarmTime when it parses as an integer.
                        // Otherwise alarmTime keeps whatever value the event already had.
                        if (contactId != null) {
                            try {
                                event.alarmTime = Integer.valueOf(contactId);
                            } catch (Exception ign) {}
                        }
                        
                        // This runs before the exception handling below, so the extended
                        // properties are already applied when the event is matched or added.
                        applyExtendedProperties(event, originalIdAndDProps, extraLogs);
                        
                        // Reminders are looked up by the row's eventId. Events with none are left
                        // unchanged.
                        if (alarmMaps != null) {
                            ArrayList eventAlarms = (ArrayList)alarmMaps.get(eventId);
                            
                            if (eventAlarms != null) {
                                if (ErrorLogger.enabled)
                                    extraLogs += ErrorLogger.log(logTag, "event has reminders");
                                
                                event.addAlarms(eventAlarms);
                            }
                        }

                        // A non-empty originalEvent or rawStart marks an exception row that
                        // overrides one instance of a recurring event.
                        if (((event.rawEnd != null && event.rawEnd
                                .length() > 0) || event.rawStart != null
                                && event.rawStart.length() > 0)) {
                            if (ErrorLogger.enabled)
                                extraLogs += ErrorLogger.log(logTag,
                                        "event with id=" + event.eventId
                                                + " is an exception event");

                            if (event.rrule != null && ErrorLogger.enabled)
                                extraLogs += ErrorLogger.log(logTag,
                                        "exception event rrule=" + event.rrule);

                            if (ErrorLogger.enabled) {
                                extraLogs += ErrorLogger.log(logTag,
                                        "originalEvent=" + event.rawStart
                                                + " originalEventId="
                                                + event.rawEnd);
                            }

                            // lastModified serves as the start time of the instance this exception
                            // replaces.
                            long origDate = event.lastModified;

                            if (ErrorLogger.enabled)
                                extraLogs += ErrorLogger.log(logTag,
                                        "originalInstanceTime="
                                                + event.lastModified);

                            // try to find the original Event and replace it with the exception
                            long originalStart = origDate;

                            // All-day events are looked up by the raw start. Others add the zone
                            // offset at that instant, so an offset of 3600000 and a start of T
                            // look up the key T+3600000.
                            long timeOffset = allDay ? 0 : timeZone
                                    .getOffset(event.lastModified);

                            ArrayList foundEvents = (ArrayList) maps[0]
                                    .get(timeOffset
                                            + originalStart);

                            // The unshifted key is tried when the shifted key holds no list or an
                            // empty one.
                            if (foundEvents == null || foundEvents.isEmpty())
                                foundEvents = (ArrayList) maps[0]
                                        .get(originalStart);

                            // Works on a copy, so removeEventFromMaps cannot change the list while
                            // it is being searched.
                            if (foundEvents != null)
                                foundEvents = (ArrayList) foundEvents
                                        .clone();

                            CalendarEvent toReplace = null;
                            boolean remove = false;
                            if (foundEvents != null) {
                                if (ErrorLogger.enabled)
                                    extraLogs += ErrorLogger
                                            .log(
                                                    logTag,
                                                    "try to find original event instance ("
                                                            + foundEvents
                                                                    .size()
                                                            + " possible events found)");
                                // find the instance the exception event replaces
                                Iterator i = foundEvents.iterator();
                                // Takes the first entry whose url equals rawStart, or whose
                                // eventId text equals originalEvent, and whose start matches
                                // originalStart exactly.
                                while (i.hasNext() && !remove) {
                                    CalendarEvent entry = (CalendarEvent) i
                                            .next();

                                    if (entry.url != null
                                            && entry.url
                                                    .equals(event.rawStart)
                                            || (event.rawEnd != null && String
                                                    .valueOf(entry.eventId)
                                                    .equals(event.rawEnd))) {
                                        if (entry.startMillis == originalStart) {
                                            if (ErrorLogger.enabled)
                                                extraLogs += ErrorLogger
                                                        .log(logTag,
                                                                "original event instance found...replacing instance later");

                                            toReplace = entry;
                                            remove = true;
                                        }
                                    }
                                }
                            }

                            // Takes the matched instance out of every map and records which
                            // instance this exception replaced. The parent, found by that
                            // instance's eventId, gets a recurrence date of type 2 when status is
                            // "2", and of type 1 otherwise.
                            if (toReplace != null) {
                                removeEventFromMaps(toReplace, false,
                                        false, maps, cacheRanges);
                                syncIdToOriginal.put(event.eventId,
                                        toReplace);

                                if (ErrorLogger.enabled)
                                    extraLogs += ErrorLogger.log(
                                            logTag,
                                            "original event instance replaced");
                                
                                CalendarEvent parent = (CalendarEvent)eventsById.get(toReplace.eventId);
                                if (parent != null) {
                                    int recType = 1;
                                    if ((status != null) &&
                                        status.equals("2")) {
                                        recType = 2;
                                    }
                                    parent.addRecurrenceDate(toReplace.startMillis, recType);
                                }
                            }

                            // When no instance matched, the parent is looked up through
                            // originalEventId.
                            if (!remove) {
                                CalendarEvent parent = (CalendarEvent) eventsById
                                        .get(Integer.valueOf(originalEventId));

                                if (parent != null) {
                                    // Both branches of this range check only add to the log and do
                                    // not change the outcome.
                                    if (cacheRanges[0] == null
                                            || cacheRanges[1] == null
                                            || (!cacheRanges[0]
                                            .containsKey(parent.eventId))
                                            || (!cacheRanges[1]
                                            .containsKey(parent.eventId))) {
                                        if (ErrorLogger.enabled)
                                            extraLogs += ErrorLogger
                                                    .log(logTag,
                                                            "original event to be replaced not found -> skipping");
                                    } else if (originalInstanceTime >= ((Long) cacheRanges[0]
                                            .get(parent.eventId))
                                            && originalInstanceTime <= ((Long) cacheRanges[1]
                                            .get(parent.eventId)) && ErrorLogger.enabled)
                                        extraLogs += ErrorLogger
                                                .log(logTag,
                                                        "original event to be replaced not found -> skipping");
                                    
                                    // If the parent already lists this date as a recurrence and it
                                    // is not excluded, the row is dropped. The duplicateExdate
                                    // search only decides whether a log line is written.
                                    if (parent.hasRecurrenceDate(event.lastModified) && !parent.isExcludedDate(event.lastModified)) {
                                        long timeOffs = timeZone.getOffset(event.getStartCalendar().getTimeInMillis());
                                        ArrayList dupEvents = (ArrayList)maps[0].get(timeOffs + event.startMillis);
                                        boolean duplicateExdate = false;
                                        
                                        if (dupEvents != null) {
                                            Iterator i = dupEvents.iterator();
                                            
                                            while (i.hasNext() && !duplicateExdate) {
                                                CalendarEvent e = (CalendarEvent)i.next();
                                                duplicateExdate = e.equals(dupEvents);
                                            }
                                        }
                                        
                                        if (duplicateExdate) {
                                            if (ErrorLogger.enabled)
                                                extraLogs += ErrorLogger.log(logTag,
                                                    "duplicate exclusion found => skipping this event");
                                        }
                                        
                                        defective = true; // => skip this event
                                    } else {
                                        // Otherwise the replaced start is recorded, so later rule
                                        // expansion can look it up by rawStart.
                                        originalInstanceTimes.put(event.rawStart,
                                                event.lastModified);
                                    }
                                } else
                                    defective = true; // => skip this event
                            }
                        }

                        // Rows with status "2" and a non-empty originalEvent are not added. Their
                        // effect is already held by the parent's recurrence date.
                        if (!defective
                                && (status == null
                                || (!status.equals("2") || originalEvent
                                .length() <= 0))) {

                            if (event.rrule == null
                                    || (event.rrule != null && event.rrule
                                            .length() == 0)) {
                                // an event read twice is not added again
                                if (!duplicate) {
                                    addToMaps(event, maps);
                                }
                            } else {
                                // An exdate of the form "Zone;D1,D2" is split at the first ';'
                                // into the zone "Zone" and the list "D1,D2". With no prefix, or a
                                // ';' at position 0, the dates are parsed as UTC.
                                String timeZoneId = "UTC";

                                // read exdates
                                if (exdate != null && exdate.length() > 0) {
                                    int pos = exdate.indexOf(';');
                                    if (pos > 0) {
                                        timeZoneId = exdate.substring(0, pos);
                                        exdate = exdate.substring(pos + 1);
                                    }
                                }

                                // Takes one comma-separated date per pass. For "D1,D2", the first
                                // pass takes D1 and leaves "D2", and the second takes D2 and
                                // leaves "", which ends the loop.
                                while (exdate != null
                                        && exdate.length() > 0) {
                                    if (ErrorLogger.enabled)
                                        extraLogs += ErrorLogger
                                                .log(logTag,
                                                        "rule contains exdate entry");
                                    String nextDate;
                                    int epos = exdate.indexOf(',');
                                    if (epos < 0) {
                                        nextDate = exdate;
                                        exdate = "";
                                    } else {
                                        nextDate = exdate.substring(0, epos);
                                        exdate = exdate
                                                .substring(epos + 1);
                                    }

                                    // Every exdate of this event gets type 2 when status is "2",
                                    // and type 1 otherwise, the same rule used for replaced
                                    // instances.
                                    int recType = 1;
                                    if ((status != null)
                                            && status.equals("2")) {
                                        recType = 2;
                                    }

                                    event.addRecurrenceDate(parseDateTime(
                                            nextDate, timeZoneId), recType);
                                }

                                // Runs only after all exdates are attached, so the rule expansion
                                // already sees them.
                                assignRule(event, false, true, maps,
                                        eventsById, cacheRanges, originalInstanceTimes);
                            }
                        }
                    }
                    
                } else if (ErrorLogger.enabled) {
                    // Rows that are filtered out only leave this log line and touch no map.
                    extraLogs += ErrorLogger
                            .log(logTag,
                                    (defective ? "defective " : "skipped ")
                                            + "event: id=" + eventId
                                            + " calref=" + cal.accountRef
                                            + " dtstart=" + dtstart
                                            + " dtend=" + dtend + " allday="
                                            + allDay + " rrule=" + rrule
                                            + " exdate=" + exdate
                                            + " deleted=" + deleted
                                            + " duration=" + duration
                                            + " eventTimezone="
                                            + eventTimezone + " syncId="
                                            + syncId + " originalEvent="
                                            + originalEvent
                                            + " originalInstanceTime="
                                            + originalInstanceTime
                                            + " availability=" + availability
                                            + " lastSynced=" + lastSynced
                                            + " status=" + status
                                            + " selfAttendeeStatus="
                                            + selfAttendeeStatus);
                }
            } catch (Exception e) {
                // only the first failing event is reported
                if (exceptions == 0) {
                    // From here on the check above fails, so later failing rows are skipped
                    // silently.
                    exceptions++;

                    // The report holds the stack trace, the row's own log lines when logging is
                    // on, and the key fields read before the failure.
                    errstring += ErrorLogger.getStackTraceString(e)
                            + "\n" + "\n------------------------------\n";

                    if (ErrorLogger.enabled) {
                        errstring += extraLogs + "\n";
                    }

                    errstring += "\n------------------------------\n";
                    errstring += "Event information:\n";
                    errstring += " dtstart=" + dtstart;
                    errstring += " dtend=" + dtend;
                    errstring += " allDay=" + allDay;
                    errstring += " duration=" + duration;
                    errstring += " rrule=" + rrule;
                    errstring += " originalEvent=" + originalEvent;
                    errstring += " exdate=" + exdate;
                    errstring += "\n------------------------------\n";
                }
            }
        }

        // Runs once after the whole cursor is read, and only if a row failed and no report has
        // been shown yet by this instance. Device and firmware details are appended to the report.
        if (exceptions > 0 && !canRefresh) {
                errstring += "------------------------------------\n" +
                        "Device\n\n";
                errstring += "Brand: " + Build.BRAND + "\n";
                errstring += "Device: " + Build.DEVICE + "\n";
                errstring += "Model: " + Build.MODEL + "\n";
                errstring += "Id: " + Build.ID + "\n";
                errstring += "Product: " + Build.PRODUCT + "\n";
                errstring += "------------------------------------\n\n";
                errstring += "------------------------------------\n" +
                        "Firmware\n\n";
                errstring += "SDK: " + Build.VERSION.SDK + "\n";
                errstring += "Release: " + Build.VERSION.RELEASE + "\n";
                errstring += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
                errstring += "------------------------------------\n\n";
                
                // The report and message go to the PCalError activity. FLAG_ACTIVITY_NEW_TASK is
                // needed because context need not be an Activity.
                Intent intent_calc = new Intent(this.context,
                        PCalError.class);
                intent_calc.putExtra("Error",
                        errstring);
                intent_calc.putExtra("expected", true);
                intent_calc
                        .putExtra(
                                "message",
                        context.getString(StringIds.eventReadError));
                intent_calc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent_calc
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                this.context.startActivity(intent_calc);
                // Set only after startActivity succeeds, so a launch that throws leaves reporting
                // enabled for the next call.
                canRefresh = true;
        }
    }
	// ---- from CalendarStore.6.java ----
	/*
	 * Loads, caches and writes calendar data for the app: task accounts and their tasks from a content
	 * provider, optional task lists enabled in preferences, contact-derived events, and account color
	 * palettes from the platform calendar provider. loadEvents runs the load on an EventLoadTask,
	 * while processAllEvents does the same work on the calling thread. Both hand the same three
	 * TreeMaps and four HashMaps, always in the same order, down to loadTasks and loadUnknownEvents.
	 * The contact loaders depend on the contactEventsRead flag, which getEvents sets, so contacts are
	 * read at most once while the main activity is the context.
	 */

	/**
	 * Static fields are shared by every CalendarStore instance, so they outlive a single load.
	 */

	// column indices of the task color query
	// column indices of the event color query

	/**
	 * eventsByStart, recurringEvents and endEvents always travel together as the maps array in
	 * that order, so their positions in that array must not change.
	 */
	/**
	 * calendarNames, calendarColors, calendarOwners and calendarAccounts form the colorMaps array
	 * in this order.
	 */
	/**
	 * Rebuilt as an empty map at the start of every loadTasks call, then filled from the provider
	 * rows keyed by their _id.
	 */
	/**
	 * Set to true by getEvents. After that, loadContactEvents skips further contact reads when the
	 * context is the main activity.
	 */
	public AsyncTask eventsLoadTask = null;
	public AsyncTask contactsLoadTask = null;
	/**
	 * Async contact loading only starts while this is true, so a load already in progress is not
	 * joined by a second one.
	 */
	public boolean loadingEvents = false;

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
						Cursor c = cr.query(Uri.parse(getCalendarUri() + "/events"), null, "_id IN " + ids, null, null);
						if (c != null && c.getCount() > 0) {
							readEvents(c, null, maps, eventCache, seenEvents, colorMaps, sort, totals, loadedAlarms, reminders);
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

	ArrayList loadTasks(AsyncTask task, TreeMap[] maps, HashMap eventCount, HashSet seenEvents, HashMap[] colorMaps, TreeMap sort, HashMap categoryTotals) {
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
			uri = Uri.parse(getCalendarUri() + "/TasksAccounts");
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
		values.put("complete", event.repeatValue);
		if (event.priorityChanged)
			values.put("importance", event.getPriority());
		values.put("accountKey", event.calendar.accountKey);
		try {
			Uri uri = Uri.parse(getCalendarUri() + "/syncTasks");
			// An insert takes the new id from the last path segment of the returned URI and stores
			// it on the event. An update targets the row at the event's existing id.
			if (newTask) {
				uri = context.getContentResolver().insert(uri, values);
				event.eventId = Integer.valueOf(uri.getLastPathSegment()).intValue();
			} else {
				uri = ContentUris.withAppendedId(uri, event.eventId);
				if (context.getContentResolver().update(uri, values, null, null) == 0)
					return -1;
			}
			// Only reached when the provider call succeeds. A failed insert or update returns -1.
			markChanged();
		} catch (Exception e) {
			new StringBuilder("updateTask failed ").append(e.getMessage());
			return -1;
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
					Uri uri = ContentUris.withAppendedId(Uri.parse(getCalendarUri() + "/syncTasks"), event.eventId);
					context.getContentResolver().update(uri, values, null, null);
					values.clear();
					markChanged();
				} catch (Exception e) {
					new StringBuilder("deleteTask failed ").append(e.getMessage());
				}
			} else {
				try {
					Uri uri = ContentUris.withAppendedId(Uri.parse(getCalendarUri() + "/syncTasks"), event.eventId);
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
	// ---- from CalendarStore.7.java ----
	/*
	 * Reads birthday, anniversary and custom events from the contacts provider, turns each into an
	 * all-day yearly CalendarEvent, and fetches rounded contact photos, caching them in a static map
	 * keyed by raw contact id. Attendee rows are read from the calendar provider, and background tasks
	 * are started for contact reloads and event searches. Loaded events are filed into three TreeMaps
	 * keyed by day: by start, by each middle day and by end day. These maps, together with the
	 * calendar lookup tables, are passed as fixed-order arrays to the shared add, remove and index
	 * routines. The list of calendars is built lazily on first access and can then be searched by
	 * index, name or account.
	 */

	public static ArrayList sharedList;
	// contact photos by raw contact id
	/**
	 * When true, getContactsEvents also files each contact event into birthdaysByDate and checks
	 * it against entries already listed for the same day.
	 */
	public static boolean expandContacts;
	
	/**
	 * Used by addToMaps to shift timed events to local wall-clock keys. All-day events are keyed
	 * without an offset.
	 */
	public boolean changed2;
	/**
	 * Receives each event under its start-day key when passed as the first map in the arrays built
	 * below.
	 */
	/**
	 * Passed as the second map in the arrays used by reindexRecurring and indexEvent, the slot
	 * that addToMaps fills with every middle day of an event lasting more than two days.
	 */
	/**
	 * Stays null until getCalendar or getVisibleCalendars triggers createCalendarAdapter(0).
	 */
	/**
	 * Created lazily by getContactsEvents when it is called without a calendar, and returned by
	 * getLocalCalendar.
	 */
	/**
	 * alarms and eventsByKey hold only local-only events, registered by addToMaps.
	 */
	/**
	 * loadContactEvents sets loading to true before starting a reload, so a second call made while
	 * that flag is set starts nothing.
	 */
	/**
	 * Keys are the month (1-based) and the day joined by a dot, without zero padding. For example,
	 * 7 March becomes "3.7".
	 */
	HashMap<String, ArrayList<CalendarEvent>> birthdaysByDate = new HashMap<String, ArrayList<CalendarEvent>>();
	/**
	 * When set, the next call to loadContactEvents only clears this flag and skips one reload.
	 */
	/**
	 * Guards the error screen in addToMaps so it opens at most once per store.
	 */
	
	
	/**
	 * Returns one event per usable contact date. A null calendar makes the method create
	 * contactsCalendar and use it for every event. The scan stops early once the given task is
	 * cancelled, and a null task lets it run through every row.
	 */
	ArrayList<CalendarEvent> getContactsEvents(CalendarAccount calendar, int start, int end, AsyncTask task) {
		if (backupMap != null) {
			backupMap.clear();
		}
		final String[] projection = new String[] {
		ContactsContract.Data._ID, 
		ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Event.START_DATE,		
		ContactsContract.CommonDataKinds.Event.LABEL,		
		ContactsContract.CommonDataKinds.Event.TYPE,
		ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID
		};
		
		String[] selectionArgs = new String[] {
				ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
				String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY),
				String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY),
				String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM)
		};
		// Restricts rows to the contact-event MIME type with a birthday, anniversary or custom
		// type. All values are bound through selectionArgs.
		String where = ContactsContract.Data.MIMETYPE + "=? AND (" + ContactsContract.CommonDataKinds.Event.TYPE + "=? OR " + 
				ContactsContract.CommonDataKinds.Event.TYPE + "=? OR " + ContactsContract.CommonDataKinds.Event.TYPE + "=?)";
		Cursor cur;
		Calendar now = Calendar.getInstance();
		int nowMonth = now.get(Calendar.MONTH);
		int nowDay = now.get(Calendar.DAY_OF_MONTH);
		ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>();
		if (calendar == null) {
			int color;
			if (getDefaultCalendar() != null)
				color = getDefaultCalendar().getColor();
			else
				color = Color.GRAY;
			// The colour comes from contactsEventColor when changed2 is set, and from the default
			// calendar otherwise. It falls back to gray when there is no default calendar.
			contactsCalendar = new CalendarAccount(context, -1, "Geburtstage", false, true, useContactsEventColor ? contactsEventColor : color, "", "", "", 200, "UTC");
			calendar = contactsCalendar;
		}
		if (start > 0 && start <= 12) {
			try {
				cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where + "", selectionArgs, null);
			} catch (Exception e) {
				cur = null;
			}
		} else {
			try {
				cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, null);
			} catch (Exception e) {
				cur = null;
			}
		}
		if (cur != null) {
			try {
				// The loop condition is checked before every row, so cancelling the task stops
				// processing between contacts.
				while (cur.moveToNext() && ((task != null && !task.isCancelled()) || task == null)) {
					boolean hasYear = true;
					CalendarEvent m = new CalendarEvent();
					String contactId = cur.getString(0);
					String displayName = cur.getString(1);
					String date = cur.getString(2);
					String label = cur.getString(3);
					Integer type = Integer.valueOf(cur.getString(4));
					boolean birthday = false;
					// type is unboxed for the comparison, so this compares values, not Integer
					// identity.
					if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) birthday = true;
					boolean anniversary = false;
					if (type == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) anniversary = true;
					Integer rawId = Integer.valueOf(cur.getString(5));
					// dates without a year start with "-"
					if (date.startsWith("-")) {
						// A yearless date such as "--03-07" becomes "2000-03-07", so it can be
						// parsed like a full date. hasYear records that the year is not real.
						date = date.replaceFirst("-", "2000");
						hasYear = false;
					}
					// A timestamp form such as "1985-03-07T00:00:00" is cut at the 'T' to
					// "1985-03-07".
					int yearEnd = date.indexOf('T');
					if (yearEnd > 0)
						date = date.substring(0, yearEnd);
					int month = -1;
					int day = -1;
					// Two layouts are accepted. "1985-03-07" gives month 2 and day 7, and the
					// compact "19850307" gives the same. Any other length leaves month at -1 and
					// the entry is skipped.
					if (date.length() == 10) {
						month = Integer.valueOf(date.substring(5, 7)) - 1;
						day = Integer.valueOf(date.substring(8, 10));
					} else if (date.length() == 8) {
						month = Integer.valueOf(date.substring(4, 6)) - 1;
						day = Integer.valueOf(date.substring(6, 8));
					}
					boolean skip = month < 0 || month >= 12 || day < 0 || day >= 32;
					if (!skip) {
						// Date.UTC takes the year minus 1900 and a 0-based month, so "1985-03-07"
						// yields UTC midnight of 7 March 1985.
						m.startMillis = Date.UTC(Integer.valueOf(date.substring(0, 4)) - 1900, month, day, 0, 0, 0);
						m.originalStart = m.startMillis;
						// Only birthdays and anniversaries that fall on today's month and day are
						// recorded in backupMap. The map is cleared at the start of each call.
						if ((anniversary || birthday) && month == nowMonth && day == nowDay) {
							if (backupMap == null) {
								backupMap = new HashMap<Integer, Integer>();
							}
							backupMap.put(-Integer.valueOf(contactId), 0);
						}
						if (filterDoubledContactEvents) {
							// Compares this contact's date with events already filed for the same
							// day. Entries from the same contact are excluded because ce.eventId
							// holds the negated contact id.
							if (birthdaysByDate.containsKey(String.valueOf(month + 1) + "." + String.valueOf(day))) {
								ArrayList<CalendarEvent> item = birthdaysByDate.get(String.valueOf(month + 1) + "." + String.valueOf(day));
								for (CalendarEvent ce : item) {
									if (Integer.valueOf(contactId) != -ce.eventId
											&& ce.isShownIn(context, CalendarView.ignoreImportedContacts, true, false, true, this)) {
										// An existing title that contains the display name
										// disables this event, and the loop moves on to the next
										// entry.
										if (ce.title.contains(displayName)) {
											m.enabled = false;
											continue;
										}
										// Otherwise it tries the part of the name before the first
										// ". ". For example, "Ann. Lee" gives "Ann", and that part
										// matching an existing title also disables the event.
										int idx = displayName.indexOf(". ");
										if (idx > 0) {
											String nickname = displayName.substring(0, idx);
											if (ce.title.contains(nickname)) {
												m.enabled = false;
											}
										}
									}
								}
							}
							// The event is filed under its day unless hiddenCalendars already
							// holds the negated contact id.
							if (!hiddenCalendars.contains(-Integer.valueOf(contactId))) {
								if (birthdaysByDate.containsKey(String.valueOf(month + 1) + "." + String.valueOf(day))) {
									ArrayList<CalendarEvent> item = birthdaysByDate.get(String.valueOf(month + 1) + "." + String.valueOf(day));
									item.add(m);
								} else {
									ArrayList<CalendarEvent> item = new ArrayList<CalendarEvent>();
									item.add(m);
									birthdaysByDate.put(String.valueOf(month + 1) + "." + String.valueOf(day), item);
								}
								hiddenCalendars.add(-Integer.valueOf(contactId));
							}
						}
					} 
					if (!skip) {
						m.setTimeZoneId("UTC");
						// Negating the contact id gives the form compared against ce.eventId
						// above.
						m.eventId = -Integer.valueOf(contactId);
						m.calendar = calendar;
						// alarmTime carries the raw contact id, which loadContactPhoto uses as
						// both cache key and lookup id.
						m.alarmTime = rawId;
						m.allDay = true;
						if (birthday) {
							m.title = displayName;
							m.subtitle = context.getResources().getString(R.string.birthday);
						} else if (anniversary) {
							m.title = displayName;							
							m.subtitle = context.getResources().getString(R.string.anniversary);
						} else {
							// Custom-type events get the contact's label before the name and no
							// subtitle.
							m.title = label + " " + displayName;
						}
						m.rrule = "FREQ=YEARLY";
						m.visible = false;
						m.duration = "P1D";
						// Only birthdays with a real year pass true. Anniversaries and custom
						// events always pass false.
						m.setException(birthday ? hasYear : false);
						m.recurChanged = false;
						m.recurDirty = false;
						list.add(m);
					}
				}
			} catch (Exception e2) {
				// a malformed entry ends the scan
			} finally {
				cur.close();
			}
		}

		now.clear();
		return list;
	}
	
	/**
	 * On API levels below 14 no lookup is made, and the method returns null.
	 */
	public final Bitmap getContactPhoto(CalendarEvent m) {        
		Bitmap b = null;
		if (Build.VERSION.SDK_INT >= 14) {
			b = loadContactPhoto(m);
		}
		return b;
     }
	
	/**
	 * Resolves the raw contact id in alarmTime to its aggregate contact id, then reads that
	 * contact's photo directory. If no raw contact row is found, the raw id itself is used for the
	 * photo lookup.
	 */
	@TargetApi(14) private Bitmap loadContactPhoto(CalendarEvent m) {
    	Bitmap contactPhoto;
    	if (extraCache != null && extraCache.containsKey(m.alarmTime)) {
       		contactPhoto = (Bitmap) extraCache.get(m.alarmTime);
       	} else {
	    	long person_id = m.alarmTime;
	        ContentResolver cr = context.getContentResolver();
			try {
				Cursor cur = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts._ID + "=" + person_id, null, null);
				if (cur != null && cur.moveToFirst()) {
					int idx = cur.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
					person_id = cur.getLong(idx);
				}
				if (cur != null) {            
					cur.close();          
				}        
			} catch (Exception e) {
				// A failing raw-contact query returns null without caching anything.
				return null;
			}
	       
		    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id);
		    try {
				Bitmap photo = MediaStore.Images.Media
						.getBitmap(cr,
						Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY));
				// The photo is rounded with radius 3 at its own size, then cached, so later calls
				// for the same raw contact skip both queries.
				contactPhoto = ImageViewRounded.roundCorners(context, photo, 3, photo.getWidth(), photo.getHeight(), false, false, false, false);
				if (extraCache == null)
					extraCache = new HashMap<Integer, Bitmap>();
				extraCache.put(m.alarmTime, contactPhoto);
		    } catch (FileNotFoundException e) {
				contactPhoto = null;
		    } catch (IOException e) {
				contactPhoto = null;
		    }
       	}
        return contactPhoto;
    }
	
	/**
	 * Starts an EventsReloadTask only when no reload is flagged as running. It resets
	 * contactEventsRead, so the contact events are read again by that task.
	 */
	public final void loadContactEvents(final Context application) {
       	if (backgroundColorSet) {
       		backgroundColorSet = false;
       	} else {
        	if (!loading) {
        		loading = true;
        		contactEventsRead = false;
        		new EventsReloadTask(this, application).execute();
        	}
       	}
    }
	
	/**
	 * Removes every local-only event from the three day maps and from the calendar lookup tables.
	 */
	public final void reindexRecurring() {
		// remove all local-only events from the maps
		ArrayList<CalendarEvent> eventsToDelete = new ArrayList<CalendarEvent>();
		Iterator<?> iterator = eventsByStart.values().iterator();
	    while (iterator.hasNext()) {
			ArrayList<?> m = (ArrayList<?>) iterator.next();
			for (Object o : m) {
				CalendarEvent m2 = (CalendarEvent) o;
				if (m2.isLocalOnly()) 
					eventsToDelete.add(m2);
			}
		}
		// Removal happens after the scan, because changing eventsByStart while its values are
		// being iterated would break the iterator.
		for (CalendarEvent m2 : eventsToDelete)
			removeEventFromMaps(m2, true, true, new TreeMap[] {eventsByStart, recurringEvents, endEvents}, new HashMap[] {calendarNames, calendarColors, calendarOwners, calendarAccounts});		
		eventsToDelete.clear();
	}


	/**
	 * True only if the event has at least one attendee who is not its organizer. An event whose
	 * only row is the organizer gives false.
	 */
	public static boolean hasAttendees2(Context c, CalendarEvent e) {
		return queryAttendees(c, e.eventId, null, true).size() > 0;
	}

	public static ArrayList<Attendee2> getAttendees2(Context c, int eventId) {
		return queryAttendees(c, eventId, null, false);
	}
	
	/**
	 * The two branches differ only in the attendee URI. Below API 14 it is built from
	 * getCalendarUri() plus "/attendees". A non-null organizerName limits the rows to that
	 * attendee email and is bound as a selection argument. With noOrganizer set, the organizer row
	 * is dropped.
	 */
	public static ArrayList<Attendee2> queryAttendees(Context c, int eventId, String organizerName, boolean noOrganizer) {
		ArrayList<Attendee2> result;
		Cursor cur;
		
		if (Build.VERSION.SDK_INT < 14) {
			result = new ArrayList<Attendee2>();
			if (organizerName == null)
				cur = c.getContentResolver().query(Uri.parse(getCalendarUri() + "/attendees"), null, CalendarContract.Attendees.EVENT_ID + "=" + eventId, null, null);
			else
				cur = c.getContentResolver().query(Uri.parse(getCalendarUri() + "/attendees"), null, CalendarContract.Attendees.EVENT_ID + "=" + eventId + " AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + "=?", new String[] { organizerName }, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					int attendeeId = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees._ID));
					String attendeeName = cur.getString(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME));
					String attendeeEmail = cur.getString(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL));
					int attendeeStatus = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS));
					int attendeeRelationship = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP));
					if (noOrganizer && attendeeRelationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER)
						continue;
					int attendeeType = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_TYPE));
					result.add(new Attendee2(attendeeId, eventId, attendeeName, attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType));
				}
				cur.close();			
			}
			return result;
		} else {
			result = new ArrayList<Attendee2>();

			if (organizerName == null)
				cur = c.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null, CalendarContract.Attendees.EVENT_ID + "=" + eventId, null, null);
			else
				cur = c.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null, CalendarContract.Attendees.EVENT_ID + "=" + eventId + " AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + "=?", new String[] { organizerName }, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					int attendeeId = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees._ID));
					String attendeeName = cur.getString(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME));
					String attendeeEmail = cur.getString(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL));
					int attendeeStatus = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS));
					int attendeeRelationship = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP));
					if (noOrganizer && attendeeRelationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER)
						continue;
					int attendeeType = cur.getInt(cur.getColumnIndex(CalendarContract.Attendees.ATTENDEE_TYPE));
					result.add(new Attendee2(attendeeId, eventId, attendeeName, attendeeEmail, attendeeStatus, attendeeRelationship, attendeeType));
				}
				cur.close();			
			}
			return result;
		} 
	}
    
    /**
     * On API 14 and above, any running EventSearchTask is cancelled before a new one starts, so
     * only the latest search delivers results. Older levels use InstanceSearchTask instead.
     */
    public final void loadEvents(Context c, TreeSet events, String userNumber, long start, long end, View root) {
    	if (Build.VERSION.SDK_INT >= 14) {
	        if (attendeeLoadTask != null) {
	            attendeeLoadTask.cancel(true);
	        }
	        attendeeLoadTask = new EventSearchTask(this, c, userNumber, start, end, events, root).execute();
    	} else {
	    	attendeeLoadTask = new InstanceSearchTask(this, c, userNumber, start, end, events, root).execute();
    	}
    }
 
	/**
	 * Builds the calendar map on first use. The index is used as a key into that map.
	 */
	public final CalendarAccount getCalendar(int index) {
		if (calendars == null)
			createCalendarAdapter(0);
		return (CalendarAccount) calendars.get(index);
	}
	
	public final CalendarAccount getCalendarByIndex(int index) {
		return (CalendarAccount) accountsById.get(index);
	}
	
	public static CalendarAccount getPrimaryCalendar() {
		return googleTasksCalendar;
	}
	
	public static CalendarAccount getSecondaryCalendar() {
		return openTasksCalendar;
	}
	
	public final CalendarAccount getLocalCalendar() {
		return contactsCalendar;
	}
	
	/**
	 * Returns the first calendar, in the map's key order, whose name matches exactly. Returns null
	 * if none matches.
	 */
	public static CalendarAccount findCalendarByName(String taskCalendarName, TreeMap calendars2) {
		for (Map.Entry e : (Set<Map.Entry>) calendars2.entrySet()) {
			CalendarAccount c = (CalendarAccount) e.getValue();
			if (c.getName().equals(taskCalendarName))
				return c;
		}
		return null;
	}
	
	/**
	 * Matches on either the account name or the display name. A null accountName never matches and
	 * gives null.
	 */
	public final CalendarAccount findCalendar(String accountName) {
		for (Map.Entry e : (Set<Map.Entry>) calendars.entrySet()) {
			CalendarAccount acc = (CalendarAccount) e.getValue();
			if (acc != null && accountName != null && (accountName.equals(acc.accountName) || accountName.equals(acc.getName())))
				return acc;
		}
		return null;
	}
	
	public final TreeMap getCalendars() {
		return calendars;
	}
	
	/**
	 * Keeps calendars that are visible and not hidden, in the map's key order.
	 */
	public final ArrayList<CalendarAccount> getVisibleCalendars() {
		if (calendars == null)
			createCalendarAdapter(0);
		Iterator i = calendars.entrySet().iterator();
		ArrayList<CalendarAccount> newCalendars = new ArrayList<CalendarAccount>();
		for (int j = 0; j < calendars.size(); j++)	{
			Map.Entry e = (Map.Entry) i.next();
			CalendarAccount acc = (CalendarAccount) e.getValue();
			if (acc.isVisible() && !acc.isHidden()) {
				newCalendars.add(acc);
			}
		}		
		return newCalendars;
	}
	
	/**
	 * A null account returns null before categories is consulted.
	 */
	public static CalendarInfo getSourceByName(String account) {
		if (account == null)
			return null;
		return (CalendarInfo) categories.get(account); 
	}
		
	/**
	 * maps must be ordered as start-day map, middle-day map, end-day map.
	 */
	@SuppressWarnings("unchecked")
	void addToMaps(CalendarEvent m, TreeMap[] maps) {
		// Timed events are keyed by start plus the zone offset. For example, 08:00 UTC in a zone
		// one hour ahead gets the key for 09:00. All-day events keep their UTC midnight.
		long offset = 0;
		if (!m.allDay)
			offset = timeZone.getOffset(m.startMillis);
		if (maps[0].containsKey(m.startMillis + offset)) {
			ArrayList<CalendarEvent> item = (ArrayList<CalendarEvent>) maps[0].get(m.startMillis + offset);
			if (item == null)
				maps[0].put(m.startMillis + offset, item = new ArrayList<CalendarEvent>());
			item.add(m);	
		} else {
			ArrayList<CalendarEvent> item = new ArrayList<CalendarEvent>();
			item.add(m);	
			// If the put throws, a report is built once per store, with the key, the value, a copy
			// of the map and device and firmware details. It is shown in PCalError, opened as a
			// new task.
			try {
				maps[0].put(m.startMillis + offset, item);
			} catch (Exception e1) {
				if (!categorySet) {
					String error = "";
					error += "key: " + (m.startMillis + offset) + "\n";
					error += "value: " + item + "\n";
					try {
						error += "map: " + maps[0].clone() + "\n";
					} catch (Exception e2) {
						
					}
					error += "------------------------------------\n";
					error += "Device\n\n";
					error += "Brand: " + Build.BRAND + "\n";
					error += "Device: " + Build.DEVICE + "\n";
					error += "Model: " + Build.MODEL + "\n";
					error += "Id: " + Build.ID + "\n";
					error += "Product: " + Build.PRODUCT + "\n";
					error += "------------------------------------\n\n";
					error += "------------------------------------\n";
					error += "Firmware\n\n";
					error += "SDK: " + Build.VERSION.SDK + "\n";
					error += "Release: " + Build.VERSION.RELEASE + "\n";
					error += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
					error += "------------------------------------\n\n";
					Intent i = new Intent(context, PCalError.class);						
					i.putExtra("Error", error);
					i.putExtra("expected", true);
					i.putExtra("message", context.getString(R.string.unableToLaunchInCorrectOrder));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);							
					context.startActivity(i);	
					categorySet = true;
				}
			}
			
		}
		int days = m.getDays();
		// Events lasting more than one day are also filed under their last day.
		if (days > 1) {
			long endTime = m.endMillis;
			// An all-day end is the midnight after the last day, so a day is subtracted. For
			// example, an end of 3 March 00:00 gives the key for 2 March.
			if (m.allDay)
				endTime -= 24 * 3600 * 1000;
			if (maps[2].containsKey(endTime + offset)) {
				ArrayList<CalendarEvent> item = (ArrayList<CalendarEvent>) maps[2].get(endTime + offset);
				item.add(m);	
			} else {
				ArrayList<CalendarEvent> item = new ArrayList<CalendarEvent>();
				item.add(m);	
				maps[2].put(endTime + offset, item);
			}
		}
		// Events lasting more than two days are filed under every day strictly between the start
		// day and the end day.
		if (days > 2) {
			long startTime = m.startMillis + 24 * 3600 * 1000;
			// Timed events are snapped to local midnight of the day after the start, so the
			// middle-day keys fall on day boundaries.
			if (!m.allDay) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(startTime);
				c.set(Calendar.AM_PM, Calendar.AM);
				c.set(Calendar.HOUR, 0);
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				startTime = c.getTimeInMillis();
			}				
			long endTime = m.endMillis;
			// A zero endUTC is derived from the duration, for example a start plus 172800 seconds.
			if (endTime == 0)
				endTime = m.startMillis + m.getDurationSeconds() * 1000;
			// For an all-day event starting 1 March with its end at 4 March 00:00, only 2 March is
			// added. 1 March is the start key, and 3 March is the end key. Timed events use <= so
			// that their last partial day is reached.
			while ((m.allDay && startTime < endTime - 24 * 3600 * 1000) || (!m.allDay && startTime <= endTime - 24 * 3600 * 1000)) {
				if (maps[1].containsKey(startTime + offset)) {
					ArrayList<CalendarEvent> item = (ArrayList<CalendarEvent>) maps[1].get(startTime + offset);
					item.add(m);	
				} else {
					ArrayList<CalendarEvent> item = new ArrayList<CalendarEvent>();
					item.add(m);	
					maps[1].put(startTime + offset, item);
				}
				startTime += 24*60*60*1000l;
			}
		}
		
		if (m.localOnly) {
			// The key joins the id and the start as strings. For example, id 42 with start 1000
			// gives "421000".
			String key = String.valueOf(m.eventId) + String.valueOf(m.startMillis);
			alarms.put(m.eventId, m);
			eventsByKey.put(key, m);
		}				
	}
	
	/**
	 * Passes the event to assignRule together with the three day maps in start, middle-day and end
	 * order, the four calendar lookup tables, eventCounts and categoryTotals.
	 */
	public final void indexEvent(CalendarEvent m, boolean personal, boolean includeStartEnd) {
		assignRule(m, false, true, new TreeMap[] {eventsByStart, recurringEvents, endEvents}, eventCounts, new HashMap[] {calendarNames, calendarColors, calendarOwners, calendarAccounts}, categoryTotals);
	}
		
	// ---- from CalendarStore.8.java ----
	/*
	 * Expands recurring calendar events into single occurrences for the range set by startCalendar and
	 * endCalendar. assignRule reads the event's RRULE string once, then runs a daily, weekly, monthly
	 * or yearly walk chosen by FREQ. Each walk clones the event for every date the base event does not
	 * already hold and passes the clone to addToMaps. eventFrequencies is bookkeeping keyed by event
	 * id and shared across calls: indexes 1 and 3 hold where a walk stopped and the event to resume
	 * from, and indexes 0 and 2 hold the earliest start already covered and its event. Later calls can
	 * use these to extend the range forward, or backward with readSingle.
	 */

	/**
	 * When true, assignRule also collects simple yearly rules into birthdaysByDate, beside the contact events of that day.
	 */
	/**
	 * In the code shown, used only to read the weekday name array when a WEEKLY rule has no BYDAY.
	 */
	/**
	 * Upper bound of the range. The daily and monthly walks stop before it, and the weekly and
	 * yearly walks copy it into cde.
	 */
	/**
	 * Lower bound of the range. On a first run the weekly and yearly walks start their window from
	 * it.
	 */
	// yearly rules grouped by "month.day"
	HashMap rulesByDate = new HashMap<>();
	// ids of events already added to rulesByDate
	HashSet groupedEventIds = new HashSet<>();

	/**
	 * eventMaps, baseEvents, rruleUpdate and eventFrequencies (at least four maps) must be
	 * non-null. A clone is produced only when baseEvents holds the event id. rruleUpdate maps an
	 * event url to a value; when that value matches, one occurrence is counted but not produced,
	 * and the entry is removed. With updateExisting false the rule is parsed fresh, and a DAILY or
	 * WEEKLY id already in eventFrequencies[1] returns at once.
	 */
	public final void assignRule(CalendarEvent event, boolean updateExisting,
			boolean readSingle, TreeMap[] eventMaps, HashMap baseEvents,
			HashMap[] eventFrequencies, HashMap rruleUpdate) {

		new StringBuilder("assign rule for event: id=").append(event.eventId).append(" sync_id=").append(event.url)
				.append(" dtstart=").append(event.startMillis).append(" dtend=").append(event.endMillis).append(" allDay=")
				.append(String.valueOf(event.allDay)).append(" duration=").append(event.duration).append(" rrule=").append(event.rrule);

		// fill rule information
		if (event.rrule != null && event.rrule.length() > 0) {

			// parse the rrule string
			if (!updateExisting) {

				// An event with a rule is marked selected here, and one without a rule is
				// deselected in the final else branch.
				event.setSelected(true);
				event.selectionChanged = false;

				// Splits the rule on ';' and matches each part by its prefix. For example,
				// "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO" sets frequency "WEEKLY", interval 2 and byDay
				// "MO". Numeric parts go through Integer parsing, which throws on text that is not
				// a number.
				String s = event.rrule;
				while (s.length() > 0) {
					String part;
					int p = s.indexOf(";", 0);
					if (p == -1) {
						part = s;
						s = "";
					}
					else {
						part = s.substring(0, p);
						s = s.substring(p + 1);
					}
					if (part.startsWith("FREQ="))
						event.frequency = part.substring(5);
					if (part.startsWith("INTERVAL=")) {
						event.interval = Integer.parseInt(part.substring(9));
						// Later code divides by the interval and steps by it, so 0 is raised to 1.
						if (event.interval == 0)
							event.interval = 1;
					}
					if (part.startsWith("BYDAY="))
						event.byDay = part.substring(6);
					if (part.startsWith("BYMONTHDAY="))
						event.byMonthDay = part.substring(11);
					if (part.startsWith("BYSETPOS="))
						event.bySetPos = Integer.valueOf(part.substring(9));
					if (part.startsWith("BYMONTH="))
						event.byMonth = part.substring(8);
					if (part.startsWith("BYHOUR="))
						event.byHour = part.substring(7);
					if (part.startsWith("BYMINUTE="))
						event.byMinute = Integer.parseInt(part.substring(9));
					if (part.startsWith("WKST="))
						event.weekStart = part.substring(5);
					if (part.startsWith("UNTIL="))
						event.until = part.substring(6);
					if (part.startsWith("COUNT="))
						event.count = Integer.valueOf(part.substring(6));
				}
			}

			// DAILY
			if (event.frequency.compareToIgnoreCase("DAILY") == 0) {

				// frequency must be non-null here. The four FREQ blocks are separate ifs, so a
				// value that matches none of them produces no occurrences.
				long originalStart = event.originalStart;
				long originalEnd = event.originalEnd;

				Calendar startDate = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"));
				int remaining; // occurrence limit
				int occurrence; // current occurrence
				// If index 1 already holds the id, an earlier walk stopped there. Without
				// updateExisting nothing more is done.
				if (!eventFrequencies[1].containsKey(event.eventId)) {
					// first startup
					startDate.setTimeInMillis(event.startMillis);
					remaining = event.count;
					occurrence = 0;
				} else {
					if (!updateExisting) {
						return;
					}
					// continue where we stopped
					if (!readSingle) {
						// Resumes from the clone saved at the end of the previous walk, so
						// repeatCount and count carry on from there.
						event = (CalendarEvent) eventFrequencies[3]
								.get(event.eventId);
					}

					startDate.setTimeInMillis((Long) eventFrequencies[1]
							.get(event.eventId));
					occurrence = event.repeatCount;
					// For example, COUNT=10 with 4 occurrences already counted leaves remaining at
					// 6.
					remaining = event.count - occurrence;
					originalStart = event.originalStart; // keep original values for recurring events
					originalEnd = event.originalEnd;
				}

				// get time zone offset
				CalendarEvent dummyEvent = (CalendarEvent) baseEvents.get(event.eventId);
				// The id must be in baseEvents at this point. startUtc is the zone offset at the
				// base event's start and is used in the loop to keep the wall clock time.
				TimeZone zone = dummyEvent.getTimeZone2();
				int startUtc = zone.getOffset(dummyEvent.getStartCalendar().getTimeInMillis());

				long dur = CalendarEvent.parseDuration(event.duration);

				Date dend = event.getUntilDate();
				GregorianCalendar cal2;

				if (dend != null) {
					cal2 = new GregorianCalendar(TimeZone
							.getTimeZone("UTC"));
					// For example, an UNTIL of exactly 3 * 86400000 ms becomes 4 * 86400000, so
					// occurrences on that day still pass the !after test. A time that is not at
					// midnight is used as it is.
					long time = dend.getTime();
					// an UNTIL at midnight includes that whole day
					cal2.setTimeInMillis((time % 86400000L == 0L ? 86400000L : 0L) + time);
				} else {
					cal2 = null;
				}

				CalendarEvent ruleChild = null;
				// A count of 0 means no limit, so remaining may go to zero or below without
				// stopping the loop. The loop stops at endCalendar or after the UNTIL bound.
				for (; startDate.before(endCalendar)
						&& (remaining > 0 || event.count == 0)
						&& (cal2 == null || !startDate.after(cal2)); remaining--) {

					int offset = zone.getOffset(startDate
							.getTimeInMillis());
					// Shifts the occurrence by the change in offset. For example, a start offset
					// of 3600000 and a current offset of 7200000 move millis back by one hour, so
					// the local time stays the same across DST.
					long millis = startDate.getTimeInMillis() + startUtc - offset;

					if (baseEvents.get(event.eventId) != null) {
						// check if occurrence does already exist
						if (!((CalendarEvent) baseEvents.get(event.eventId))
								.hasRecurrenceDate(millis)) {
							Long updated = (Long) rruleUpdate
									.get(event.url);

							// A matching rruleUpdate value, compared with the occurrence start,
							// counts the occurrence without producing it. The entry is then
							// removed, so only the first match is skipped.
							if (updated != null && updated.longValue() == millis) {
								rruleUpdate.remove(event.url);
								occurrence++;
							} else {
								ruleChild = new CalendarEvent();
								// The clone replaces the new instance. Only the times and
								// repeatCount differ from the source event.
								ruleChild = (CalendarEvent) event.clone();
								ruleChild.startMillis = millis;
								ruleChild.endMillis = ruleChild.startMillis + dur;
								ruleChild.originalStart = originalStart;
								ruleChild.originalEnd = originalEnd;
								occurrence++;
								ruleChild.repeatCount = occurrence;

								addToMaps(ruleChild, eventMaps);
							}
						} else {
							occurrence++;
						}
					}

					// Steps by interval whole days in UTC. The offset correction above makes up
					// for DST.
					startDate.add(Calendar.DAY_OF_YEAR, event.interval);
				}

				// save starting date
				if (ruleChild != null) {
					// Saved only when at least one clone was made. Index 1 then holds the first
					// date after the walk, and index 3 holds the last clone, whose repeatCount and
					// count a later call continues from.
					eventFrequencies[1].put(ruleChild.eventId,
							startDate.getTimeInMillis());
					eventFrequencies[3].put(ruleChild.eventId,
							ruleChild);
				}
			}

			// WEEKLY
			if (event.frequency.compareToIgnoreCase("WEEKLY") == 0) {

				long originalStart = event.originalStart;
				long originalEnd = event.originalEnd;

				// get weekday code
				Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				// A rule without WKST falls back to the week start code from CalendarView.
				String weekday = event.weekStart;
				if (weekday == null || weekday.length() == 0)
					weekday = CalendarView.weekStartCode;

				// get time zone offset
				startDate.setTimeInMillis(event.startMillis);
				TimeZone start_timezones = event.getTimeZone2();
				// Raw offset plus DST savings when the start falls in daylight time. For example,
				// 3600000 + 3600000 = 7200000.
				long startUtc = start_timezones.getRawOffset();
				if (start_timezones.inDaylightTime(startDate.getTime())) {
					startUtc += (long) start_timezones.getDSTSavings();
				}

				// Without BYDAY the weekday of the start, taken in the event's own zone, is used.
				if (event.byDay == null || event.byDay.length() == 0) {
					Calendar cal = (Calendar)startDate.clone();
					cal.setTimeZone(start_timezones);
					cal.setTimeInMillis(startDate.getTimeInMillis());
					// DAY_OF_WEEK starts at 1, so Sunday maps to index 0 of the resource array.
					event.byDay = context.getResources().getStringArray(ResourceIds.weekdayNames)[cal.get(Calendar.DAY_OF_WEEK) - 1];
				}

				Calendar cds = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				Calendar cde = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				int remaining; // occurrence limit
				int occurrence; // current occurrence

				// First run: the window runs from startCalendar to endCalendar.
				if (!eventFrequencies[1].containsKey(event.eventId)) {
					// first start
					cds.setTimeInMillis(startCalendar.getTimeInMillis());
					remaining = event.count;
					long diff = startCalendar.getTimeInMillis() - startDate.getTimeInMillis();
					if (diff > 0L && remaining == 0) {
						// skip whole cycles before the visible range
						occurrence = (int) (diff / 604800000L) / event.interval;
						startDate.add(Calendar.WEEK_OF_YEAR, event.interval * occurrence);
						remaining -= event.interval * occurrence;

						// After the jump, the difference between the start offset and the current
						// offset is added so the local time stays the same.
						long end = start_timezones.getRawOffset();
						startDate.add(Calendar.MILLISECOND,
								(int) (startUtc - (start_timezones.inDaylightTime(startDate.getTime()) ? end + start_timezones.getDSTSavings() : end)));
					} else {
						cds.setTimeInMillis(event.startMillis);
						occurrence = 0;
					}

					cde.setTimeInMillis(endCalendar.getTimeInMillis());
					eventFrequencies[0].put(event.eventId,
							startDate.getTimeInMillis());
					eventFrequencies[2].put(event.eventId, event);

					// Index 1 records the range end, not the last occurrence, so a later forward
					// call starts the day after it.
					eventFrequencies[1].put(event.eventId, endCalendar.getTimeInMillis());
					eventFrequencies[3].put(event.eventId, event);
				} else {
					if (!updateExisting) {
						return;
					}
					if (!readSingle) {
						CalendarEvent cevent = (CalendarEvent) eventFrequencies[3]
								.get(event.eventId);

						// Forward extension: the window starts after the previously stored end and
						// runs to the new endCalendar.
						cds.setTimeInMillis((Long) eventFrequencies[1]
								.get(cevent.eventId));
						cds.add(Calendar.DAY_OF_YEAR, 1); // end has been shown, ignore
						occurrence = cevent.repeatCount;
						remaining = cevent.count - occurrence;
						cde.setTimeInMillis(endCalendar.getTimeInMillis());
						event = cevent;
					} else {
						// old first shown date is the new end date
						cde.setTimeInMillis((Long) eventFrequencies[0].get(event.eventId));
						cde.add(Calendar.DAY_OF_YEAR, -1);
						cds.setTimeInMillis(startCalendar.getTimeInMillis());
						// Backward extension: the window runs from January 1 of startCalendar's
						// year to the day before the earliest date already covered.
						cds.set(Calendar.DAY_OF_YEAR, 1);
						occurrence = event.repeatCount;
						remaining = event.count - occurrence; // occurrence limit
						if (cds.after(cde)) {
							// do nothing
							return;
						}

						eventFrequencies[0].put(event.eventId, cds.getTimeInMillis());
						eventFrequencies[2].put(event.eventId, event);
					}
					originalStart = event.originalStart;
					originalEnd = event.originalEnd;
					// When the rule start lies before the window, startDate is moved into the
					// window. It is then corrected for DST and passed through applyWeekdayOffset
					// with the same arguments the loop uses.
					if (startDate.before(cds)) {
						// recalculate cycles since start if interval > 1
						if (event.interval > 1) {
							startDate.setTimeInMillis(event.startMillis);
							// For example, a window starting 5 weeks after the rule with interval
							// 2 gives 5 / 2 = 2 cycles, a jump of 4 weeks.
							occurrence = (int) ((cds.getTimeInMillis() - startDate.getTimeInMillis()) / 604800000L) / event.interval;
							startDate.add(Calendar.WEEK_OF_YEAR, event.interval * occurrence);
							remaining -= event.interval * occurrence;
						} else {
							// start on first date of the range
							startDate.set(Calendar.YEAR, cds.get(Calendar.YEAR));
							startDate
							.set(Calendar.MONTH, cds.get(Calendar.MONTH));
							startDate.set(Calendar.DAY_OF_MONTH,
									cds.get(Calendar.DAY_OF_MONTH));
						}

						long end = start_timezones.getRawOffset();
						startDate.add(Calendar.MILLISECOND,
								(int) (startUtc - (start_timezones.inDaylightTime(startDate.getTime()) ? end + start_timezones.getDSTSavings() : end)));
						applyWeekdayOffset(startDate, event.byDay,
								event.interval, start_timezones, weekday,
								false);
					}

					// occurrence is recounted from the whole cycles between the rule start and the
					// adjusted startDate.
					long diff = startDate.getTimeInMillis() - event.startMillis;
					if (diff > 0L) {
						occurrence = (int) (diff / 604800000L) / event.interval;
					}
				}

				long dur = CalendarEvent.parseDuration(event.duration);
				Date dend = event.getUntilDate();
				GregorianCalendar cal2;

				if (dend != null) {
					cal2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					// An UNTIL ending in 'Z' is already UTC. Otherwise it is local time in the
					// event's zone, so subtracting the offset, for example 3600000, converts it to
					// UTC.
					if (event.until.contains("Z"))
						cal2.setTimeInMillis(dend.getTime());
					else {
						int offset = start_timezones.getOffset(dend.getTime());
						cal2.setTimeInMillis(dend.getTime() - offset);
					}
				} else {
					cal2 = null;
				}

				long millis = 0L;
				CalendarEvent ruleChild = null;
				// traverse recurrences
				for (; startDate.before(cde)
						&& (remaining > 0 || event.count == 0)
						&& (cal2 == null || !startDate.after(cal2)); remaining--) {

					// millis keeps the last date tried, which is what gets saved in index 1 after
					// the loop.
					millis = startDate.getTimeInMillis();

					if (baseEvents.get(event.eventId) != null) {
						if (!((CalendarEvent) baseEvents.get(event.eventId))
								.hasRecurrenceDate(millis)) {
							Long updated = (Long) rruleUpdate
									.get(event.url);

							// As in DAILY, the rruleUpdate value is compared with the
							// occurrence start.
							if (updated != null && updated.longValue() == millis) {
								rruleUpdate.remove(event.url);
								occurrence++;
							} else {
								ruleChild = new CalendarEvent();
								ruleChild = (CalendarEvent) event.clone();
								ruleChild.startMillis = millis;
								ruleChild.endMillis = ruleChild.startMillis + dur;
								ruleChild.originalStart = originalStart;
								ruleChild.originalEnd = originalEnd;
								occurrence++;
								ruleChild.repeatCount = occurrence;

								addToMaps(ruleChild, eventMaps);
							}
						} else {
							occurrence++;
						}
					}

					// apply interval (difference between selections in WEEKLY)
					applyWeekdayOffset(startDate, event.byDay,
							event.interval, start_timezones,
							weekday, false);
				}

				// Resume data is not saved for a backward extension (updateExisting with
				// readSingle), since that would overwrite the forward position.
				if (ruleChild != null && (!updateExisting || (updateExisting && !readSingle))) {
					// save last occurrence for next cycle
					eventFrequencies[1].put(ruleChild.eventId, millis);
					eventFrequencies[3].put(ruleChild.eventId, ruleChild);
				}
			}

			// MONTHLY
			if (event.frequency.compareToIgnoreCase("MONTHLY") == 0) {

				long originalStart = event.originalStart;
				long originalEnd = event.originalEnd;

				Calendar startDate = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"));

				startDate.setTimeInMillis(event.startMillis);

				// With neither BYMONTHDAY nor BYDAY set, the start's day of month is used. For
				// example, a start on the 15th gives "15".
				if ((event.byMonthDay == null || event.byMonthDay.length() == 0)
						&& (event.byDay == null || event.byDay.length() == 0))
					event.byMonthDay = String.valueOf(startDate
							.get(Calendar.DAY_OF_MONTH));

				int occurrence; // current occurrence
				int remaining; // occurrence limit
				boolean repeat;
				// On a first run, the helper's boolean result decides whether the start month
				// itself holds an occurrence.
				if (!eventFrequencies[1].containsKey(event.eventId)) {
					repeat = event.byMonthDay != null && event.byMonthDay.length() > 0
							? setByMonthDay(startDate, event.byMonthDay, true)
							: setByDay(startDate, event.byDay, event.bySetPos, true);
					remaining = event.count;
					occurrence = 0;
				} else {
					// Unlike DAILY and WEEKLY, a stored id always resumes here, whatever
					// updateExisting is.
					CalendarEvent cevent = (CalendarEvent) eventFrequencies[3]
							.get(event.eventId);

					startDate.setTimeInMillis((Long) eventFrequencies[1].get(cevent.eventId));
					occurrence = cevent.repeatCount;
					remaining = cevent.count - occurrence;
					originalStart = cevent.originalStart;
					originalEnd = cevent.originalEnd;
					event = cevent;
					repeat = false;
				}

				// get time zone offset
				CalendarEvent dummyEvent = (CalendarEvent) baseEvents.get(event.eventId);
				TimeZone zone;
				int end;
				// Falls back to the event's own zone and original start when the base event is
				// missing. No clone is made in that case.
				if (dummyEvent != null) {
					zone = dummyEvent.getTimeZone2();
					end = zone.getOffset(dummyEvent.getStartCalendar().getTimeInMillis());
				}
				else {
					zone = event.getTimeZone2();
					end = zone.getOffset(event.originalStart);
				}

				long dur = CalendarEvent.parseDuration(event.duration);
				Date dend = event.getUntilDate();
				GregorianCalendar cal2;

				if (dend != null) {
					cal2 = new GregorianCalendar(TimeZone
							.getTimeZone("UTC"));
					if (event.until.contains("Z"))
						cal2.setTimeInMillis(dend.getTime());
					else {
						int offset = zone.getOffset(dend.getTime());
						cal2.setTimeInMillis(dend.getTime() - offset);
					}
				} else {
					cal2 = null;
				}

				CalendarEvent ruleChild = null;
				while (startDate.before(endCalendar)
						&& (remaining > 0 || event.count == 0)
						&& (cal2 == null || !startDate.after(cal2))) {

					// checks if event must be created at the
					// current occurrence count
					if (repeat) {
						int offset = zone.getOffset(startDate
								.getTimeInMillis());
						// Same offset correction as the daily walk, so the local time holds across
						// DST.
						long millis = startDate.getTimeInMillis()
						+ end - offset;

						if (baseEvents.get(event.eventId) != null) {
							if (!((CalendarEvent) baseEvents
									.get(event.eventId))
									.hasRecurrenceDate(millis)) {
								ruleChild = new CalendarEvent();
								ruleChild = (CalendarEvent) event.clone();
								ruleChild.startMillis = millis;
								ruleChild.endMillis = ruleChild.startMillis + dur;
								ruleChild.originalStart = originalStart;
								ruleChild.originalEnd = originalEnd;
								occurrence++;
								ruleChild.repeatCount = occurrence;

								addToMaps(ruleChild, eventMaps);
							} else {
								occurrence++;
							}
						}

						// remaining drops for every matched date, including one the base event
						// already holds.
						remaining--;
					}

					// avoid month overflows caused by adding to
					// MONTH field
					if (!repeat || event.bySetPos != 0) {
						startDate.set(Calendar.DAY_OF_MONTH, 1);
						startDate.add(Calendar.MONTH, event.interval);
					}

					// The helpers pick the next matching date. BYMONTHDAY gets !repeat, so the
					// month is only moved on after a date was matched; otherwise the helper
					// continues within the current month.
					if (event.byMonthDay != null
							&& event.byMonthDay.length() > 0) {
						repeat = setByMonthDay(startDate,
								event.byMonthDay, !repeat);
					} else {
						repeat = setByDay(startDate, event.byDay,
								event.bySetPos, false);
					}
				}

				// Same resume bookkeeping as the daily walk: the next date and the last clone.
				if (ruleChild != null) {
					eventFrequencies[1].put(ruleChild.eventId,
							startDate.getTimeInMillis());
					eventFrequencies[3].put(ruleChild.eventId,
							ruleChild);
				}
			}

			// YEARLY
			if (event.frequency.compareToIgnoreCase("YEARLY") == 0) {

				long originalStart = event.originalStart;
				long originalEnd = event.originalEnd;

				Calendar startDate = Calendar
				.getInstance(TimeZone.getTimeZone("UTC"));
				int occurrence = 0; // current occurrence

				// isSimpleYearly picks the dynamic mode. That mode always rebuilds whole calendar
				// years and never saves resume data.
				boolean isDynamic = event.isSimpleYearly();

				if (event.eventId > 0 && isDynamic && !event.recurDirty) {
					event.setException(true);
					event.recurChanged = false;
					event.recurDirty = false;
				}

				startDate.setTimeInMillis(event.startMillis);
				// Calendar.MONTH starts at 0, so 1 is added to match BYMONTH values.
				String cycle = String.valueOf(startDate.get(Calendar.MONTH) + 1);
				String yearDay = String.valueOf(startDate.get(Calendar.DAY_OF_MONTH));
				int rHour = startDate.get(Calendar.HOUR_OF_DAY);
				int rMinute = startDate.get(Calendar.MINUTE);
				int rSecond = startDate.get(Calendar.SECOND);
				int rMilli = startDate.get(Calendar.MILLISECOND);

				if (event.byMonth != null && event.byMonth.length() > 0)
					cycle = event.byMonth;
				if (event.byMonthDay != null && event.byMonthDay.length() > 0)
					yearDay = event.byMonthDay;

				// hiddenCalendars stops the same event from being added twice on this instance.
				// Keys look like "3.15" for month 3, day 15.
				if (filterDoubledContactEvents && isDynamic && !hiddenCalendars.contains(event.eventId)) {
					String d = cycle + "." + yearDay;
					if (birthdaysByDate.containsKey(d))
						((ArrayList)birthdaysByDate.get(d)).add(event);
					else {
						ArrayList list = new ArrayList<>();
						list.add(event);
						birthdaysByDate.put(d, list);
					}
					hiddenCalendars.add(event.eventId);
				}

				// split the comma separated month list
				int p = cycle.indexOf(",");
				if (p < 0)
					p = cycle.length();

				ArrayList cycleTimes = new ArrayList<>();
				while (p > 0) {
					cycleTimes.add(Integer.valueOf(cycle.substring(0, p)));
					if (cycle.length() > p) {
						cycle = cycle.substring(p + 1);
					}
					else {
						cycle = "";
					}
					p = cycle.indexOf(",");
					if (p < 0)
						p = cycle.length();
				}

				Calendar cds = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				Calendar cde = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				int startYear;
				int remaining; // occurrence limit
				boolean repeat;
				// Non-dynamic events with id >= 0 walk from the rule start. Other events rebuild
				// whole years between cds and cde.
				if (event.eventId >= 0 && !isDynamic) {
					if (!eventFrequencies[1].containsKey(event.eventId)) {
						eventFrequencies[0].put(event.eventId, startDate.getTimeInMillis());
						eventFrequencies[2].put(event.eventId, event);
						if (event.byMonth != null) {
							event.byMonth.length();
						}
						if (event.byMonthDay != null) {
							event.byMonthDay.length();
						}
						remaining = event.count;
						repeat = setByMonth(startDate, cycleTimes, yearDay, true);
						cde.setTimeInMillis(endCalendar.getTimeInMillis());
						eventFrequencies[1].put(event.eventId, endCalendar.getTimeInMillis());
						eventFrequencies[3].put(event.eventId, event);
						startYear = 0;
					} else {
						if (!readSingle) {
							CalendarEvent cevent = (CalendarEvent) eventFrequencies[3].get(event.eventId);
							long next = (Long) eventFrequencies[1].get(cevent.eventId);
							// On resume startDate only moves forward, to the stored position.
							if (startDate.getTimeInMillis() <= next) {
								startDate.setTimeInMillis(next);
							}
							occurrence = cevent.repeatCount;
							remaining = cevent.count - occurrence;
							cde.setTimeInMillis(endCalendar.getTimeInMillis());
							event = cevent;
						} else {
							// Backward extension up to the day before the earliest covered start.
							// remaining 0 lets the loop run only when count is 0.
							cde.setTimeInMillis((Long) eventFrequencies[0].get(event.eventId));
							cde.add(Calendar.DAY_OF_YEAR, -1);
							occurrence = 0;
							remaining = 0;
						}
						repeat = setByMonth(startDate, cycleTimes, yearDay, true);
						originalStart = event.originalStart;
						originalEnd = event.originalEnd;
						startYear = 0;
					}
				} else {
					startYear = startDate.get(Calendar.YEAR);
					if (!eventFrequencies[0].containsKey(event.eventId)) {
						// For example, the window spans January 1 of startCalendar's year through
						// the last day of endCalendar's year.
						cds.setTimeInMillis(startCalendar.getTimeInMillis());
						cds.set(Calendar.DAY_OF_YEAR, 1);
						cde.setTimeInMillis(endCalendar.getTimeInMillis());
						cde.set(Calendar.DAY_OF_YEAR, cde.getActualMaximum(Calendar.DAY_OF_YEAR));
						eventFrequencies[0].put(event.eventId, cds.getTimeInMillis());
						eventFrequencies[2].put(event.eventId, event);
						eventFrequencies[1].put(event.eventId, cde.getTimeInMillis());
						eventFrequencies[3].put(event.eventId, event);
					} else {
						if (updateExisting && !readSingle) {
							// Forward extension covers the year after the stored end, and the end
							// is then moved to that year's last day.
							cds.setTimeInMillis((Long) eventFrequencies[1].get(event.eventId));
							cds.add(Calendar.DAY_OF_YEAR, 1);
							cde.setTimeInMillis(cds.getTimeInMillis());
							cde.set(Calendar.DAY_OF_YEAR, cde.getActualMaximum(Calendar.DAY_OF_YEAR));
							eventFrequencies[1].put(event.eventId, cde.getTimeInMillis());
							eventFrequencies[3].put(event.eventId, event);
						} else {
							// Backward extension starts no earlier than the rule's own year.
							cds.setTimeInMillis(Math.max(startCalendar.getTimeInMillis(), event.startMillis));
							cds.set(Calendar.DAY_OF_YEAR, 1);
							cde.setTimeInMillis((Long) eventFrequencies[0].get(event.eventId));
							cde.add(Calendar.DAY_OF_YEAR, -1);
							eventFrequencies[0].put(event.eventId, cds.getTimeInMillis());
							eventFrequencies[2].put(event.eventId, event);
						}
						originalStart = event.originalStart;
						originalEnd = event.originalEnd;
					}
					startDate.setTimeInMillis(cds.getTimeInMillis());
					if (!event.allDay) {
						// keep the original time of day
						startDate.set(Calendar.HOUR_OF_DAY, rHour);
						startDate.set(Calendar.MINUTE, rMinute);
						startDate.set(Calendar.SECOND, rSecond);
						startDate.set(Calendar.MILLISECOND, rMilli);
					}
					remaining = event.count;
					repeat = setByMonth(startDate, cycleTimes, yearDay, true);
				}

				long dur = CalendarEvent.parseDuration(event.duration);
				Date dend = event.getUntilDate();
				GregorianCalendar cal2 = null;
				// Here UNTIL is always shifted by the offset at the event start, whether or not it
				// ends in 'Z'.
				long end = event.getTimeZone2().getOffset(event.getStartCalendar().getTimeInMillis());

				if (dend != null) {
					cal2 = new GregorianCalendar(TimeZone
							.getTimeZone("UTC"));
					cal2.setTimeInMillis(dend.getTime() - end);
				}

				CalendarEvent ruleChild = null;
				// Unlike the other walks, cde is inclusive: a date equal to it is still processed.
				while (!startDate.after(cde)
						&& (remaining > 0 || event.count == 0)
						&& (cal2 == null || !startDate.after(cal2))) {

					// checks if event must be created at the
					// current occurrence count
					if (repeat) {
						long millis = startDate.getTimeInMillis();

						if (baseEvents.get(event.eventId) != null) {
							// check if occurrence does already exist
							if (!((CalendarEvent) baseEvents.get(event.eventId)).hasRecurrenceDate(millis)) {
								ruleChild = new CalendarEvent();
								ruleChild = (CalendarEvent) event.clone();
								ruleChild.startMillis = millis;
								ruleChild.endMillis = ruleChild.startMillis + dur;
								ruleChild.originalStart = originalStart;
								ruleChild.originalEnd = originalEnd;
								occurrence++;
								ruleChild.repeatCount = occurrence;
								// In dynamic mode or for negative ids, repeatCount is the year
								// number of the occurrence. For example, the third year from the
								// start gives 3.
								if (event.eventId < 0 || isDynamic)
									ruleChild.repeatCount = startDate.get(Calendar.YEAR) - startYear + 1;

								addToMaps(ruleChild, eventMaps);
							} else {
								occurrence++;
							}
						}

						remaining--;
					}

					boolean laterYear = false;
					// With no match left in this year, the walk jumps interval years ahead to
					// January 1, and laterYear tells setByMonth to search from there.
					if (!repeat) {
						startDate.add(Calendar.YEAR, event.interval);
						startDate.set(Calendar.DAY_OF_YEAR, 1);
						laterYear = true;
					}

					repeat = setByMonth(startDate, cycleTimes, yearDay, laterYear);
				}

				// Resume data is kept only for non-dynamic events with id >= 0, and never from a
				// backward extension.
				if (ruleChild != null && ruleChild.eventId >= 0 && !isDynamic
						&& (!updateExisting || (updateExisting && !readSingle))) {
					eventFrequencies[1].put(ruleChild.eventId,
							startDate.getTimeInMillis());
					eventFrequencies[3].put(ruleChild.eventId,
							ruleChild);
				}
			}
		} else {
			// Without a rule, no occurrences are produced and the event is only deselected.
			event.setSelected(false);
			event.selectionChanged = false;
		}
		new StringBuilder("assign rule for event ").append(event.eventId).append(" finished");
	}
	// ---- from CalendarStore.9.java ----
	/*
	 * Keeps an in-memory index of calendar events in sorted maps keyed by start, end and recurrence
	 * time, answers day and range lookups on those maps, and writes edited events back to the calendar
	 * content provider. The day lookups add the zone offset to a Calendar's millis before slicing, and
	 * findMatchingEvent builds keys the same way, so map keys are treated as wall-clock millis. A save
	 * runs through saveEventInternal, which prepares the event, hands it to writeEventToProvider and
	 * then re-indexes it with assignRule or addToMaps. The static setBy helpers move a Calendar to the
	 * next date that matches one recurrence rule part. The maps and eventCounts are plain collections
	 * shared by the lookup and save paths, with no locking.
	 */
	/**
	 * Filled lazily with the default zone on the first findMatchingEvent call.
	 */
	
	// maps start-time to event-list
	
	

	public int updateCount = 0;

	// event id of a split-off instance -> the recurring event it was taken from

	/**
	 * Event id to event; getEvent reads it, and the provider write replaces the entry after each
	 * successful update or insert.
	 */

	/**
	 * Non-leap month lengths; setByMonth asks the Calendar for February so that leap years are
	 * handled.
	 */
	
	
	/**
	 * Moves cal forward to the next day whose weekday code appears in days, counting from
	 * tomorrow. When the count passes the week start named by dayName and position is above 1, it
	 * skips position-1 extra weeks. It then corrects for a DST change between the old and new
	 * time: leaving DST adds the savings (for example 3600000 ms), entering DST subtracts them, so
	 * the clock time stays the same.
	 */
	private void applyWeekdayOffset(Calendar cal, String days, int position, TimeZone tz, String dayName, boolean offsetAdded)
	{
		int offsetCorrection = 0;
		
		if (tz.inDaylightTime(cal.getTime()))
			offsetCorrection += tz.getDSTSavings();
		
		// The clone gets the zone, so the weekday is read in tz without changing the caller's
		// calendar zone.
		Calendar newCal = (Calendar)cal.clone();
		newCal.setTimeZone(tz);
		
		String[] weekDays = context.getResources().getStringArray(ResourceIds.weekdayCodes);
		int dow = 1;
		int firstDay = 2;
		int dayOfWeek = 1;
	
		// The week start defaults to 2 (Monday in Calendar numbering); dayName only overrides it
		// for the other six codes.
		if (dayName.equals("SU"))
			firstDay = 1;
		else if (dayName.equals("TU"))
			firstDay = 3;
		else if (dayName.equals("WE"))
			firstDay = 4;
		else if (dayName.equals("TH"))
			firstDay = 5;
		else if (dayName.equals("FR"))
			firstDay = 6;
		else if (dayName.equals("SA"))
			firstDay = 7;

		// Counting starts one day ahead, so dow is tomorrow's 1-based weekday, with 8 wrapped to
		// Sunday (1).
		dow = newCal.get(Calendar.DAY_OF_WEEK) + 1;
		
		if (dow > 7)
			dow = 1;
		
		// Example: tomorrow is the week start and position is 2, so the count starts at 8, one
		// full week past tomorrow.
		if (dow == firstDay && position > 1)
			dayOfWeek = (position - 1) * 7 + 1;
		else
			dayOfWeek = 1;
				
		// weekDays is indexed with Calendar's Sunday-first numbering minus one; the c<7 bound
		// stops the loop after a week even if no code in days matches.
		for (int c=0; !days.contains(weekDays[dow-1]) && c<7; c++)
		{
			dayOfWeek++;
			dow++;
			
			if (dow > 7)
				dow = 1;

			if (dow == firstDay && position > 1)
				dayOfWeek += (position - 1) * 7;
		}
		
		if (dayOfWeek > 0)
			cal.add(Calendar.DAY_OF_YEAR, dayOfWeek);

		if (tz.inDaylightTime(cal.getTime()))
			offsetCorrection -= tz.getDSTSavings();
		
		if (offsetCorrection != 0)
			cal.add(Calendar.MILLISECOND, offsetCorrection);		
	}	
	
	/**
	 * Sets cal to the earliest listed BYMONTHDAY that lies between today, or tomorrow when
	 * offsetAdded is false, and the month end, and returns whether one was found. Example: day 10,
	 * list "5,15,20", offsetAdded false gives the candidates {15,20}, so cal becomes the 15th. The
	 * list "5" returns false and leaves cal unchanged, and an empty list skips the loop and also
	 * returns false.
	 */
	private static boolean setByMonthDay(Calendar cal, String days, boolean offsetAdded)
	{
		int thisDay = cal.get(Calendar.DAY_OF_MONTH);
		int monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		Integer dayToTry = 0;

		TreeSet<Integer> validDays = new TreeSet();
		
		int pos = days.indexOf(",");
		
		if (pos < 0)
		{
			pos = days.length();			
		}

		while (pos > 0)
		{
			try
			{
				dayToTry = Integer.valueOf(days.substring(0, pos));
			}
			catch (NumberFormatException nfe)
			{
				// A non-numeric entry is replaced by today's date and the rest of the list is
				// dropped, so the loop ends after this entry.
				dayToTry = cal.get(Calendar.DAY_OF_MONTH);
				days = "";
			}
							
			if (days.length() > pos)
				days = days.substring(pos + 1);
			else
				days = "";
			
			if (dayToTry < 0)
			{
				dayToTry++;
				dayToTry = monthDays + dayToTry;
			}

			if (dayToTry >= (thisDay + (offsetAdded ? 0 : 1)) && dayToTry <= monthDays)
				validDays.add(dayToTry);
			
			pos = days.indexOf(",");
			
			if (pos < 0)
				pos = days.length();
		}
		
		if (validDays.size() > 0)
		{
			cal.set(Calendar.DAY_OF_MONTH, validDays.first());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets cal to the next date in this month that matches a BYDAY list such as "MO,WE", "2MO" or
	 * "-1FR". With a non-zero offset it first collects every matching date and picks the offset-th
	 * one, counting from the front for positive values and from the back for negative ones.
	 * Returns false when no date qualifies; cal is then left on the month's last day, because the
	 * tables below move it.
	 */
	private static boolean setByDay(Calendar cal, String days, int offset, boolean offsetAdded)
	{
		int nextDay = 99;
		int thisDay = cal.get(Calendar.DAY_OF_MONTH);
		int monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		boolean useOffset = (offset != 0);
		
		TreeSet<Integer> validDays = null;
		
		if (useOffset)
			validDays = new TreeSet<Integer>(); 				
		
		Integer[] firstDays = new Integer[7];
		Integer[] lastDays = new Integer[7];
		cal.set(Calendar.DAY_OF_MONTH, 1);

		// firstDays[w] is the first date in the month on weekday w (Sunday is 0). Example: a month
		// starting on Wednesday gives firstDays[3]=1 and firstDays[0]=5, so Sunday first falls on
		// the 5th.
		int firstDOW = cal.get(Calendar.DAY_OF_WEEK) - 1;			
		
		for (int c=1; c<=7; c++)
		{
			firstDays[firstDOW] = c;
			firstDOW = (firstDOW + 1) % 7;
		}

		cal.set(Calendar.DAY_OF_MONTH, monthDays);

		int lastDOW = cal.get(Calendar.DAY_OF_WEEK) - 1;

		// lastDays[w] walks backward from the last date. Example: a 30-day month ending on Friday
		// gives lastDays[5]=30 and lastDays[6]=24, so "-1FR" is the 30th and "-2FR" is the 23rd.
		for (int c=0; c<7; c++)
		{
			lastDays[lastDOW] = monthDays - c;			
			lastDOW = (lastDOW + 6) % 7;
		}

		int newDay;
		boolean lastDone = false;

		String dayName;				
		int week;

		int dayOfWeek;

		// BYDAY=SU,MO,TU,WE,TH,FR,SA
		while (!lastDone)
		{
			if (days.startsWith("-"))
			{
				// Only a single-digit negative prefix is read, as exactly two characters such as
				// "-1".
				week = Integer.parseInt(days.substring(0, 2));
				days = days.substring(2);
			}
			else
			{
				week = 1;

				if (days.startsWith("+"))
					days = days.substring(1);

				if (!useOffset)
				{
					try
					{
						week = Integer.parseInt(days.substring(0, 1));
						days = days.substring(1);
					}
					catch (NumberFormatException nfe)
					{
					}
				}
				else
				{
					// If the entry has a leading digit, offset mode is switched off for this and
					// all later entries.
					try
					{
						// number is removed but not used
						week = Integer.parseInt(days.substring(0, 1));
						days = days.substring(1);

						useOffset = false;
						offset = 0;
					}
					catch (NumberFormatException nfe)
					{
					}

					week = offset > 0 ? 1 : -1;
				}
			}

			dayName = days.substring(0, 2);
			days = days.substring(2);

			// Drops the comma after the two-letter code; when nothing is left, this was the last
			// entry.
			if (days.length() > 0)
			{
				days = days.substring(1);
			}
			else
			{
				lastDone = true;
			}				

			dayOfWeek = -1;

			if (dayName.equals("SU"))
				dayOfWeek = 0;					
			else if (dayName.equals("MO"))
				dayOfWeek = 1;
			else if (dayName.equals("TU"))
				dayOfWeek = 2;
			else if (dayName.equals("WE"))
				dayOfWeek = 3;
			else if (dayName.equals("TH"))
				dayOfWeek = 4;
			else if (dayName.equals("FR"))
				dayOfWeek = 5;
			else if (dayName.equals("SA"))
				dayOfWeek = 6;
			else
			{
				String message = "invalid BYDAY-string: " + dayName + " (" + days + ")";
			}				

			if (dayOfWeek >= 0)
			{
				// Example: firstDays[1]=6 and "2MO" give 6+7=13; a negative week counts back from
				// lastDays in the same way.
				if (week > 0)
					newDay = firstDays[dayOfWeek] + ((week - 1) * 7);
				else
					newDay = lastDays[dayOfWeek] + ((week + 1) * 7);

				if (useOffset)
				{
					validDays.add(newDay);
					// In offset mode every matched date is kept and the choice is made after the
					// loop, so the "after today" filter below is skipped here.
					continue;
				}
				
				if (newDay >= thisDay + (offsetAdded ? 0 : 1) && newDay < nextDay)
				{
					nextDay = newDay;
				}
			}
		} // end while
		
		if (useOffset)
		{
			Object[] vdays = validDays.toArray();
				
			if (offset > 0)
			{
				if (vdays.length >= offset)
					nextDay = (Integer)vdays[offset - 1];			
			}
			else
			{
				if (vdays.length >= -offset)
					nextDay = (Integer)vdays[vdays.length + offset + 1 - 1];
			}
		}
		
		// 99 means no candidate was found; the offset-mode pick is checked against today here as
		// well.
		if (nextDay != 99 && nextDay >= (thisDay + (offsetAdded ? 0 : 1)))
		{
			cal.set(Calendar.DAY_OF_MONTH, nextDay);
			return true;
		}
			
		return false;
	}

	/**
	 * For each BYMONTH value from the current month onward, sets cal into that month, collects the
	 * millis of every listed day that qualifies, and finally moves cal to the earliest one. Unlike
	 * setByMonthDay, a non-numeric day entry throws NumberFormatException out of this method. On
	 * false, cal is left in the last month it was set to.
	 */
	private static boolean setByMonth(Calendar cal, ArrayList<Integer> months, String days, boolean offsetAdded)
	{
		TreeSet<Long> validTimes = new TreeSet();
	
		int thisMonth = cal.get(Calendar.MONTH) + 1;
		int thisDay = cal.get(Calendar.DAY_OF_MONTH);

		for (Integer month : months)
		{
			if (month < 0)
			{
				month++;
				month = 12 + month;
			}			
		
			if (month >= thisMonth)
			{
				if (month <= 12)
				{
					cal.set(Calendar.MONTH, month - 1);
					cal.set(Calendar.DAY_OF_MONTH, 1);
					
					int monthDays;
					
					if (month == 2)
						monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					else
						monthDays = daysInMonth[month - 1];
				
					Integer dayToTry = 0;

					int pos = days.indexOf(",");
					String commaDays = days;
					
					if (pos < 0)
					{
						pos = days.length();			
					}

					while (pos > 0)
					{
						dayToTry = Integer.valueOf(commaDays.substring(0, pos));
						
						if (commaDays.length() > pos)
							commaDays = commaDays.substring(pos + 1);
						else
							commaDays = "";
						
						if (dayToTry < 0)
						{
							dayToTry++;
							dayToTry = monthDays + dayToTry;
						}

						// Day 29 is also accepted for a February that has 28 days.
						if (dayToTry >= (thisDay + (offsetAdded ? 0 : 1)) && (dayToTry <= monthDays || ((dayToTry == 29) && (month == 2) && monthDays == 28)))
						{
							// set to the day-of-month and collect the resulting time
							cal.set(Calendar.DAY_OF_MONTH, dayToTry);
							validTimes.add(cal.getTimeInMillis());
						}
						
						pos = commaDays.indexOf(",");
						
						if (pos < 0)
							pos = commaDays.length();
					}
					
					// From the second processed month on, thisDay itself is accepted as a day,
					// because the +1 for "after today" is no longer added.
					offsetAdded = true;
				}
			}
		}
		
		if (validTimes.size() > 0)
		{
			cal.setTimeInMillis(validTimes.first());
			return true;
		}
		
		return false;
	}
	
	public final CalendarEvent getEvent(int key)
	{
		// Looks up by event id; returns null for an unknown id.
		return (CalendarEvent) eventCounts.get(key);
	}

	// return all events starting at exactly the given time
	public final Collection<ArrayList<CalendarEvent>> getEventsAt(long time)
	{
		// The half-open range [time, time+1) holds only the exact key, and the result is a live
		// view of the map.
		return eventsByStart.subMap(time, time + 1).values();
	}	

	public final Collection<ArrayList<CalendarEvent>> getEventsInRange(long time, int days)
	{
		// The clone detaches the result from later changes to eventsByStart; the long multiplier
		// keeps the span from overflowing int, for example 7 days gives 604800000 ms.
		return ((TreeMap<Long, ArrayList<CalendarEvent>>)eventsByStart.clone()).subMap(time, time + (days * 86400000L)).values();
	}

	// return all events starting on the given day
	public final Collection<ArrayList<CalendarEvent>> getEventsOnDay(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		TimeZone tz = c.getTimeZone();
		int offset = tz.getOffset(c.getTimeInMillis());

		startRange += offset;

		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);

		return eventsByStart.subMap(startRange, endRange).values();
	}

    // return all events starting on the given day
    public final Collection<ArrayList<CalendarEvent>> getEventsOnDayShifted(Calendar c)
    {
        long startRange = c.getTimeInMillis();
        TimeZone tz = c.getTimeZone();
        int offset = tz.getOffset(c.getTimeInMillis());

        startRange += offset;

        // A Calendar at 01:00 moves the start back to 00:00 and one at 23:00 moves it forward to
        // the next 00:00; other non-zero hours also move one hour later, and 00:00 is left
        // unchanged.
        if (c.get(Calendar.HOUR_OF_DAY) == 1)
        {
            startRange -= 3600000;
        }
        else if (c.get(Calendar.HOUR_OF_DAY) != 0)
        {
            startRange += 3600000;
        }

        // add 24 hours to get end of range
        long endRange = startRange + (24 * 60 * 60 * 1000);
        return eventsByStart.subMap(startRange, endRange).values();
    }



	public final Collection<ArrayList<CalendarEvent>> getEventsOnDaySafe(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		int offset = c.getTimeZone().getOffset(c.getTimeInMillis());
		startRange += offset;
		
		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);
		
		Collection<ArrayList<CalendarEvent>> evs;
		
		try
		{
			// Only one retry is made; a second ConcurrentModificationException propagates to the
			// caller.
			evs = ((TreeMap<Long, ArrayList<CalendarEvent>>)eventsByStart.clone()).subMap(startRange, endRange).values();
		}
		catch (ConcurrentModificationException cme)
		{
			// the map may be modified by another thread while it is copied, so copy it once more
			evs = ((TreeMap<Long, ArrayList<CalendarEvent>>)eventsByStart.clone()).subMap(startRange, endRange).values();
		}			
			
		return evs;
	}

	public final Collection<ArrayList<CalendarEvent>> getEndEventsOnDay(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		TimeZone tz = c.getTimeZone();
		int offset = tz.getOffset(c.getTimeInMillis());

		startRange += offset;

		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);

		return endEvents.subMap(startRange, endRange).values();
	}

    public final Collection<ArrayList<CalendarEvent>> getEndEventsOnDayShifted(Calendar c)
    {
        long startRange = c.getTimeInMillis();
        TimeZone tz = c.getTimeZone();
        int offset = tz.getOffset(c.getTimeInMillis());

        startRange += offset;

        if (c.get(Calendar.HOUR_OF_DAY) == 1)
        {
            startRange -= 3600000;
        }
        else if (c.get(Calendar.HOUR_OF_DAY) != 0)
        {
            startRange += 3600000;
        }

        // add 24 hours to get end of range
        long endRange = startRange + (24 * 60 * 60 * 1000);
        return endEvents.subMap(startRange, endRange).values();
    }

	public final Collection<ArrayList<CalendarEvent>> getEndEventsOnDaySafe(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		TimeZone tz = c.getTimeZone();
		int offset = tz.getOffset(c.getTimeInMillis());

		startRange += offset;

		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);
		
		// Copies the map without the retry used in getEventsOnDaySafe, so the returned view does
		// not follow later changes.
		TreeMap ourEvents = (TreeMap<Long, ArrayList<CalendarEvent>>)endEvents.clone();
		
		Collection<ArrayList<CalendarEvent>> evs = ourEvents.subMap(startRange, endRange).values();
		
		return evs;
	}

	public final Collection<ArrayList<CalendarEvent>> getRecurringEventsOnDay(Calendar c)
	{
		long startRange = c.getTimeInMillis();
		TimeZone tz = c.getTimeZone();
		int offset = tz.getOffset(c.getTimeInMillis());

		startRange += offset;

		// add 24 hours to get end of range
		long endRange = startRange + (24 * 60 * 60 * 1000);

		return recurringEvents.subMap(startRange, endRange).values();
	}

    public final Collection<ArrayList<CalendarEvent>> getRecurringEventsOnDayShifted(Calendar c)
    {
        long startRange = c.getTimeInMillis();
        TimeZone tz = c.getTimeZone();
        int offset = tz.getOffset(c.getTimeInMillis());

        startRange += offset;

        if (c.get(Calendar.HOUR_OF_DAY) == 1)
        {
            startRange -= 3600000;
        }
        else if (c.get(Calendar.HOUR_OF_DAY) != 0)
        {
            startRange += 3600000;
        }

        // add 24 hours to get end of range
        long endRange = startRange + (24 * 60 * 60 * 1000);
        return recurringEvents.subMap(startRange, endRange).values();
    }
	
	/**
	 * Finds the stored instance with the same eventId. It looks first under the start calendar's
	 * millis plus the zone offset, then under startMillis plus the offset, and returns null when
	 * neither list has a match. All-day events use an offset of 0, so their keys are raw millis.
	 */
	public final CalendarEvent findMatchingEvent(CalendarEvent ek)
	{
		long offset = 0;		
		if (timeZone == null)
			timeZone = TimeZone.getDefault();
		
		if (!ek.allDay)
			offset = timeZone.getOffset(ek.startMillis);

		long key = ek.getStartCalendar().getTimeInMillis() + offset;
		boolean close = false;
		ArrayList<CalendarEvent> ekList = (ArrayList<CalendarEvent>) eventsByStart.get(key);
		CalendarEvent foundEvent = null;
			
		if (ekList != null)
		{
			for (CalendarEvent ek2 : ekList)
			{
				if (!close)
				{					
					if (ek2.eventId == ek.eventId)
					{
						foundEvent = ek2;
						close = true;
					}						
				}
			}
		}

		if (!close)
		{
			ekList = (ArrayList<CalendarEvent>) eventsByStart.get(offset + ek.startMillis);

			if (ekList != null)
			{
				for (CalendarEvent ek2 : ekList)
				{
					if (!close)
					{					
						if (ek2.eventId == ek.eventId)
						{
							foundEvent = ek2;
							close = true;
						}						
					}
				}
			}
		}
		
		if (close)
			return foundEvent;
		else
			return null;
	}

	/**
	 * Moves an event to the given day.
	 */
	public final void moveEventToDay(CalendarEvent ek, Calendar cal)
	{
		// The clone leaves ek unchanged. Only the date is replaced, so the clock time and the
		// length stay: a 10:00–11:30 event still lasts 5400000 ms after the move.
		CalendarEvent currentEvent = (CalendarEvent)ek.clone();

		Calendar startTime = currentEvent.getStartCalendar();
		startTime.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		currentEvent.startMillis = startTime.getTimeInMillis();
		currentEvent.endMillis = ek.endMillis - ek.startMillis + currentEvent.startMillis;
		currentEvent.getEndCalendar().setTimeInMillis(currentEvent.endMillis);

		// saveImmediately=true makes the pre-14 provider path insert a new row instead of updating
		// the row with this id.
		saveEventInternal(currentEvent, -1, true);
	}

	public final int saveEventNow(CalendarEvent ek)
	{
		return saveEventInternal(ek, -1, true);
	}

	public final int saveEvent(CalendarEvent ek, int selectedRepeatMode)
	{
		return saveEventInternal(ek, selectedRepeatMode, false);
	}

	/* selectedRepeatMode
	 * 		0	...	this event will be split up from a recurring event
	 * 		2	...	recurrence exception dates are not written
	 *
	*/
	private int saveEventInternal(CalendarEvent currentEvent, int selectedRepeatMode, boolean saveImmediately)
	{
		int newEventId = -1;
		CalendarEvent origEvent = null;

		if (!currentEvent.visible)
			return newEventId;
		
		TreeMap[] maps = new TreeMap[] {eventsByStart, recurringEvents, endEvents };
		HashMap[] hashmaps = new HashMap[] {calendarNames, calendarColors, calendarOwners, calendarAccounts };

		if (selectedRepeatMode == 0)
		{
			// a copy of the instance is written, the original event is kept
			CalendarEvent splitEvent = (CalendarEvent)currentEvent.clone();
			splitEvent.getStartCalendar().setTime(currentEvent.getStartCalendar().getTime());
			splitEvent.getEndCalendar().setTime(currentEvent.getEndCalendar().getTime());

			// The recurring original, looked up by id, gets this instance's start added through
			// addRecurrenceDate.
			CalendarEvent oldEvent = (CalendarEvent) eventCounts.get(splitEvent.eventId);

			if (oldEvent != null)
				oldEvent.addRecurrenceDate(currentEvent.startMillis, 1);

			splitEvent.setSelected(false);
			splitEvent.selectionChanged = false;
			splitEvent.rrule = "";
			splitEvent.duration = "";
			splitEvent.recurrenceCalendar = null;
			splitEvent.repeatCount = 0;

			// lastModified and rawStart carry the instance start and the series url, which the
			// provider write sends as originalInstanceTime and originalEvent.
			splitEvent.lastModified = currentEvent.startMillis;
			splitEvent.rawStart = currentEvent.url;

			origEvent = currentEvent;
			currentEvent = splitEvent;
		}
		else if (saveImmediately)
		{
			currentEvent.startMillis = currentEvent.getStartCalendar().getTimeInMillis();
			currentEvent.endMillis = currentEvent.getEndCalendar().getTimeInMillis();
		}
		else
		{
			// An event whose selection was just removed is passed to editEvent with mode 1 and
			// then loses all its recurrence fields.
			if (currentEvent.selectionChanged && !currentEvent.getSelected())
			{
				editEvent(currentEvent, 1);
				currentEvent.rrule = "";
				currentEvent.duration = "";							
				currentEvent.recurrenceCalendar = null;
				currentEvent.repeatCount = 0;
			}
		}

		if (currentEvent.getSelected())
		{
			// move a weekly event whose start day is not part of BYDAY to the first day listed there
			if (currentEvent.frequency != null && currentEvent.frequency.equals("WEEKLY") &&
					currentEvent.byDay != null && currentEvent.byDay.length() > 0)
			{
				String[] days = context.getResources().getStringArray(ResourceIds.weekdayCodes);
				int currentDay = currentEvent.getStartCalendar().get(Calendar.DAY_OF_WEEK) - 1;
				String dailyBasedOnWeek = days[currentDay];

				if (!currentEvent.byDay.contains(dailyBasedOnWeek))
				{
					String newDay = currentEvent.byDay.substring(0, 2);
					boolean found = false;
					int c = 0;
					int daysToAdd;

					while (c < 7 && !found)
					{
						if (newDay.equals(days[c]))
							found = true;
						else
							c++;
					}

					// Example: a start at index 3 and a first BYDAY code at index 1 give 1-3=-2,
					// plus 7 makes 5 days forward. A code that is not found leaves c=7 and moves
					// the event 7-currentDay days.
					daysToAdd = c - currentDay;

					if (daysToAdd < 0)
						daysToAdd += 7;

					currentEvent.getStartCalendar().add(Calendar.DATE, daysToAdd);
					currentEvent.getEndCalendar().add(Calendar.DATE, daysToAdd);
				}
			}
		
			// Refreshed after any shift, so the derived duration matches the new start and end.
			currentEvent.startMillis = currentEvent.getStartCalendar().getTimeInMillis();
			currentEvent.endMillis = currentEvent.getEndCalendar().getTimeInMillis();

			// derive the duration from start and end
			if (currentEvent.endMillis != 0)
				currentEvent.duration = CalendarEvent.toIcalDuration(currentEvent.startMillis, currentEvent.endMillis, currentEvent.allDay);					
		}
		else
		{
			currentEvent.startMillis = currentEvent.getStartCalendar().getTimeInMillis();
			currentEvent.endMillis = currentEvent.getEndCalendar().getTimeInMillis();
		}
		
		if (currentEvent.kindChanged)
		{
            ArrayList<Attendee2> attendees = queryAttendees(context, currentEvent.eventId, currentEvent.calendar.accountName, false);

            Attendee2 attendee = null;
            boolean found = false;

            // A single attendee is used as is. With several, the first is the default, one with
            // role 1 replaces it, and one whose email equals the calendar's accountName wins and
            // ends the search.
            if (attendees.size() == 1)
            {
                attendee = attendees.get(0);
            }
            else if (attendees.isEmpty())
            {
                // if none, then no match
            }
            else if (attendees.size() > 1)
            {
                attendee = attendees.get(0);

                for (Attendee2 a : attendees)
                {
                    if (found == false)
                    {
                        if (a.relationship == 1)
                            attendee = a;

                        // prefer the attendee matching the calendar account
                        if (a.email != null && a.email.equals(currentEvent.calendar.accountName))
                        {
                            attendee = a;
                            found = true;
                        }
                    }
                }
            }

            if (attendee != null)
			{
                attendee.status = currentEvent.getKind();
				updateAttendee(attendee, currentEvent, false);
            }
		}
		
		// On failure a toast is shown, but the original fields and the maps below are still
		// updated.
		newEventId = writeEventToProvider(currentEvent, selectedRepeatMode, saveImmediately);

		if (newEventId < 0)
			Toast.makeText(context, "Error writing event!", Toast.LENGTH_LONG).show();

		currentEvent.kindChanged = false;

		if (selectedRepeatMode == 0)
		{
			// Links the new split-off id to the recurring event it came from.
			eventsByTime.put(currentEvent.eventId, origEvent);
		}

		// Snapshot of the saved start, end and all-day flag.
		currentEvent.originalStart = currentEvent.startMillis;
		currentEvent.originalEnd = currentEvent.endMillis;
		currentEvent.originalAllDay = currentEvent.allDay;
			
		// Recurring events go through assignRule, which gets the maps, eventCounts, the calendar
		// lookups and categoryTotals; single events are added with addToMaps.
		if (currentEvent.rrule != null && currentEvent.rrule.length() > 0)
		{
			assignRule(currentEvent, false, true, maps, eventCounts, hashmaps, categoryTotals);
		}
		else
		{					
			addToMaps(currentEvent, maps);
		}

		return newEventId;
	}

	/**
	 * Writes the given event to the calendar provider.
	 *
	 * @return The event ID of the updated or added event or -1 if saving failed.
	 */
	private int writeEventToProvider(CalendarEvent currentEvent, int selectedRepeatMode, boolean saveImmediately)
	{
		int newEventId = -1;

		if(Build.VERSION.SDK_INT >= 14)
		{
			newEventId = writeEvent(currentEvent, selectedRepeatMode, saveImmediately);
			return newEventId;
		}

		if (currentEvent.calendarChanged)
		{
			editEvent(currentEvent, -1);
			saveImmediately = true;
		}

		ContentValues cs = new ContentValues();
		cs.put("calendar_id", currentEvent.calendar.id);
		String eventTitle;
		String eventNotes;
		String eventLocation;

		if (currentEvent.getEncrypted() || encryptEvents)
		{
			// check if event needs encryption
			String encryptionKey = currentEvent.calendar.getEncryptionKey();

			eventTitle = currentEvent.title;
			eventNotes = currentEvent.getDescription();
			eventLocation = currentEvent.getLocation();

			// The key is only used when it is non-null and non-empty; otherwise the plain text is
			// written.
			if (encryptionKey != null && encryptionKey.length() > 0)
			{
				eventTitle = encryptText(eventTitle, encryptionKey);
				eventNotes = encryptText(eventNotes, encryptionKey);
				eventLocation = encryptText(eventLocation, encryptionKey);
			}

			cs.put("title", eventTitle);
			cs.put("description", eventNotes);
			cs.put("eventLocation", eventLocation);
		}
		else
		{
			cs.put("title", currentEvent.title);
			cs.put("description", currentEvent.getDescription());
			cs.put("eventLocation", currentEvent.getLocation());
		}

		if (currentEvent.localOnly)
		{
			if (currentEvent.repeatKind == 1)
			{
				newEventId = saveTask(currentEvent, saveImmediately);
				return newEventId;
			}
			else if (currentEvent.repeatKind == 2)
			{
				newEventId = GoogleTaskStore.saveGoogleTask(context, currentEvent, saveImmediately);
				markChanged();
				return newEventId;
			}
			else if (currentEvent.repeatKind == 3)
			{
				newEventId = OpenTaskStore.saveOpenTask(context, currentEvent, saveImmediately);
				markChanged();
				return newEventId;
			}
			else
			{
				// Only this localOnly branch derives dtstart from endMillis instead of
				// startMillis.
				cs.put("dtstart", currentEvent.endMillis - (24*60*60*1000L));
			}
		}
		else
		{
			cs.put("dtstart", currentEvent.startMillis);
		}

		// Selected events write no dtend, and the duration below is used instead.
		cs.put("dtend", currentEvent.getSelected() ? null : currentEvent.endMillis);
		cs.put("allDay", currentEvent.allDay ? 1 : 0);

		cs.put("eventTimezone", currentEvent.getTimeZoneId());

		cs.put("rrule", currentEvent.rrule);
		cs.put("duration", (currentEvent.duration != null && currentEvent.duration.length() > 0) ? currentEvent.duration : null);

		if (currentEvent.classificationChanged)
			cs.put("eventStatus", currentEvent.getClassification());

		if (currentEvent.alarmsChanged)
			cs.put("hasAttendeeData", currentEvent.getHasAlarms());

		cs.put("hasAlarm", currentEvent.hasAlarmList() ? 1 : 0);

		boolean doIt = !currentEvent.visible;

		cs.put("transparency", currentEvent.getVisibility());

		cs.put("visibility", currentEvent.responseStatus);

		cs.put("organizer", currentEvent.calendarKey);

		cs.put("hasExtendedProperties", currentEvent.needsSync(saveImmediately));

		// Mode 0 writes the exception linkage (originalEvent, originalInstanceTime) and forces the
		// insert branch; mode 2 leaves out exdate.
		if (selectedRepeatMode == 0)
		{
			cs.put("originalEvent", currentEvent.url);
			cs.put("originalInstanceTime", currentEvent.lastModified);
			cs.put("originalAllDay", currentEvent.originalAllDay);
			cs.put("lastDate", currentEvent.endMillis);
			saveImmediately = true;
		}
		else if (selectedRepeatMode != 2)
		{
			if (currentEvent.hasRecurrenceDates())
				cs.put("exdate", currentEvent.getRecurrenceDatesString());
		}

		// Update path: it succeeds only when exactly one row changed. The stored copy's recurrence
		// dates are carried over before eventCounts is replaced. Sticky events have all their
		// reminder rows deleted and written again. Exceptions are swallowed, and the id already
		// set is kept.
		if (!saveImmediately)
		{
			Uri eventUri;
			newEventId = -1;

			try
			{
				eventUri = ContentUris.withAppendedId(Uri.parse(getCalendarUri() + "/events"), currentEvent.eventId);
				int updatedRows = context.getContentResolver().update(eventUri , cs, null, null);

				if (updatedRows == 1)
					newEventId = currentEvent.eventId;
				else
					newEventId = -1;

				currentEvent.copyRecurrenceDates((CalendarEvent) eventCounts.get(Integer.valueOf(currentEvent.eventId)));
				eventCounts.put(currentEvent.eventId, currentEvent);
				markChanged();
				saveExtendedProperties(currentEvent);

				if (currentEvent.sticky)
				{
					try
					{
						Uri remUri = Uri.parse(getCalendarUri() + "/reminders");

						context.getContentResolver().delete(remUri, "event_id=" + currentEvent.eventId, null);
					}
					catch (Exception e)
					{
						e.toString();
					}

					writeReminders(currentEvent);
				}
			}
			catch (Exception ex)
			{
				ex.toString();
			}
		}
		else
		{
			try
			{
				// Insert path: the new id is parsed from the returned Uri's last path segment.
				// Extended properties and reminders are written even when the insert failed and -1
				// is returned.
				Uri URI = Uri.parse(getCalendarUri() + "/events");

				Uri newUri = context.getContentResolver().insert(URI, cs);
				currentEvent.eventId = Integer.valueOf(newUri.getLastPathSegment());
				eventCounts.put(currentEvent.eventId, currentEvent);
				markChanged();
				newEventId = currentEvent.eventId;
			}
			catch (Exception e)
			{
				e.toString();
				newEventId = -1;
			}

			saveExtendedProperties(currentEvent);

			writeReminders(currentEvent);
		}

		cs.clear();

		return newEventId;
	}
	// ---- from CalendarStore.10.java ----
	/*
	 * Writes a CalendarEvent into Android's calendar provider and keeps the extra per-event data
	 * beside it. writeEvent builds one ContentValues row from the event and either updates the
	 * existing row or inserts a new one, using a sync-adapter URI for sync-adapter calendars. After
	 * that it writes extended properties and reminders, and may run a second update. Local-only items
	 * with repeatKind 1 to 3 go to separate task stores instead of the provider. putEventColor and
	 * putCalendarColorIndex map a colour to the nearest key in a palette. saveExtendedProperties keeps
	 * name/value rows whose row ids are cached in fields of the event; written events are recorded in
	 * eventCounts, and markChanged is called after each write.
	 */
    public static ArrayList calendarList;
	/**
	 * Gates colour writing: writeEvent calls putEventColor only when this is true, and
	 * putEventColor itself writes a real colour only when it is true.
	 */
    /**
     * Used for the content resolver, resources, Toasts and starting the error screen; the error
     * paths cast it to PersonalCalendarMain, so it must be that activity whenever those paths run.
     */

    /**
     * Keyed by provider event id (boxed Integer) and holding the CalendarEvent last written with
     * that id; writeEvent reads the old entry before replacing it.
     */

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private int writeEvent(CalendarEvent event, int eventId, boolean isNew) {
        // A changed calendar, or a selection that was just turned off, first calls editEvent with
        // -1 and then forces an insert instead of an update of the old row.
        if (event.calendarChanged) {
            editEvent(event, -1);
            isNew = true;
        }
        if (event.selectionChanged && !event.getSelected()) {
            editEvent(event, -1);
            isNew = true;
        }
        ContentValues values = new ContentValues();
        int newId;
        values.put(Events.CALENDAR_ID, event.calendar.id);
        // For events read encrypted, or all when encryptEvents is on, title,
        // description and location pass through encryptText with the calendar's PGP account, but
        // only when that account is non-empty; otherwise they are stored as they are.
        if (event.getEncrypted() || encryptEvents) {
            String pfx = event.calendar.getTitlePrefix();
            String title = event.title;
            String desc = event.getDescription();
            String loc = event.getLocation();
            if (pfx != null && pfx.length() > 0) {
                title = encryptText(title, pfx);
                desc = encryptText(desc, pfx);
                loc = encryptText(loc, pfx);
            }
            values.put(Events.TITLE, title);
            values.put(Events.DESCRIPTION, desc);
            values.put(Events.EVENT_LOCATION, loc);
        } else {
    		values.put(Events.TITLE, event.title);
    		values.put(Events.DESCRIPTION, event.getDescription());
    		values.put(Events.EVENT_LOCATION, event.getLocation());
        }
		// Local-only items with repeatKind 1, 2 or 3 return early with the id from their own
		// store, so no provider row, extended properties or reminders are written here. Any other
		// kind gets DTSTART = endMillis - 86400; for example, endMillis 1,000,000 gives 913,600.
		if (event.localOnly) {
			if (event.repeatKind == 1) {
				return saveTask(event, isNew);
			}
            else if (event.repeatKind == 2) {
                newId = GoogleTaskStore.saveGoogleTask(context, event, isNew);
                markChanged();
                return newId;
            }
            else if (event.repeatKind == 3) {
                newId = OpenTaskStore.saveOpenTask(context, event, isNew);
                markChanged();
                return newId;
            }
			else
				values.put(Events.DTSTART, event.endMillis - 24 * 3600 * 1000L);
		}
		else
			values.put(Events.DTSTART, event.startMillis);
        // Selected events get DTEND null and take RRULE and DURATION instead. A null or empty
        // duration string is stored as null.
        values.put(Events.DTEND, event.getSelected()? null : event.endMillis);
        values.put(Events.ALL_DAY,  event.allDay? 1 : 0);
        values.put(Events.EVENT_TIMEZONE,  event.getTimeZoneId());
        if (event.getSelected()) {
            values.put(Events.RRULE, event.rrule);
			String durStr = event.duration;
            values.put(Events.DURATION,  (durStr == null || durStr.length() == 0)? null : durStr);
        }
        // STATUS and HAS_ATTENDEE_DATA are written only when their change flags are set, so an
        // update leaves those columns untouched otherwise. HAS_ALARM is always written.
        if (event.classificationChanged)
            values.put(Events.STATUS, event.getClassification());
        if (event.alarmsChanged)
            values.put(Events.HAS_ATTENDEE_DATA, event.getHasAlarms());
        values.put(Events.HAS_ALARM, event.hasAlarmList()? 1 : 0);

        boolean origUpdate = !event.visible;

        // The event colour columns are written only when the static eventColorSync flag is set and the SDK
        // is at least 15.
        if (CalendarStore.eventColorSync && Build.VERSION.SDK_INT >= 15) {
            putEventColor(event, values);
        }

    	// Read-only calendars always get AVAILABILITY 0, and the event's visibility goes into the
    	// extra column "availabilityStatus"; other calendars store the visibility directly in
    	// AVAILABILITY.
    	if (event.calendar.isReadOnly(context)) {
    		values.put(Events.AVAILABILITY, 0);
    		values.put("availabilityStatus", event.getVisibility());
    	}
    	else
    		values.put(Events.AVAILABILITY, event.getVisibility());
        values.put(Events.ACCESS_LEVEL, event.responseStatus);

        values.put("organizer", event.calendarKey);

        // Icon type 1 stores the icon key, parsed as an integer, in "sticker_type", where -1
        // becomes null. Every other icon type clears the column.
        if (event.getIconType() == 1) {// saving icon
            Integer i = Integer.valueOf(event.getIconKey());
            values.put("sticker_type", (i != -1)? i : null);
        }
        else
            values.putNull("sticker_type");

        // Mode 0 fills the ORIGINAL_* columns from the event's current id and forces an insert, so
        // the event gets a new row.
        if (eventId == 0)
        {
        	values.put(Events.ORIGINAL_ID, event.eventId);
            values.put(Events.ORIGINAL_INSTANCE_TIME, event.lastModified);
            values.put(Events.ORIGINAL_ALL_DAY, event.originalAllDay);
            values.put(Events.LAST_DATE, event.endMillis);
            isNew = true;
        }
        else if (eventId != 2 && event.hasRecurrenceDates())
        	values.put(Events.EXDATE, event.getRecurrenceDatesString());

        // newId stays -1 unless an update touches exactly one row or an insert returns a URI.
        newId = -1;
        if (isNew == false) {
        	try {
        		int rows;
        		try {
        			// If the update throws, it is retried once with "sticker_type" removed. A
        			// failure on the retry reaches the outer catch, and newId stays -1.
        			rows = context.getContentResolver().update(Events.CONTENT_URI, values, Events._ID + "=" + event.eventId, null);
        			newId = (rows == 1)? event.eventId : -1;
        		}
        		catch(Exception be) {
        			// Try without icon setting
        			values.remove("sticker_type");
        			rows = context.getContentResolver().update(Events.CONTENT_URI, values, Events._ID + "=" + event.eventId, null);
        			newId = (rows == 1)? event.eventId : -1;
        		}
        		new StringBuilder().append("updateCalendarDB2(): ").append(rows).append(" rows updated");
	            // The recurrence dates of the previously cached event are copied in before this
	            // event replaces it in eventCounts. Reversing these two lines would lose them.
	            event.copyRecurrenceDates((CalendarEvent)eventCounts.get(event.eventId));
	            eventCounts.put(Integer.valueOf(event.eventId), event);
            	markChanged();
            	saveExtendedProperties(event);
            	// Only sticky events have their reminders replaced: all reminder rows for the id
            	// are deleted and then rewritten. A failed delete is swallowed so the rewrite
            	// still runs. Non-sticky updates leave reminders as they are.
            	if (event.sticky) {
            		try {
            			context.getContentResolver().delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=" + event.eventId, null);
            		}
            		catch(Exception be) {
                		be.toString();
            		}
                	writeReminders(event);
            	}
        	}
        	catch(Exception be) {
        		new StringBuilder().append("updateCalendarDB2: ").append(be.toString()) ;
        	}
    	}
    	else {
    		try {
        		// Sync-adapter inserts get a _SYNC_ID of the current time in millis, prefixed with
        		// event.url + "_" in mode 0. For example, url "abc" at 12345 gives "abc_12345".
        		// The new value is stored back in event.url, and DIRTY is set to 0.
        		if (event.calendar.isSyncAdapter()) {
        			String syncId = (eventId == 0)?  event.url + "_" : "";
            		syncId += Long.toString(Calendar.getInstance().getTimeInMillis());
            		values.put(Events._SYNC_ID, syncId);
                	event.url = syncId;
            		values.put(Events.DIRTY, 0);
            		try {
	            		// The new id is parsed from the last path segment of the returned URI and
	            		// written into event.eventId, so later steps address the new row.
	            		Uri uri = context.getContentResolver().insert(syncAdapterUriForCalendar(Events.CONTENT_URI, event.calendar), values);
	                    event.eventId = Integer.valueOf(uri.getLastPathSegment());
	                    new StringBuilder().append("updateCalendarDB2(): event ").append(uri).append( " inserted (id=").append(event.eventId).append(")");
	                    newId = event.eventId;
            		}
            		catch(Exception be) {
    	                // Try without icon setting
	                	values.remove("sticker_type");
	            		Uri uri = context.getContentResolver().insert(syncAdapterUriForCalendar(Events.CONTENT_URI, event.calendar), values);
	                    event.eventId = Integer.valueOf(uri.getLastPathSegment());
	                    new StringBuilder().append("updateCalendarDB2(): event ").append(uri).append(" inserted (id=").append(event.eventId).append(")");
	                    newId = event.eventId;
            		}
        		}
        		else {
            		try {
	                	Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, values);
	                    event.eventId = Integer.valueOf(uri.getLastPathSegment());
	                    new StringBuilder().append("updateCalendarDB2(): event ").append(uri).append( " inserted (id=").append(event.eventId).append(")");
	                    newId = event.eventId;
            		}
            		catch(Exception be) {
    	                // Try without icon setting
	                	values.remove("sticker_type");
	            		Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, values);
	                    event.eventId = Integer.valueOf(uri.getLastPathSegment());
	                    new StringBuilder().append("updateCalendarDB2(): event ").append(uri).append(" inserted (id=").append(event.eventId).append(")");
	                    newId = event.eventId;
            		}
        		}
	            eventCounts.put(Integer.valueOf(event.eventId), event);
            	markChanged();
    		}
    		catch (Exception be){
    			new StringBuilder().append("updateCalendarDB2(): ").append(be.toString());
    		}

        	// These two calls sit outside the try, so on the insert path they run even when the
        	// insert threw; they then use whatever event.eventId holds.
        	saveExtendedProperties(event);
        	writeReminders(event);
    	}
	    // When needsSync(isNew) is true, the whole row is written again with
	    // HAS_EXTENDED_PROPERTIES set, by id, so after an insert it targets the new row. On
	    // IllegalArgumentException an error screen is started with the values and a dump of the
	    // calendar colours. On SDK 15 and later the update is then retried once without the two
	    // colour columns.
	    if (event.needsSync(isNew)) {
            values.put(Events.HAS_EXTENDED_PROPERTIES, true);
	    	if (event.calendar.isSyncAdapter()) {
    			try {
	    			context.getContentResolver().update(syncAdapterUriForCalendar(Events.CONTENT_URI, event.calendar), values, Events._ID + "=" + event.eventId, null);
    			}
	        	catch (IllegalArgumentException ie) {
	        		new StringBuilder().append("updateCalendarDB2(): ").append(ie.getMessage());
	            	String info = dumpCalendarColors(context, event.calendar);
	                Intent intent2 = new Intent((PersonalCalendarMain) context, PCalError.class);
	                intent2.putExtra("Error", values.toString() + "\n\n" + info + "\n\n" + ie.getMessage());
	                intent2.putExtra("expected", true);
	                intent2.putExtra("message", context.getResources().getString(StringIds.errorUpdatingEvent));
	                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                context.startActivity(intent2);
	                if (Build.VERSION.SDK_INT >= 15) { // Retry without the event color
		        	    values.remove("eventColor_index");
		        	    values.remove("eventColor");
	        			// This retry is not wrapped, so a second failure here propagates to the
	        			// caller of writeEvent.
	        			context.getContentResolver().update(syncAdapterUriForCalendar(Events.CONTENT_URI, event.calendar), values, Events._ID + "=" + event.eventId, null);
	                }
	        	}
	    	}
	    	else {
    			try {
    				context.getContentResolver().update(Events.CONTENT_URI, values, Events._ID + "=" + event.eventId, null);
	    		}
	        	catch (IllegalArgumentException ie) {
	        		new StringBuilder().append("updateCalendarDB2(): ").append(ie.getMessage());
	            	// The non-sync branch also adds the time and recurrence columns to the report.
	            	// A failed retry here only shows a Toast.
	            	String info = dumpCalendarColors(context, event.calendar) + "\n";
	            	info += values.getAsString(Events.DTEND) + "\n";
	            	info += values.getAsString(Events.DURATION) + "\n";
	            	info += values.getAsString(Events.EVENT_TIMEZONE) + "\n";
	            	info += values.getAsString(Events.RRULE) + "\n";
	            	info += values.getAsString(Events.RDATE) + "\n";
	            	info += values.getAsString(Events.EXRULE) + "\n";
	            	info += values.getAsString(Events.EXDATE) + "\n";
		        	Intent intent2 = new Intent((PersonalCalendarMain) context, PCalError.class);
	                intent2.putExtra("Error", values.toString() + "\n\n" + info + "\n\n" + ie.getMessage());
	                intent2.putExtra("expected", true);
	                intent2.putExtra("message", context.getResources().getString(StringIds.errorUpdatingEvent));
	                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                context.startActivity(intent2);
	                if (Build.VERSION.SDK_INT >= 15) { // Retry without the event color
		        	    values.remove("eventColor_index");
		        	    values.remove("eventColor");
	        			try {
	        				context.getContentResolver().update(Events.CONTENT_URI, values, Events._ID + "=" + event.eventId, null);
            			}
	        			catch (Exception e) {
		                    Toast.makeText(context, "Error while updating event", Toast.LENGTH_LONG).show();
            			}
	                }
	        	}
	    	}
        }
	    // The values are cleared before returning, and newId keeps whatever the first update or
	    // insert set.
	    values.clear();
    	return newId;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static Uri syncAdapterUriForCalendar(Uri baseUri, CalendarAccount calendar) {
      return baseUri.buildUpon()
      		.appendQueryParameter("caller_is_syncadapter", "true")
            .appendQueryParameter(Events.ACCOUNT_NAME, calendar.accountName)
            .appendQueryParameter(Events.ACCOUNT_TYPE, calendar.accountType).build();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static Uri syncAdapterUri(Uri baseUri, String accountName, String accountType) {
      return baseUri.buildUpon()
      		.appendQueryParameter("caller_is_syncadapter", "true")
            .appendQueryParameter(Events.ACCOUNT_NAME, accountName)
            .appendQueryParameter(Events.ACCOUNT_TYPE, accountType).build();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static boolean putEventColor(CalendarEvent event, ContentValues values) {
    	int bestIdx = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		// -1 marks "no key compared yet". It survives only when the palette is empty, and in that
		// case no key is written.
		double bestDiff = -1;
        if (event.calendar.useColorIndex) {
	        if (eventColorSync && event.hasColor) {
				red = Color.red(event.getDisplayColor());
				green = Color.green(event.getDisplayColor());
				blue = Color.blue(event.getDisplayColor());
				// Pick the color key closest to the event color
				for (Integer c : (Set<Integer>) event.calendar.getEventColorMap().keySet()) {
					int col = (Integer) event.calendar.getEventColorMap().get(c);
					int red2 = Color.red(col);
					int green2 = Color.green(col);
					int blue2 = Color.blue(col);
					double diff = Math.sqrt(Math.pow((double)(red2-red), 2.0) + Math.pow((double)(green2-green), 2.0) + Math.pow((double)(blue2-blue), 2.0));
					if ((diff < bestDiff) || (bestDiff < 0)) {
						bestIdx = c;
						bestDiff = diff;
					}
				}
				// Change color only if corresponding color index found
				if (bestDiff > -1)
		            values.put(Events.EVENT_COLOR_KEY, bestIdx);
	        }
	        else {
	            // In the indexed case, with no colour or with eventColorSync false, both the key and the
	            // raw colour are set to null.
	            values.putNull(Events.EVENT_COLOR_KEY);
	            values.putNull(Events.EVENT_COLOR);
	        }
        }
        else {
	        // Calendars that do not use a colour index store the raw getColor() value, not the
	        // display colour, or null. This branch always returns false, since bestDiff is never
	        // set here.
	        if (eventColorSync && event.hasColor)
	            values.put(Events.EVENT_COLOR, event.getColor()); 
	        else
	            values.putNull(Events.EVENT_COLOR);
        }
        return (bestDiff != -1);
	}

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static double putCalendarColorIndex(CalendarAccount calendar, ContentValues values) {
		int bestIdx = 0;
		int red = Color.red(calendar.getColor());
		int green = Color.green(calendar.getColor());
		int blue = Color.blue(calendar.getColor());
		double bestDiff = -1;
		// Pick the color key closest to the calendar color
		for (Integer c : (Set<Integer>) calendar.getCalendarColorMap().keySet()) {
			int col = (Integer) calendar.getCalendarColorMap().get(c);
			int red2 = Color.red(col);
			int green2 = Color.green(col);
			int blue2 = Color.blue(col);
			double diff = Math.sqrt(Math.pow((double)(red2-red), 2.0) + Math.pow((double)(green2-green), 2.0) + Math.pow((double)(blue2-blue), 2.0));
			if ((diff < bestDiff) || (bestDiff < 0)) {
				bestIdx = c;
				bestDiff = diff;
			}
		}
		// Change color only if corresponding color index found
		if (bestDiff > -1)
			values.put(CalendarContract.Calendars.CALENDAR_COLOR_KEY, bestIdx);
        return bestDiff;
	}

    /**
     * On SDK 14 and later this only delegates to updateExtendedProperties. Below that it writes
     * only when the event is visible and the instance field changed is false; otherwise it returns
     * false. Each property is a row with event_id, name and value, and its row id is cached on the
     * event, where -1 means there is no row yet. The pattern is to insert and store the returned
     * id, or else update by that id. The mapping is: Xcolor to syncVersion, XcolorAsBackground to
     * localId, Xtaskstart to originalId, Xtaskstate to lastSync, Xtaskprio to syncState,
     * Xshowrepeats to exceptionId, Xcategory to parentId, XhideEventTitle to remoteId, and
     * Xsticker to syncCode.
     */
    private boolean saveExtendedProperties(CalendarEvent calEvent) {
        boolean result = true;
		if (Build.VERSION.SDK_INT >= 14)
			result = updateExtendedProperties(calEvent);
		else if (calEvent.visible && !changed) {
	        Uri uri;

	        // Removing a colour deletes both colour rows through the sync-adapter URI. Each cached
	        // id is reset to -1 only if its delete did not throw; errors are ignored.
	        if (calEvent.colorChanged) {
		        if (!calEvent.hasColor) {
		            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
		            Uri url = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri, calEvent.calendar), calEvent.syncVersion);
		            try {
			            context.getContentResolver().delete(url, null, null);
						calEvent.syncVersion = -1;
		            }
		            catch(Exception e) {}

		            url = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri, calEvent.calendar), calEvent.localId);
		            try {
			            context.getContentResolver().delete(url, null, null);
						calEvent.localId = -1;
		            }
		            catch(Exception e) {}
		        }
		    	else {
			        ContentValues values = new ContentValues();

			        values.put("event_id", calEvent.eventId);    
		    		values.put("name", "Xcolor");
			        // The display colour and the colour-locked flag (stored as 1 or 0) are kept as
			        // two separate rows.
			        values.put("value", calEvent.getDisplayColor());
		            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
		            if (calEvent.syncVersion == -1) {
		    			Uri u = context.getContentResolver().insert(uri, values);
		        		calEvent.syncVersion = Integer.valueOf(u.getLastPathSegment());
		            }
		            else {
		            	uri = ContentUris.withAppendedId(uri, calEvent.syncVersion);
		        		context.getContentResolver().update(uri, values, null, null);
		            }
			        values.clear();

			        values.put("event_id", calEvent.eventId);    
		    		values.put("name", "XcolorAsBackground");
			        values.put("value", calEvent.getColorLocked() ? 1 : 0);
		            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
		            if (calEvent.localId == -1) {
		    			Uri u = context.getContentResolver().insert(uri, values);
		        		calEvent.localId = Integer.valueOf(u.getLastPathSegment());
		            }
		            else {
		            	uri = ContentUris.withAppendedId(uri, calEvent.localId);
		        		context.getContentResolver().update(uri, values, null, null);
		            }
			        values.clear();
		    	}
	        }

	    	// Only local items with repeatKind 0 get task rows. Their start is stored as a
	    	// millisecond string, and their state is stored as taskState + 1, so taskState 0
	    	// becomes "1".
	    	if (calEvent.localOnly && (calEvent.repeatKind == 0)) {
		        ContentValues values = new ContentValues();

		        // Task start
		        values.put("event_id", calEvent.eventId);    
		        values.put("name", "Xtaskstart");
		        values.put("value", Long.toString(calEvent.startMillis));
	            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
	            if (calEvent.originalId == -1) {
	    			Uri u = context.getContentResolver().insert(uri, values);
	    			calEvent.originalId = Integer.valueOf(u.getLastPathSegment());
	            }
	            else {
	            	uri = ContentUris.withAppendedId(uri, calEvent.originalId);
	    			context.getContentResolver().update(uri, values, null, null);
	            }
		        values.clear();

		        // Task state
		        values.put("event_id", calEvent.eventId);    
		        values.put("name", "Xtaskstate");
		        values.put("value", Integer.toString(calEvent.taskState + 1));
	            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
	            if (calEvent.lastSync == -1) {
	    			Uri u = context.getContentResolver().insert(uri, values);
					calEvent.lastSync = Integer.valueOf(u.getLastPathSegment());
	            }
	            else {
	            	uri = ContentUris.withAppendedId(uri, calEvent.lastSync);
	    			context.getContentResolver().update(uri, values, null, null);
	            }
		        // The priority row is written only when priorityChanged is set, but start and
		        // state are rewritten on every call.
		        if (calEvent.priorityChanged) {
			        values.clear();

			        // Task priority
			        values.put("event_id", calEvent.eventId);    
		    		values.put("name", "Xtaskprio");
			        values.put("value", Integer.toString(calEvent.getPriority()));
		            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
		            if (calEvent.syncState == -1) {
		    			Uri u = context.getContentResolver().insert(uri, values);
						calEvent.syncState = Integer.valueOf(u.getLastPathSegment());
		            }
		            else {
		            	uri = ContentUris.withAppendedId(uri, calEvent.syncState);
		    			context.getContentResolver().update(uri, values, null, null);
		            }
		        }
		        values.clear();
	    	}

	    	if (calEvent.recurChanged) {
		        ContentValues values = new ContentValues();

		        values.put("event_id", calEvent.eventId);    
		        values.put("name", "Xshowrepeats");
		        values.put("value", calEvent.getException()? 1 : 0);
	            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
	            if (calEvent.exceptionId == -1) {
	    			Uri u = context.getContentResolver().insert(uri, values);
					calEvent.exceptionId = Integer.valueOf(u.getLastPathSegment());
	            }
	            else {
	            	uri = ContentUris.withAppendedId(uri, calEvent.exceptionId);
	    			context.getContentResolver().update(uri, values, null, null);
	            }
		        values.clear();
	    	}

	    	if (calEvent.colorKeyChanged) {
		        // A null colour key deletes the Xcategory row at parentId. Otherwise the key is
		        // inserted or updated as that row's value.
		        if (calEvent.getColorKey() == null) {
		            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
			        uri = ContentUris.withAppendedId(uri, calEvent.parentId);
	            	try {
	        			context.getContentResolver().delete(uri, null, null);
	            	}
	        		catch (Exception urie) {
	        		    new StringBuilder().append("delete category failed: ").append(urie.getMessage());
	        		    new StringBuilder().append("calEvent.categoryPropId=").append(calEvent.parentId) ;
	        		    new StringBuilder().append("calEvent.id=").append(calEvent.eventId) ;
	            	}
		        }
		    	else {
			        ContentValues values = new ContentValues();

			        // Category name setting
			        values.put("event_id", calEvent.eventId);    
		    		values.put("name", "Xcategory");
			        values.put("value", calEvent.getColorKey());
		            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
		            if (calEvent.parentId == -1) {
		    			Uri u = context.getContentResolver().insert(uri, values);
						calEvent.parentId = Integer.valueOf(u.getLastPathSegment());
		            }
		            else {
		            	uri = ContentUris.withAppendedId(uri, calEvent.parentId);
		    			context.getContentResolver().update(uri, values, null, null);
		            }
			        values.clear();
		    	}
	        }

	    	// getAlarmsDisabled() is stored as 1 or 0 under the name XhideEventTitle.
	    	if (calEvent.alarmsDisabledChanged) {
		        ContentValues values = new ContentValues();

		        values.put("event_id", calEvent.eventId);    
		        values.put("name", "XhideEventTitle");
		        values.put("value", calEvent.getAlarmsDisabled() ? 1 : 0);
	            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
	            if (calEvent.remoteId == -1) {
	    			Uri u = context.getContentResolver().insert(uri, values);
					calEvent.remoteId = Integer.valueOf(u.getLastPathSegment());
	            }
	            else {
	            	uri = ContentUris.withAppendedId(uri, calEvent.remoteId);
	    			context.getContentResolver().update(uri, values, null, null);
	            }
		        values.clear();
	    	}

	    	// iconKeyChanged is cleared at once, but iconTypeChanged is cleared only at the end,
	    	// because the delete condition below still reads it.
	    	if (calEvent.iconKeyChanged || calEvent.iconTypeChanged) {
	    		calEvent.iconKeyChanged = false;
		        // The sticker row is deleted when the key is "-1" with type 0, or when the type
		        // has just changed to a non-zero value. For example, a switch from type 0 to type
		        // 1 deletes it, and writeEvent then holds the icon in "sticker_type".
		        if (("-1".equals(calEvent.getIconKey()) && (calEvent.getIconType() == 0)) ||
		        		(calEvent.getIconType() != 0) && calEvent.iconTypeChanged) {
		            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
		            uri = ContentUris.withAppendedId(uri, calEvent.syncCode);
		            try {
		    			context.getContentResolver().delete(uri, null, null);
		            }
		    		catch (Exception urie) {
		    		    new StringBuilder().append("delete sticker failed: ").append(urie.getMessage());
		    		    new StringBuilder().append("calEvent.stickerPropId=").append(calEvent.syncCode) ;
		    		    new StringBuilder().append("calEvent.id=").append(calEvent.eventId) ;
		            }
		        }
		    	else if (calEvent.getIconType() == 0) {
			        ContentValues values = new ContentValues();

			        // Sticker icon setting
			        values.put("event_id", calEvent.eventId);    
		    		values.put("name", "Xsticker");
			        values.put("value", calEvent.getIconKey());
		            uri = Uri.parse(getCalendarUri() + "/extendedproperties");
		            if (calEvent.syncCode == -1) {
		    			Uri u = context.getContentResolver().insert(uri, values);
						calEvent.syncCode = Integer.valueOf(u.getLastPathSegment());
		            }
		            else {
		            	uri = ContentUris.withAppendedId(uri, calEvent.syncCode);
		    			context.getContentResolver().update(uri, values, null, null);
		            }
			        values.clear();
		    	}
	    		calEvent.iconTypeChanged = false;
	        }
		}
		else
            result = false;
		return result;
    }

	// ---- from CalendarStore.11.java ----
	/*
	 * Keeps an in-memory index of calendar events and writes per-event data back to the Android
	 * calendar provider. updateExtendedProperties stores app-specific settings as named
	 * extended-property rows and keeps each row's id on the event, so later calls update that row
	 * instead of inserting another. updateAttendee and writeReminders write attendee and reminder
	 * rows; on API 14 and later they use CalendarContract URIs, and on older systems a URI built from
	 * getCalendarUri(). removeEvent drops an event from the day-bucketed TreeMaps and the per-event
	 * lookup maps, and removeEventFromMaps calls loadContactEvents(context) if anything throws. All provider
	 * access goes through the context field, so it must be set before any of these calls.
	 */

    // imported stickers, keyed by sticker key

    /**
     * When set, updateExtendedProperties deletes an existing Xcolor row and never writes a new
     * one, but it still writes XcolorAsBackground.
     */



    /**
     * Day buckets, each value treated as an ArrayList of CalendarEvent. The key is the event's
     * start in local milliseconds: UTC millis plus the zone offset for timed events, plain millis
     * for all-day events. removeEvent passes this map as ranges[0].
     */
    /**
     * Buckets for the last day of events spanning more than one day. The key is end time plus
     * offset, with one day subtracted for all-day events. Passed as ranges[2].
     */
    /**
     * Passed as ranges[1]. Removal scans all of it for recurring events, and looks up one bucket
     * per middle day of events lasting more than two days.
     */
    /**
     * Supplies the offset added to timed events' keys in removeEventFromMaps; if it is not set,
     * that lookup throws and the removal falls back to reload.
     */

    /**
     * These four maps are keyed by event id; removal clears an event's entries from them only when
     * free is true.
     */
    /**
     * Keyed by event id; removal drops the entry for local-only events.
     */
    /**
     * Keyed by the decimal event id followed directly by the decimal start millis, e.g. id 7 and
     * start 1000 give "71000"; removal drops local-only events from it.
     */

    /**
     * While true, updateExtendedProperties writes nothing and returns false.
     */

    /**
     * Writes the event's changed app-specific settings as ExtendedProperties rows named Xcolor,
     * XcolorAsBackground, Xtaskstart, Xtaskstate, Xtaskprio, Xshowrepeats, XhideEventTitle,
     * Xcategory, Xsticker or XImpSticker. Each property keeps its row id in a field of the event,
     * where -1 means no row yet. In that case the row is inserted and the id is parsed from the
     * last path segment of the returned URI; otherwise the row with that id is updated. Returns
     * false, writing nothing, if the event is not visible or changed is set, and true otherwise.
     */
    @TargetApi(14)
    private boolean updateExtendedProperties(CalendarEvent event) {
        boolean result = true;
        Uri uri;
        Uri uri1;
        if (event.visible && !this.changed) {

            // Color rows are touched only when the color changed. A cleared color removes both
            // rows, while eventColorSync alone removes only the Xcolor row.
            if (event.colorChanged) {
                //delete old properties
                if ((!event.hasColor)||(eventColorSync)){
                    uri = CalendarContract.ExtendedProperties.CONTENT_URI;
                    // The Xcolor row is addressed by appending syncVersion to the URI that
                    // syncAdapterUriForCalendar returns for the event's calendar.
                    uri1 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri, event.calendar), event.syncVersion);

                    try {
                        context.getContentResolver().delete(uri1, null, null);
                        // Resetting to -1 makes the next color write insert a fresh Xcolor row; if
                        // the delete throws, the old id is kept.
                        event.syncVersion = -1;
                    }catch (Exception e){

                    }
                }

                if (!event.hasColor){
                    uri = CalendarContract.ExtendedProperties.CONTENT_URI;
                    uri1 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri, event.calendar), event.localId);

                    try{
                        context.getContentResolver().delete(uri1, null, null);
                        // Same pattern for the XcolorAsBackground row, whose id lives in localId.
                        event.localId = -1;
                    }catch (Exception e){

                    }

                }

                if (event.hasColor) {
                    Uri uri2;
                    ContentValues values = new ContentValues();
                    // Xcolor holds getDisplayColor() and is written only while eventColorSync is false.
                    if (!eventColorSync) {
                        values.put("event_id", event.eventId);
                        values.put("name", "Xcolor");
                        values.put("value", event.getDisplayColor());

                        uri = CalendarContract.ExtendedProperties.CONTENT_URI;

                        if (event.syncVersion == -1) {
                            // The new row id is the last path segment of the inserted row's URI; a
                            // null URI or a non-numeric segment throws out of this method.
                            event.syncVersion =
                                    Integer.valueOf(context.getContentResolver().insert(syncAdapterUriForCalendar(uri, event.calendar), values)
                                            .getLastPathSegment());
                            new StringBuilder("updateExtendedProperties2(): Xcolor: id=").append(event.syncVersion).append(" inserted");

                        } else {
                            uri2 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri, event.calendar),
                                    (long) event.syncVersion);

                            int result3 = context.getContentResolver().update(uri2, values, null, null);
                            new StringBuilder("updateExtendedProperties2(): Xcolor: ").append(result3).append(" row(s) updated");

                        }
                    }
                    // One ContentValues is reused, so it is cleared before each property so that
                    // the previous name and value do not carry over.
                    values.clear();

                    values.put("event_id", event.eventId);
                    values.put("name", "XcolorAsBackground");
                    // Stored as 1 or 0 from getColorLocked().
                    values.put("value", event.getColorLocked() ? 1 : 0);
                    uri = CalendarContract.ExtendedProperties.CONTENT_URI;

                    if (event.localId == -1) {

                        Uri result3 = context.getContentResolver().insert(syncAdapterUriForCalendar(uri,event.calendar), values);

                        // A null insert result leaves localId at -1, so the next call tries the
                        // insert again, and a long toast reports the failure.
                        if (result3 != null) {
                            event.localId = Integer.valueOf(result3.getLastPathSegment());
                            new StringBuilder("updateExtendedProperties2(): XcolorAsBackground: id=").append(event.localId).append(" inserted");
                        } else {
                            new StringBuilder("updateExtendedProperties2(): Error writing XcolorAsBackground ").append(values.toString());
                            Toast.makeText(context, "Writing flag \"colorAsBackground\" failed", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        uri2 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri,event.calendar), (long) event.localId);
                        int result4 = context.getContentResolver().update(uri2, values, null, null);
                        new StringBuilder("updateExtendedProperties2(): XcolorAsBackground: ").append(result4).append(" row(s) updated");
                    }
                    values.clear();

                }
            }

            //remember the task's initial start date
            if (event.localOnly && event.repeatKind == 0) {
                // Only local-only events with repeatKind 0 get task rows: start and state always,
                // and priority when it changed.
                ContentValues values = new ContentValues();
                values.put("event_id", event.eventId);
                values.put("name", "Xtaskstart");
                // The start is stored as decimal millis text, with the row id kept in originalId.
                values.put("value", String.valueOf(event.startMillis));

                uri = CalendarContract.ExtendedProperties.CONTENT_URI;
                if (event.originalId == -1) {
                    event.originalId = Integer.valueOf(context.getContentResolver().insert(syncAdapterUriForCalendar(uri,event.calendar), values)
                            .getLastPathSegment());
                    new StringBuilder("updateExtendedProperties2(): Xtaskstart: id=").append(event.originalId).append(" inserted");
                } else {
                    uri1 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri,event.calendar),
                            (long) event.originalId);
                    int result5 = context.getContentResolver().update(uri1, values, null, null);
                    new StringBuilder("updateExtendedProperties2(): Xtaskstart: ").append(result5).append(" row(s) updated");
                }
                values.clear();

                //state
                values.put("event_id", event.eventId);
                values.put("name", "Xtaskstate");
                // Stored as one more than taskState, so a taskState of 0 is written as "1"; the
                // row id is kept in lastSync.
                values.put("value", String.valueOf(event.taskState + 1));
                if (event.lastSync == -1) {
                    event.lastSync = Integer.valueOf(context.getContentResolver().insert(syncAdapterUriForCalendar(uri,event.calendar), values)
                            .getLastPathSegment());
                    new StringBuilder("updateExtendedProperties2(): Xtaskstate: id=").append(event.lastSync).append(" inserted");
                } else {
                    uri1 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri,event.calendar),
                            (long) event.lastSync);
                    int result6 = context.getContentResolver().update(uri1, values, null, null);
                    new StringBuilder("updateExtendedProperties2(): Xtaskstate: ").append(result6).append(" row(s) updated");
                }

                //priority
                if (event.priorityChanged) {
                    // Priority is written only when priorityChanged is set, and its row id lives
                    // in syncState.
                    values.clear();
                    values.put("event_id", event.eventId);
                    values.put("name", "Xtaskprio");
                    values.put("value", String.valueOf(event.getPriority()));

                    if (event.syncState == -1) {
                        event.syncState = Integer.valueOf(context.getContentResolver().insert(syncAdapterUriForCalendar(uri,event.calendar), values)
                                .getLastPathSegment());
                        new StringBuilder("updateExtendedProperties2(): Xtaskprio: id=").append(event.syncState).append(" inserted");
                    } else {
                        Uri uri2 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri,event.calendar),
                                (long) event.syncState);
                        int result7 = context.getContentResolver().update(uri2, values, null, null);
                        new StringBuilder("updateExtendedProperties2(): Xtaskprio: ").append(result7).append(" row(s) updated");
                    }
                }
                values.clear();

            }

            //show-repeats flag
            if (event.recurChanged) {
                ContentValues values = new ContentValues();
                values.put("event_id", event.eventId);
                values.put("name", "Xshowrepeats");
                // Value is 1 or 0 from getException(); the row id is kept in exceptionId.
                values.put("value", event.getException() ? 1 : 0);
                uri = CalendarContract.ExtendedProperties.CONTENT_URI;

                if (event.exceptionId == -1) {
                    event.exceptionId = Integer.valueOf(context.getContentResolver().insert(syncAdapterUriForCalendar(uri,event.calendar), values)
                            .getLastPathSegment());
                    new StringBuilder("updateExtendedProperties2(): Xshowrepeats: id=").append(event.exceptionId).append(" inserted");
                } else {
                    uri1 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri,event.calendar),
                            (long) event.exceptionId);
                    int result8 = context.getContentResolver().update(uri1, values, null, null);
                    new StringBuilder("updateExtendedProperties2(): Xshowrepeats: ").append(result8).append(" row(s) updated");
                }
                values.clear();

            }

            //hide-title flag changed
            if (event.alarmsDisabledChanged) {
                ContentValues values = new ContentValues();
                values.put("event_id", event.eventId);
                values.put("name", "XhideEventTitle");
                // Value is 1 or 0 from getAlarmsDisabled(); the row id is kept in remoteId.
                values.put("value", event.getAlarmsDisabled() ? 1 : 0);
                uri = CalendarContract.ExtendedProperties.CONTENT_URI;

                if (event.remoteId == -1) {
                    event.remoteId = Integer.valueOf(context.getContentResolver().insert(syncAdapterUriForCalendar(uri,event.calendar), values)
                            .getLastPathSegment());
                    new StringBuilder("updateExtendedProperties2(): XhideEventTitle: id=").append(event.remoteId).append(" inserted");
                } else {
                    uri1 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri,event.calendar),
                            (long) event.remoteId);
                    int result9 = context.getContentResolver().update(uri1, values, null, null);
                    new StringBuilder("updateExtendedProperties2(): XhideEventTitle: ").append(result9).append(" row(s) updated");
                }
                values.clear();

            }

            //category changed
            if (event.colorKeyChanged) {
                Uri syncAdapterUri;
                // A null color key deletes the Xcategory row whose id is parentId; any exception
                // from the delete is caught here.
                if (event.getColorKey() == null) {
                    //no category set, delete the property
                    uri = CalendarContract.ExtendedProperties.CONTENT_URI;
                    syncAdapterUri = syncAdapterUriForCalendar(uri, event.calendar);
                    uri1 = ContentUris.withAppendedId(syncAdapterUri,(long) event.parentId);
                    try {
                        context.getContentResolver().delete(uri1, null, null);
                    } catch (Exception e) {
                        new StringBuilder("delete category failed: ").append(e.getMessage());
                        new StringBuilder("calEvent.categoryPropId=").append(event.parentId);
                        new StringBuilder("calEvent.id=").append(event.eventId);
                    }

                } else {
                    Uri uri6;
                    ContentValues values = new ContentValues();
                    values.put("event_id", event.eventId);
                    values.put("name", "Xcategory");
                    // Otherwise the color key itself is stored, inserted or updated through
                    // parentId.
                    values.put("value", event.getColorKey());
                    uri = CalendarContract.ExtendedProperties.CONTENT_URI;

                    if (event.parentId == -1) {
                        event.parentId = Integer.valueOf(context.getContentResolver().insert(syncAdapterUriForCalendar(uri, event.calendar), values)
                                .getLastPathSegment());
                        new StringBuilder("updateExtendedProperties2(): Xcategory: id=").append(event.parentId).append(" inserted");
                    } else {
                        uri6 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri, event.calendar),
                                (long) event.parentId);
                        int result10 = context.getContentResolver().update(uri6, values, null, null);
                        new StringBuilder("updateExtendedProperties2(): Xcategory: ").append(result10).append(" row(s) updated");
                    }
                    values.clear();
                }
            }

            //icon
            if (event.iconKeyChanged || event.iconTypeChanged) {
                // iconKeyChanged is cleared up front, but iconTypeChanged stays set until the end
                // because the delete test below reads it.
                event.iconKeyChanged = false;

                //which kind of icon was used
                //delete if none selected
                if ((("-1".equals(event.getIconKey())) && (event.getIconType() == 0 || event.getIconType() == 2)) ||
                        (event.getIconType() == 1 && event.iconTypeChanged)) {
                    //delete the sticker property
                    uri = CalendarContract.ExtendedProperties.CONTENT_URI;
                    // Deletion happens when the key is "-1" with icon type 0 or 2, or when the
                    // type just changed to 1. For example, switching from type 0 to type 1 sets
                    // iconTypeChanged, and the Xsticker row with id syncCode is removed.
                    Uri syncAdapterUri = syncAdapterUriForCalendar(uri, event.calendar);
                    uri1 = ContentUris.withAppendedId(syncAdapterUri,(long) event.syncCode);
                    try {
                        context.getContentResolver().delete(uri1, null, null);
                    } catch (Exception e) {
                        new StringBuilder("delete sticker failed: ").append(e.getMessage());
                        new StringBuilder("calEvent.stickerPropId=").append(event.syncCode);
                        new StringBuilder("calEvent.id=").append(event.eventId);
                    }
                } else if ((event.getIconType() == 0)) {
                    // Type 0 stores the icon key directly as Xsticker.
                    ContentValues values = new ContentValues();
                    values.put("event_id", event.eventId);
                    values.put("name", "Xsticker");
                    values.put("value", event.getIconKey());
                    uri = CalendarContract.ExtendedProperties.CONTENT_URI;
                    if (event.syncCode == -1) {
                        event.syncCode = Integer.valueOf(context.getContentResolver().insert(syncAdapterUriForCalendar(uri,event.calendar), values)
                                .getLastPathSegment());
                        new StringBuilder("updateExtendedProperties2(): Xsticker: id=").append(event.syncCode).append(" inserted");
                    } else {
                        Uri uri6 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri,event.calendar),
                                (long) event.syncCode);
                        int result11 = context.getContentResolver().update(uri6, values, null, null);
                        new StringBuilder("updateExtendedProperties2(): Xsticker: ").append(result11).append(" row(s) updated");
                    }
                    values.clear();

                } else if ((event.getIconType() == 2)) {
                    // Type 2 shares the syncCode row with type 0 but names it XImpSticker. It
                    // stores the key of the IconEntry found in calendarIdMap under the icon key,
                    // so that entry must exist.
                    ContentValues values = new ContentValues();
                    values.put("event_id", event.eventId);
                    values.put("name", "XImpSticker");

                    values.put("value", ((IconEntry) calendarIdMap.get(event.getIconKey())).key);
                    uri = CalendarContract.ExtendedProperties.CONTENT_URI;
                    if (event.syncCode == -1) {
                        event.syncCode = Integer.valueOf(context.getContentResolver().insert(syncAdapterUriForCalendar(uri,event.calendar), values)
                                .getLastPathSegment());
                        new StringBuilder("updateExtendedProperties2(): XImpSticker: id=").append(event.syncCode).append(" inserted");
                    } else {
                        Uri uri6 = ContentUris.withAppendedId(syncAdapterUriForCalendar(uri,event.calendar),
                                (long) event.syncCode);
                        int result11 = context.getContentResolver().update(uri6, values, null, null);
                        new StringBuilder("updateExtendedProperties2(): XImpSticker: ").append(result11).append(" row(s) updated");
                    }
                    values.clear();

                }
                // Cleared last. A type 1 icon whose type did not change reaches none of the
                // branches above and writes nothing.
                event.iconTypeChanged = false;
            }

        } else {
            result = false;
        }

        return result;
    }

    /**
     * Inserts or updates one Attendees row for the attendee. An attendee whose eventId is -1 is
     * first attached to calendarEvent's id. A row is inserted when the attendee's id is -1 or
     * forceInsert is set, and the new id parsed from the returned URI is stored on the attendee;
     * otherwise the row with that id is updated.
     */
    public final void updateAttendee(Attendee2 attendee, CalendarEvent calendarEvent, boolean forceInsert) {
        Uri uri;
        // API 14 and later use CalendarContract.Attendees, and exceptions from the insert or the
        // update are caught and not propagated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (attendee.eventId == -1) {
                attendee.eventId = calendarEvent.eventId;
            }

            ContentValues values = new ContentValues();
            values.put("event_id", attendee.eventId);
            // With forceInsert the name column is left out, so the inserted row gets no
            // attendeeName from this call.
            if (!forceInsert) {
                values.put("attendeeName", attendee.name);
            }
            values.put("attendeeEmail", attendee.email);
            values.put("attendeeRelationship", attendee.relationship);
            values.put("attendeeType", attendee.type);
            values.put("attendeeStatus", attendee.status);
            // API 16 and later also fill the attendeeIdentity and attendeeIdNamespace columns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                values.put("attendeeIdentity", "");
                values.put("attendeeIdNamespace", "");
            }

            uri = CalendarContract.Attendees.CONTENT_URI;
            if ((attendee.id == -1)||(forceInsert)) {
                try {
                    // Integer.valueOf of the last path segment becomes the attendee's row id for
                    // later updates; on an exception the id keeps its previous value.
                    attendee.id = Integer.valueOf(context.getContentResolver().insert(uri, values)
                            .getLastPathSegment());
                } catch (Exception e){
                    new StringBuilder("updateAttendee failed (1)").append(e.getMessage());
                }
            } else {
                try {
                    Uri uri1 = ContentUris.withAppendedId(uri,
                            (long) attendee.id);
                    context.getContentResolver().update(uri1, values, null, null);
                } catch (Exception e){
                    new StringBuilder("updateAttendee failed (2)").append(e.getMessage());
                }
            }
            values.clear();
        } else {

            // Older systems write to getCalendarUri() plus "/attendees" and always include the
            // name. Only a NumberFormatException from parsing the new id is caught, and the update
            // path catches nothing.
            if (attendee.eventId == -1) {
                attendee.eventId = calendarEvent.eventId;
            }

            ContentValues values = new ContentValues();
            values.put("event_id", attendee.eventId);
            values.put("attendeeName", attendee.name);
            values.put("attendeeEmail", attendee.email);
            values.put("attendeeRelationship", attendee.relationship);
            values.put("attendeeStatus", attendee.status);
            values.put("attendeeType", attendee.type);

            uri = Uri.parse(getCalendarUri() + "/attendees");
            if ((attendee.id == -1)||(forceInsert)) {
                try {
                    attendee.id = Integer.valueOf(context.getContentResolver().insert(uri, values)
                            .getLastPathSegment());
                } catch (NumberFormatException ignore) {
                }
            } else {
                Uri uri2 = ContentUris.withAppendedId(uri, (long) attendee.id);
                context.getContentResolver().update(uri2, values, null, null);
            }
            values.clear();
        }
    }

    /**
     * Inserts one Reminders row per alarm of a visible event that has an alarm list, taking
     * minutes from the GridCell's column and method from its span. It only inserts; existing
     * reminder rows are neither updated nor removed here. Exceptions are caught per alarm, so one
     * failed insert does not stop the remaining ones.
     */
    private void writeReminders(CalendarEvent calendarEvent) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (calendarEvent.visible && calendarEvent.hasAlarmList()) {
                new StringBuilder("event has ").append(calendarEvent.getAlarms().size()).append(" reminders...writing to db");
                Iterator iterator = calendarEvent.getAlarms().iterator();

                while (iterator.hasNext()) {
                    GridCell alarm = (GridCell) iterator.next();
                    ContentValues values = new ContentValues();
                    values.put("event_id", calendarEvent.eventId);
                    values.put("minutes", alarm.column);
                    values.put("method", alarm.span);

                    uri = CalendarContract.Reminders.CONTENT_URI;

                    try {
                        context.getContentResolver().insert(uri, values);
                    } catch (Exception e) {
                        e.toString();
                    }
                    values.clear();
                }
            }
        } else {
            if (calendarEvent.visible && calendarEvent.hasAlarmList()) {
                new StringBuilder("event has ").append(calendarEvent.getAlarms().size()).append(" reminders...writing to db");
                Iterator iterator = calendarEvent.getAlarms().iterator();

                while (iterator.hasNext()) {
                    GridCell alarm = (GridCell) iterator.next();
                    ContentValues values = new ContentValues();
                    values.put("event_id", calendarEvent.eventId);
                    values.put("minutes", alarm.column);
                    values.put("method", alarm.span);

                    // The pre-API-14 path builds the reminders URI from getCalendarUri().
                    uri = Uri.parse(getCalendarUri() + "/reminders");

                    try {
                        context.getContentResolver().insert(uri, values);
                    } catch (Exception e) {
                        e.toString();
                    }
                    values.clear();
                }
            }
        }
    }

    /**
     * Removes the entries of the given event from the list.
     * @param holderEvent the event
     * @param eventList the list
     */
    private static void removeEventFromList(CalendarEvent holderEvent, ArrayList eventList) {
        // Indices are gathered first and removed afterwards, because removing inside the for-each
        // would throw ConcurrentModificationException. Matching is by eventId, not by object
        // identity.
        ArrayList removals = new ArrayList();

        int rCounter = 0;
        for (Object aEventList : eventList) {
            CalendarEvent removeEvent = (CalendarEvent) aEventList;
            if (removeEvent.eventId == holderEvent.eventId) {
                removals.add(rCounter);
            }
            rCounter++;
        }
        int range = removals.size();

        for (int x = 0; x < range; x++) {
            // The cast unboxes the Integer, so remove(int) by position is called rather than
            // remove(Object).
            eventList.remove((int) removals.get(range - 1 - x));
        }
    }

    /**
     * Removes the event using this store's own maps. The ranges are eventsByStart, recurringEvents
     * and endEvents in that order, and the account maps are calendarNames, calendarColors,
     * calendarOwners and calendarAccounts. force is false, so invisible events are left in place.
     */
    public final void removeEvent(CalendarEvent event, boolean free) {
        removeEventFromMaps(event, free, false, new TreeMap[]{
                this.eventsByStart, this.recurringEvents, this.endEvents}, new HashMap[]{
                this.calendarNames, this.calendarColors, this.calendarOwners, this.calendarAccounts});
    }

    /**
     * Removes every entry for the event's id from the three day-bucket maps, and from the four
     * account maps when free is set; local-only events are also dropped from alarms and
     * eventsByKey. It runs only for visible events unless force is set. Bucket keys are looked up
     * as UTC millis plus an offset, so timeDifference must match how the keys were formed.
     */
    private void removeEventFromMaps(CalendarEvent event, boolean free, boolean force, TreeMap[] ranges, HashMap[] accountMaps) {
        new StringBuilder("event: duration=").append(event.getDays()).append(" days");
        try {
            long timeDifference;
            // All-day events are looked up with no offset, while timed ones add the zone offset in
            // effect at their start. For example, a start of 1000 in a zone at +3600000 looks up
            // key 3601000.
            if (event.allDay) {
                timeDifference = 0L;
            } else {
                timeDifference = this.timeZone.getOffset(event.startMillis);
            }
            if (event.visible || force) {
                // The scan-everything branch runs only when free is set and rrule is non-empty.
                // Otherwise the event is removed only from the buckets that its own start and end
                // point to.
                if ((event.rrule != null) && ((event.rrule == null) || (event.rrule.length() != 0)) && (free)) {
                    new StringBuilder("rrule=").append(event.rrule);

                    ArrayList removalList = new ArrayList();
                    // Every start bucket is scanned, since a recurring event can sit under many
                    // dates as separate instances sharing one eventId.
                    Collection eventsByDate = ranges[0].values();

                    for (Object anEventsByDate : eventsByDate) {
                        removalList.clear();
                        ArrayList rangeList = (ArrayList) anEventsByDate;

                        int counter = 0;
                        for (Object aRangeList : rangeList) {
                            CalendarEvent holderEvent = (CalendarEvent) aRangeList;
                            if (holderEvent.eventId == event.eventId) {
                                removalList.add(counter);
                            }
                            counter++;
                        }

                        for (int i = 0; i < removalList.size(); i++) {
                            CalendarEvent holderEvent = (CalendarEvent) rangeList.get((int) removalList.get(removalList.size() - 1 - i));
                            rangeList.remove((int) removalList.get(removalList.size() - 1 - i));
                            // A removed instance spanning several days also has an end bucket. Its
                            // key uses that instance's zone raw offset, plus DST savings when
                            // daylight time applies at its start, and its end minus one day when
                            // it is all-day.
                            if (holderEvent.getDays() > 1) {
                                TimeZone zone = holderEvent.getStartCalendar().getTimeZone();
                                long offset = (long) zone.getRawOffset();
                                if (zone.inDaylightTime(new Date(holderEvent.startMillis))) {
                                    offset += (long) zone.getDSTSavings();
                                }

                                long endTime = holderEvent.endMillis;
                                if (holderEvent.allDay) {
                                    endTime -= 86400000L;
                                }
                                new StringBuilder("removeCalendarEvent at ").append(endTime + offset);

                                // A missing end bucket is skipped.
                                ArrayList longList = (ArrayList) ranges[2].get(endTime + offset);
                                if (longList != null) {
                                    ArrayList longListRemoval = new ArrayList();

                                    counter = 0;
                                    for (Object aLongList : longList) {
                                        CalendarEvent event3 = (CalendarEvent) aLongList;
                                        if (event3.eventId == event.eventId) {
                                            longListRemoval.add(counter);
                                        }
                                        counter++;
                                    }

                                    for (int i1 = 0; i1 < longListRemoval.size(); i1++) {
                                        longList.remove((int) longListRemoval.get(longListRemoval.size() - 1 - i1));
                                    }

                                }
                            }
                        }
                    }

                    // Every bucket of ranges[1] is then scanned the same way, without end-bucket
                    // handling.
                    eventsByDate = ranges[1].values();

                    for (Object anEventsByDate1 : eventsByDate) {
                        ArrayList rangeList = (ArrayList) anEventsByDate1;
                        removalList.clear();

                        int counter = 0;
                        for (Object aRangeList : rangeList) {
                            CalendarEvent holderEvent = (CalendarEvent) aRangeList;
                            if (holderEvent.eventId == event.eventId) {
                                removalList.add(counter);
                            }
                            counter++;
                        }

                        for (int i = 0; i < removalList.size(); i++) {
                            rangeList.remove((int) removalList.get(removalList.size() - 1 - i));
                        }
                    }
                    removalList.clear();
                } else {


                    // The start bucket is checked only if it exists.
                    ArrayList eventList = (ArrayList) ranges[0].get(event.startMillis + timeDifference);
                    if (eventList != null) {
                        removeEventFromList(event, eventList);
                    }

                    // Events over one day also sit in the end bucket of their last day. For an
                    // all-day event of 3 days from S, endMillis is S plus 3 days, and the key is S
                    // plus 2 days.
                    if (event.getDays() > 1) {
                        long time = event.endMillis;
                        if (event.allDay) {
                            time -= 86400000L;
                        }
                        new StringBuilder("removeCalendarEvent at ").append(time + timeDifference);

                        eventList = (ArrayList) ranges[2].get(time + timeDifference);
                        if (eventList != null) {
                            removeEventFromList(event, eventList);
                        }
                    }

                    // Events over two days occupy one ranges[1] bucket for each middle day,
                    // beginning the day after the start.
                    if (event.getDays() > 2) {
                        long time = event.startMillis + 86400000L;
                        if (!event.allDay) {
                            // Calendar field numbers 9, 11, 10, 12, 13 and 14 are AM_PM,
                            // HOUR_OF_DAY, HOUR, MINUTE, SECOND and MILLISECOND, so this moves a
                            // timed event's second day to local midnight.
                            Calendar adjusted = Calendar.getInstance();
                            adjusted.setTimeInMillis(time);
                            adjusted.set(9, 0);
                            adjusted.set(11, 0);
                            adjusted.set(10, 0);
                            adjusted.set(12, 0);
                            adjusted.set(13, 0);
                            adjusted.set(14, 0);
                            time = adjusted.getTimeInMillis();
                        }

                        long endTime = event.endMillis;
                        // An endMillis of 0 is replaced by the start plus getDurationSeconds()
                        // times 1000.
                        if (endTime == 0L) {
                            endTime = event.startMillis + event.getDurationSeconds() * 1000L;
                        }
                        // All-day events stop before the last day, while timed ones also visit a
                        // day whose midnight equals end minus one day. For example, an all-day
                        // event from S to S plus 4 days visits S plus 1 day and S plus 2 days, its
                        // two middle days.
                        while (((event.allDay) && (time < endTime - 86400000L)) ||
                                ((!event.allDay) && (time <= endTime - 86400000L))) {
                            eventList = (ArrayList) ranges[1].get(time + timeDifference);
                            if (eventList != null) removeEventFromList(event, eventList);
                            time += 86400000L;
                        }
                    }

                }
                // Without free, the event's entries in the name, color, owner and account maps
                // stay in place.
                if (free) {
                    accountMaps[0].remove(event.eventId);
                    accountMaps[1].remove(event.eventId);
                    accountMaps[2].remove(event.eventId);
                    accountMaps[3].remove(event.eventId);
                }

                if (event.localOnly) {
                    // Built as the id and the start concatenated as decimal text, the same form as
                    // the keys of eventsByKey.
                    String key = String.valueOf(event.eventId) + String.valueOf(event.startMillis);
                    alarms.remove(event.eventId);
                    eventsByKey.remove(key);
                }
            }
        } catch (Exception e) {
            // Any exception during removal ends it early and calls loadContactEvents(context) (a full reload) instead of
            // propagating.
            loadContactEvents(context);
        }
    }
	// ---- from CalendarStore.12.java ----
	/*
	 * Keeps in-memory indexes of calendar events keyed by event id, applies edits of single or
	 * repeating events to the Android calendar content provider, widens the loaded date range, and
	 * manages per-category settings. editEvent picks, by mode and platform level, how an event is
	 * split, cut short with an UNTIL rule, or removed, working through removeEvent, saveEvent,
	 * deleteTask and the tree maps. extendRules moves startCalendar or endCalendar and re-runs
	 * assignRule over the tracked events. The static category methods share the categories map and the
	 * prefCategories SharedPreferences, where a bare category name holds the color and name+suffix
	 * keys hold flags and defaults. exportCategories and importCategories move those settings to and
	 * from a comma-separated text file on external storage, one line per category.
	 */

	private final static String KEY_CATEGORIES = "prefCategories";
	private final static String KEY_BACKGROUND = "_asBackground";
	private final static String KEY_HIDE_TITLE = "_hideEventTitle";
	
	/**
	 * Static map from category name to its CalendarInfo, shared by all the static category
	 * methods; it starts null and must be assigned before saveCategory, renameCategory,
	 * loadCategory, deleteCategory, saveAllCategories or importCategories run, since each of them
	 * dereferences it.
	 */
	
	/**
	 * Set to true, together with cancelled, only by markChanged, which runs after a row is deleted
	 * from the calendar provider.
	 */
	
	

	/**
	 * Bounds of the loaded window; extendRules moves the end forward or the start back and then
	 * re-runs assignRule for the tracked events.
	 */
	
	/**
	 * These three maps are always handed to addToMaps and assignRule as one array, in the order
	 * eventsByStart, recurringEvents, endEvents.
	 */
	/**
	 * Keyed by event id; editEvent drops an id from all four calendar maps so its values are
	 * refreshed, and extendRules walks the keys of calendarNames or calendarColors and fetches the
	 * event from calendarOwners or calendarAccounts.
	 */
	/**
	 * Holds a stored copy per event id, which editEvent passes to addToMaps and then removes, so a
	 * later edit of the same id finds no leftover copy.
	 */
	/**
	 * Looked up by event id in edit modes 0 and 2 to get the series record whose rule or
	 * recurrence dates change; an entry must exist for those modes, because the result is used
	 * without a null check.
	 */
	
	/**
	 * Grows only in saveCategory, and only when a category id not yet in categories is created.
	 */


	
	/**
	 * Applies an edit of ev according to mode: 0 splits one occurrence off a series, 2 ends the
	 * series just before ev's start, and any other value removes ev and either deletes its
	 * provider row here or hands it to deleteTask. Devices before ICE_CREAM_SANDWICH take the
	 * first block, which builds row URIs from getCalendarUri() plus "/events" and clears the
	 * per-event calendar maps for every mode; newer devices use
	 * CalendarContract.Events.CONTENT_URI.
	 */
	public final void editEvent(CalendarEvent ev, int mode) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// events that are not visible are left unchanged
			if (!ev.visible) {
				return;
			}
			// The previous copy is handed to addToMaps with the three maps before any remove or
			// save, and is then dropped from eventsByTime.
			TreeMap[] maps = new TreeMap[] {eventsByStart, recurringEvents, endEvents};
			// take the previously stored copy of this event out of the maps
			CalendarEvent stored = (CalendarEvent) eventsByTime.get(ev.eventId);
			if (stored != null) {
				addToMaps(stored, maps);
				eventsByTime.remove(ev.eventId);
			}

			// remove previous event mapping/timezone/reminders before saving event,
			// to enforce refresh of these values
			calendarNames.remove(ev.eventId);
			calendarOwners.remove(ev.eventId);
			calendarColors.remove(ev.eventId);
			calendarAccounts.remove(ev.eventId);

			switch (mode) {
			// The occurrence's start is added as a recurrence date to both ev and its series
			// record; ev is then reset to originalStart and originalEnd with repeatCount 0,
			// removed, and saved again with mode 1.
			case 0: {
				// split the event
				ev.addRecurrenceDate(ev.startMillis, 1);
				
				CalendarEvent first = (CalendarEvent) eventCounts.get(ev.eventId);
				first.addRecurrenceDate(ev.startMillis, 1);

				// Both the millis fields and the Calendar objects are reset, so the two forms of
				// start and end agree before saving.
				ev.startMillis = ev.originalStart;
				ev.getStartCalendar().setTimeInMillis(ev.startMillis);
				ev.endMillis = ev.originalEnd;
				ev.getEndCalendar().setTimeInMillis(ev.endMillis);

				ev.repeatCount = 0;

				// first deleting original event to remove all its fields (rdates, exdates, etc..)
				removeEvent(ev, true);
				
				saveEvent(ev, 1);
				break;
			}
			// Same rule rewrite as the newer-device path below: COUNT is cut out, an UNTIL one
			// second before ev's start is set, and the series record is removed and saved with
			// mode 2.
			case 2: {
				// update recurring rule to stop at this day and save event with
				// new recurring rule
				CalendarEvent first = (CalendarEvent) eventCounts.get(ev.eventId);
				
				// the rule ends one second before the selected occurrence
				Calendar c = (Calendar) ev.getStartCalendar().clone();
				c.add(Calendar.SECOND, -1);

				SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
				sd.setTimeZone(TimeZone.getTimeZone("UTC"));
				String formatUntil = ";UNTIL=" + sd.format(c.getTime()) + "Z";
				String oldRrule = first.rrule;
				first.count = 0;
				if (oldRrule.contains("COUNT")) {
					int countStartIndex = oldRrule.indexOf("COUNT=");
					int countEndIndex = oldRrule.indexOf(';', countStartIndex);
					if (countEndIndex > 0) {
						oldRrule = oldRrule.replaceFirst(
								oldRrule.substring(countStartIndex - 1,
										countEndIndex), "");
					} else {
						oldRrule = oldRrule.substring(0, countStartIndex - 1);
					}
					ev.count -= ev.repeatCount;
				}

				String newRrule;
				if (oldRrule.contains("UNTIL")) {
					int untilStartIndex = oldRrule.indexOf("UNTIL=");
					int untilEndIndex = oldRrule.indexOf(';', untilStartIndex);
					if (untilEndIndex > 0) {
						newRrule = oldRrule.replaceFirst(
								oldRrule.substring(untilStartIndex - 1,
										untilEndIndex), formatUntil);
					} else {
						newRrule = oldRrule.substring(0, untilStartIndex - 1)
								+ formatUntil;
					}
				} else {
					// there is no count or until in current rrule, we put the
					// until part before the first ';' of the rrule
					if (oldRrule.indexOf(';') > 0) {
						newRrule = oldRrule.replaceFirst(";", formatUntil + ";");
					} else {
						newRrule = oldRrule + formatUntil;
					}
				}

				// first deleting original event to remove all its fields (rdates, exdates, etc..)
				removeEvent(first, true);
				
				// set the new recurring rule to the _existing_ event
				first.rrule = newRrule;
				saveEvent(first, 2);
				break;
			}
			default: {
				// first deleting original event to remove all its fields (rdates, exdates, etc..)
				removeEvent(ev, true);
				
				// The ternary below passes the negation of calendarChanged as deleteTask's second
				// argument.
				boolean deleteFutureIfRepeating = false;

				// delete mode 1 or 3 (of the previous calendar, if the calendar was changed)
				// is handled by deleteTask
				deleteFutureIfRepeating = (!ev.calendarChanged && (ev.repeatKind == 1 || ev.repeatKind == 3))
						|| (ev.calendarChanged
								&& (ev.oldCalendar.getDeleteMode() == 1 || ev.oldCalendar.getDeleteMode() == 3));

				// The row is deleted here only when deleteTask is not used; markChanged runs only
				// if delete returned without throwing.
				if (!deleteFutureIfRepeating && !(ev.localOnly && ev.repeatKind == 2)) {
					try {
						Uri uri = ContentUris.withAppendedId(Uri.parse(getCalendarUri() + "/events"), ev.eventId);
						context.getContentResolver().delete(uri, null,
								null);
						markChanged();
					} catch (Exception e) {
						// a failed delete is ignored
					}
				}

				if (deleteFutureIfRepeating) {
					deleteTask(ev, ev.calendarChanged ? false : true);
				}
				break;
			}
			}
			return;
		}

		// defensive check (in case target event became not visible while edit
		// was in progress)
		if (!ev.visible) {
			return;
		}
		
		TreeMap[] maps = new TreeMap[] {eventsByStart, recurringEvents, endEvents};
		// take the previously stored copy of this event out of the maps
		CalendarEvent stored = (CalendarEvent) eventsByTime.get(ev.eventId);
		if (stored != null) {
			addToMaps(stored, maps);
			eventsByTime.remove(ev.eventId);
		}

		boolean deleteFutureIfRepeating = false;
		switch (mode) {
		// Unlike the older path, ev keeps its own start and end, is removed with removeEvent(ev,
		// false), is marked ACCESS_PRIVATE and is saved through the three-argument saveEvent with
		// mode 0.
		case 0: {
			// split the event
			ev.addRecurrenceDate(ev.startMillis, 1);
			
			CalendarEvent first = (CalendarEvent) eventCounts.get(ev.eventId);
			first.addRecurrenceDate(ev.startMillis, 1);
			
			// now delete recurring event
			removeEvent(ev, false);

			ev.setClassification(CalendarContract.Events.ACCESS_PRIVATE);
			saveEventInternal(ev, (int) mode, false);
			break;
		}
		// On this path the per-event calendar maps are cleared only in mode 2 and the default
		// branch, never in mode 0.
		case 2: {
			// update recurring rule to stop at this day and save event with
			// new recurring rule
			calendarNames.remove(ev.eventId);
			calendarOwners.remove(ev.eventId);
			calendarColors.remove(ev.eventId);
			calendarAccounts.remove(ev.eventId);

			// first is the series record; its rule is rewritten, and it, not ev, is removed and
			// saved.
			CalendarEvent first = (CalendarEvent) eventCounts.get(ev.eventId);
			
			// the rule ends one second before the selected occurrence
			Calendar c = (Calendar) ev.getStartCalendar().clone();
			c.add(Calendar.SECOND, -1);

			SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			sd.setTimeZone(TimeZone.getTimeZone("UTC"));
			// formatUntil is ";UNTIL=" plus the UTC stamp of c plus "Z". Because c is one second
			// before the selected start, the last instance the series allows falls strictly before
			// that occurrence.
			String formatUntil = ";UNTIL=" + sd.format(c.getTime()) + "Z";
			String oldRrule = first.rrule;
			
			first.count = 0;
			// COUNT and UNTIL may not both bound a recurrence rule, so COUNT is cut out together
			// with its leading ';'. Example: "FREQ=WEEKLY;COUNT=10;BYDAY=MO" loses ";COUNT=10" and
			// becomes "FREQ=WEEKLY;BYDAY=MO", while "FREQ=DAILY;COUNT=5" is cut at the ';' to
			// "FREQ=DAILY". COUNT must not be the first part, since countStartIndex - 1 has to be
			// the ';' before it.
			if (oldRrule.contains("COUNT")) {
				int countStartIndex = oldRrule.indexOf("COUNT=");
				int countEndIndex = oldRrule.indexOf(';', countStartIndex);
				if (countEndIndex > 0) {
					oldRrule = oldRrule.replaceFirst(
							oldRrule.substring(countStartIndex - 1,
									countEndIndex), "");
				} else {
					oldRrule = oldRrule.substring(0, countStartIndex - 1);
				}
				ev.count -= ev.repeatCount;
			}

			String newRrule;
			// An existing UNTIL part is replaced where it stands, or cut off and re-appended when
			// it is the last part of the rule.
			if (oldRrule.contains("UNTIL")) {
				int untilStartIndex = oldRrule.indexOf("UNTIL=");
				int untilEndIndex = oldRrule.indexOf(';', untilStartIndex);
				if (untilEndIndex > 0) {
					newRrule = oldRrule.replaceFirst(
							oldRrule.substring(untilStartIndex - 1,
									untilEndIndex), formatUntil);
				} else {
					newRrule = oldRrule.substring(0, untilStartIndex - 1)
							+ formatUntil;
				}
			} else {
				// there is no count or until in current rrule, we put the
				// until part before the first ';' of the rrule
				if (oldRrule.indexOf(';') > 0) {
					// Example: "FREQ=WEEKLY;BYDAY=MO" becomes
					// "FREQ=WEEKLY;UNTIL=<stamp>Z;BYDAY=MO", while a rule with no ';', such as
					// "FREQ=DAILY", gets the part appended at the end.
					newRrule = oldRrule.replaceFirst(";", formatUntil + ";");
				} else {
					newRrule = oldRrule + formatUntil;
				}
			}

			// first deleting original event to remove all its fields (rdates, exdates, etc..)
			removeEvent(first, true);
			
			// set the new recurring rule to the _existing_ event
			first.rrule = newRrule;
			saveEvent(first, 2);
			break;
		}
		default:
			// remove previous event mapping/timezone/reminders before saving event,
			// to enforce refresh of these values
			calendarNames.remove(ev.eventId);
			calendarOwners.remove(ev.eventId);
			calendarColors.remove(ev.eventId);
			calendarAccounts.remove(ev.eventId);

			removeEvent(ev, true);
			
			// delete mode 1 or 3 (of the previous calendar, if the calendar was changed)
			// is handled by deleteTask
			deleteFutureIfRepeating = (!ev.calendarChanged && (ev.repeatKind == 1 || ev.repeatKind == 3))
					|| (ev.calendarChanged
							&& (ev.oldCalendar.getDeleteMode() == 1 || ev.oldCalendar.getDeleteMode() == 3));

			// Example: with calendarChanged false and repeatKind 0 the flag is false, so the row
			// for ev.eventId is deleted directly; a failing delete is swallowed and markChanged is
			// then skipped. A Google task (repeatKind 2) has no row among the events.
			if (!deleteFutureIfRepeating && !(ev.localOnly && ev.repeatKind == 2)) {
				try {
					Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, ev.eventId);
					context.getContentResolver().delete(uri, null,
							null);

					markChanged();
				} catch (Exception e) {
					// a failed delete is ignored
				}

			}
			break;
		}

		// Only the default branch can set the flag, so deleteTask is reached only from there,
		// after the switch has finished.
		if (deleteFutureIfRepeating)
			deleteTask(ev, ev.calendarChanged ? false : true);
	}

	/**
	 * Sets both flags; editEvent calls it after each provider delete that returns without
	 * throwing.
	 */
	public final void markChanged() {
		backgroundColorSet = true;
		cancelled = true;
	}

	/**
	 * Shorthand for extendRules with no target calendar, which shifts the chosen bound by six
	 * months.
	 */
	public final void extendRulesDefault(boolean extendHead) {
		this.extendRules(extendHead, null);
	}

	/**
	 * Widens the window at one end and re-runs assignRule for each tracked event so its rules
	 * cover the new range. With replaceStartEndToCal null, the bound moves by six months; for
	 * example, an end in month index 9 moves to index 3 of the next year, because Calendar.add
	 * carries into the year. Otherwise only the year and month are copied from the given calendar,
	 * and day and time stay as they were.
	 */
	public final void extendRules(boolean extendHead,
			Calendar replaceStartEndToCal) {
		TreeMap[] maps = new TreeMap[] { eventsByStart, recurringEvents,
				endEvents };

		HashMap[] calendarHashMaps = new HashMap[] { calendarNames,
				calendarColors, calendarOwners, calendarAccounts};

		if (!extendHead) {
			if (replaceStartEndToCal == null) {
				endCalendar.add(Calendar.MONTH, 6);
			} else {
				endCalendar.set(Calendar.YEAR,
						replaceStartEndToCal.get(Calendar.YEAR));
				endCalendar.set(Calendar.MONTH,
						replaceStartEndToCal.get(Calendar.MONTH));
			}

			// The loop walks a clone of the keys because calendarColors is passed to assignRule
			// inside calendarHashMaps and may change during the loop; keys are unboxed as Integer
			// event ids.
			HashMap calendarColorsClone = (HashMap) calendarColors.clone();
			for (Iterator iter = calendarColorsClone.keySet().iterator(); iter
					.hasNext();) {
				int eventId = (Integer) iter.next();
				CalendarEvent ev = (CalendarEvent) calendarAccounts.get(eventId);
				// (re)save event to create new rules
				assignRule(ev, true, false, maps, eventCounts, calendarHashMaps, categoryTotals);
			}
		} else {
			if (replaceStartEndToCal == null) {
				startCalendar.add(Calendar.MONTH, -6);
			} else {
				startCalendar.set(Calendar.YEAR,
						replaceStartEndToCal.get(Calendar.YEAR));
				startCalendar.set(Calendar.MONTH,
						replaceStartEndToCal.get(Calendar.MONTH));
			}
			HashMap calendarNamesClone = (HashMap) calendarNames.clone();
			for (Iterator iter = calendarNamesClone.keySet().iterator(); iter
					.hasNext();) {
				int eventId = (Integer) iter.next();
				CalendarEvent ev = (CalendarEvent) calendarOwners.get(eventId);
				// The start extension skips ids that have no event in calendarOwners; the end
				// extension passes on whatever calendarAccounts returns.
				if (ev != null) {
					assignRule(ev, true, true, maps, eventCounts, calendarHashMaps, categoryTotals);
				}
			}

		}
	}
	
	
	/**
	 * Creates or updates a category and commits its color under the bare name and its two flags
	 * under name+suffix keys. A null catId returns false and changes nothing. An existing id is
	 * updated in place and not appended to selectedCategories again, so the list receives each new id
	 * once.
	 */
	public static boolean saveCategory(Context context, String catId, int color, boolean asBackground, 
			boolean hideTitle) {
		if (catId == null) {
			return false;
		}
		
		CalendarInfo cat;
		if (categories.containsKey(catId)) {
			cat = (CalendarInfo) categories.get(catId);
			cat.update(color, asBackground, hideTitle);
			categories.put(catId, cat);
		} else {
			cat = new CalendarInfo(
						catId,
						color,
						asBackground,
						hideTitle
					);
			categories.put(catId, cat);

			selectedCategories.add(catId);
		}
		
		// Keys come from cat.name rather than catId; for a newly created category the two are the
		// same string.
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY_CATEGORIES, 0).edit();
		editor.putInt(cat.name, cat.getColor());
		editor.putBoolean(cat.name+KEY_BACKGROUND,asBackground);
		editor.putBoolean(cat.name+KEY_HIDE_TITLE,hideTitle);
		editor.commit();
		
		return true;
	}
	
	/**
	 * Moves a category to newName in the map and in preferences. The bare color key under oldName
	 * is removed and, when the category exists, its color and detail entries are written again
	 * under newName from the CalendarInfo accessors shown. An unknown oldName only removes that
	 * one key.
	 */
	public static void renameCategory(Context context, String oldName, String newName)
	{
		CalendarInfo cat = (CalendarInfo) categories.get(oldName);
		
		categories.remove(oldName);
		
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY_CATEGORIES, 0).edit();
		editor.remove( oldName );
		
		if ( cat != null )
		{
			cat.name = newName;
			categories.put(newName, cat);
			editor.putInt(cat.name, cat.getColor());
			editor.putBoolean(cat.name + KEY_BACKGROUND, cat.isVisible());
			editor.putBoolean(cat.name + KEY_HIDE_TITLE, cat.isSyncEnabled());
			editor.putBoolean(cat.name + KEY_DEFAULT_TITLE_ENABLED, cat.isPrimary());

			editor.putString(cat.name + KEY_DEFAULT_TITLE, cat.getAccountName());
			editor.putBoolean(cat.name + KEY_DEFAULT_TIME_ENABLED, cat.isHidden());
			editor.putString(cat.name + KEY_DEFAULT_START_TIME, cat.getOwnerName());			
			editor.putString(cat.name + KEY_DEFAULT_END_TIME, cat.getTimeZone());
			editor.putString(cat.name + KEY_DEFAULT_STICKER, cat.getSyncId());
			editor.putInt(cat.name + KEY_DEFAULT_STICKER_PROVIDER, cat.getAccessLevel());
			
		}
		
		editor.commit();
	}
	
	/**
	 * Suffixes added to a category name to form the keys of its default-title, default-time and
	 * sticker settings in prefCategories; exportCategories uses them to tell detail keys from bare
	 * category names.
	 */
	private static String KEY_DEFAULT_TITLE_ENABLED = "_defaultTitleEnabled";
	private static String KEY_DEFAULT_TITLE = "_defaultTitle";
	private static String KEY_DEFAULT_TIME_ENABLED = "_defaultTimeEnabled";
	private static String KEY_DEFAULT_ALL_DAY = "_defaultAllDay";
	private static String KEY_DEFAULT_START_TIME = "_defaultStartTime";
	private static String KEY_DEFAULT_END_TIME = "_defaultEndTime";
	private static String KEY_DEFAULT_STICKER = "_defaultSticker";
	private static String KEY_DEFAULT_STICKER_PROVIDER = KEY_DEFAULT_STICKER + "Provider";
	
	/**
	 * Reads the detail entries of catId and passes them to setDetails on the category already in
	 * the map. Missing entries fall back to false, an empty title, "00:00" times, sticker "-1" and
	 * provider 0. catId must be present in categories, because the lookup result is dereferenced.
	 */
	public static void loadCategory(Context context, String catId)
	{
		CalendarInfo cat = (CalendarInfo) categories.get(catId);
		
		SharedPreferences prefs;       
		prefs = context.getSharedPreferences( KEY_CATEGORIES, 0 );
 
		Boolean titleEnabled = Boolean.valueOf( prefs.getBoolean( catId + KEY_DEFAULT_TITLE_ENABLED, false ) );
		String title = prefs.getString( catId + KEY_DEFAULT_TITLE, "" );
		
		Boolean timeEnabled = Boolean.valueOf( prefs.getBoolean( catId + KEY_DEFAULT_TIME_ENABLED, false ) );
		Boolean allDay = Boolean.valueOf( prefs.getBoolean( catId + KEY_DEFAULT_ALL_DAY, false ) );
		String startTime = prefs.getString( catId + KEY_DEFAULT_START_TIME, "00:00" );
		String endTime = prefs.getString( catId + KEY_DEFAULT_END_TIME, "00:00" );
		String sticker = prefs.getString( catId + KEY_DEFAULT_STICKER, "-1" );
		int provider = Integer.valueOf( prefs.getInt( catId + KEY_DEFAULT_STICKER_PROVIDER, 0 ) );
		
		cat.setDetails(titleEnabled,title,timeEnabled,allDay,startTime,endTime,sticker,provider);
	}	

	/**
	 * Removes the category from the map and its bare color key from preferences; a null id does
	 * nothing, and selectedCategories and the suffixed entries are left as they are.
	 */
	public static void deleteCategory(Context context, String catId) {
		
		if ( catId == null )
		{
			return;
		}
		SharedPreferences.Editor editor;
		
		categories.remove(catId);
		editor = context.getSharedPreferences(KEY_CATEGORIES, 0).edit();
		editor.remove(catId);		
		editor.commit();
	}
	
	
	/**
	 * Rewrites the preferences from the map; clear() drops every entry first, so afterwards only
	 * one color entry per category remains.
	 */
	private static void saveAllCategories(Context context){
		// Save categories
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY_CATEGORIES, 0).edit();
		editor.clear();
		Collection cats = categories.values();
		
		for (Iterator iterator = cats.iterator(); iterator.hasNext();) {
			CalendarInfo categoryInfo = (CalendarInfo) iterator.next();
			editor.putInt(categoryInfo.name, categoryInfo.getColor());
		}
		editor.commit();
	}
	
	/**
	 * Exports all categories into a text file to the sdcard
	 * @param context
	 * @return true if everything was successfull otherwise false
	 */
	public static boolean exportCategories(Context context)
	{
	    // Writes one line per category with twelve comma-separated fields in the order name,
	    // color, background, hide title, title enabled, title, time enabled, all day, start, end,
	    // sticker, provider; importCategories reads them back in this order.
	    SharedPreferences preferences = context.getSharedPreferences( KEY_CATEGORIES, 0 );
	    File catFile = new File(Environment.getExternalStorageDirectory().getPath()+"/categories_pcal.txt");
	    OutputStream out = null;
	    try {
		    out = new BufferedOutputStream(new FileOutputStream(catFile));
	
			for (String key : preferences.getAll().keySet()) {
				// Only bare category names start a line; a key ending in any detail suffix is
				// skipped here and read later through its category name.
				if (key.endsWith(KEY_BACKGROUND)
						|| key.endsWith(KEY_HIDE_TITLE) 
						|| key.endsWith(KEY_DEFAULT_TITLE_ENABLED)
						|| key.endsWith(KEY_DEFAULT_TITLE)
						|| key.endsWith(KEY_DEFAULT_TIME_ENABLED)
						|| key.endsWith(KEY_DEFAULT_ALL_DAY)
						|| key.endsWith(KEY_DEFAULT_START_TIME)
						|| key.endsWith(KEY_DEFAULT_END_TIME)
						|| key.endsWith(KEY_DEFAULT_STICKER)
						|| key.endsWith(KEY_DEFAULT_STICKER_PROVIDER)
						) {
					continue;
				}
				// The color is written as a signed decimal int; values missing for a name fall
				// back to fixed defaults.
				Integer color = preferences.getInt(key, Color.parseColor("#7f7f7f"));
				Boolean b = preferences.getBoolean(key + KEY_BACKGROUND, false);
				Boolean h = preferences.getBoolean(key + KEY_HIDE_TITLE, false);
                                
                                Boolean titleEnabled = preferences.getBoolean( key + KEY_DEFAULT_TITLE_ENABLED, false );
                                String title = preferences.getString( key + KEY_DEFAULT_TITLE, "" );
                                Boolean timeEnabled = preferences.getBoolean( key + KEY_DEFAULT_TIME_ENABLED, false );
                                Boolean allDay = preferences.getBoolean( key + KEY_DEFAULT_ALL_DAY, false );
                                String startTime = preferences.getString( key + KEY_DEFAULT_START_TIME, "00:00" );
                                String endTime = preferences.getString( key + KEY_DEFAULT_END_TIME, "00:00" );
                                
                                // if sticker is not String, then it is integer 
                                String sticker;
                                // A sticker stored as an int makes getString throw, so the catch
                                // reads it with getInt and writes it as text like the string form.
                                try {
                                        sticker = preferences.getString( key + KEY_DEFAULT_STICKER, "-1");
                                }
                                catch ( Exception ex )
                                {
                                        sticker = String.valueOf( preferences.getInt( key + KEY_DEFAULT_STICKER, -1) );
                                }
                                
                                int stickerProvider = preferences.getInt( key + KEY_DEFAULT_STICKER_PROVIDER, 0 );
                                
				out.write(key.getBytes());
				out.write(",".getBytes());
				out.write(String.valueOf(color).getBytes());
				out.write(",".getBytes());
				out.write(String.valueOf(b).getBytes());
				out.write(",".getBytes());
				out.write(String.valueOf(h).getBytes());
                                out.write(",".getBytes());
                                out.write(String.valueOf(titleEnabled).getBytes());
                                out.write(",".getBytes());
                                out.write(String.valueOf(title).getBytes());
                                out.write(",".getBytes());
                                out.write(String.valueOf(timeEnabled).getBytes());
                                out.write(",".getBytes());
                                out.write(String.valueOf(allDay).getBytes());
                                out.write(",".getBytes());
                                out.write(String.valueOf(startTime).getBytes());
                                out.write(",".getBytes());
                                out.write(String.valueOf(endTime).getBytes());
                                out.write(",".getBytes());
                                out.write(String.valueOf(sticker).getBytes());
                                out.write(",".getBytes());
                                out.write(String.valueOf(stickerProvider).getBytes());
				out.write("\n".getBytes());
			}

			// Returns true only after the stream has closed. An IOException closes the stream and
			// falls through to the false return, while any other throwable closes it and is
			// rethrown.
			out.close();
		
			return true;
		
		} catch (IOException e) {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		} catch (Throwable e) {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
			throw e;
		}
		
		return false;
	}

	/**
	 * Imports all categories from a text file to the sdcard
	 * @param context
	 * @return true if everything was successfull otherwise false
	 */
	public static boolean importCategories(Context context)
	{
	    // Reads the same file that exportCategories writes; the whole file is decoded as UTF-8 one
	    // char at a time into categoryStringBuffer before any parsing.
	    File catFile = new File(Environment.getExternalStorageDirectory().getPath() + "/categories_pcal.txt");
	    boolean ok = true;
		StringBuffer categoryStringBuffer = new StringBuffer("");
		InputStreamReader inputStreamReader = null; 
	    try {
			// read from file
			inputStreamReader = new InputStreamReader(new FileInputStream(catFile), "UTF-8");
			int i;
			while ((i = inputStreamReader.read()) != -1) {
				categoryStringBuffer.append((char) i);
			}
		} catch (FileNotFoundException e) {
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException ex) {
				}
			}

			ok = false;
		} catch (IOException e) {
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException ex) {
				}
			}

			ok = false;
		} finally {
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException ex) {
				}
			}
		}

		// After a read failure ok is false, and both the preferences and categories stay
		// untouched; otherwise both are cleared and rebuilt from the text.
		if (ok) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					KEY_CATEGORIES, 0).edit();
			editor.clear();
			categories.clear();
			String categoryString = categoryStringBuffer.toString();
			// Each pass consumes one record from the front of categoryString, so every record, the
			// last included, must end with '\n' as exportCategories writes it; the loop stops when
			// nothing is left.
			while (categoryString.length() > 0) {
				String keyString = null;
				String colorString = null;
				String backgroundString = null;
				String hideTitleString = null;
				boolean b,h, t;
				
				
				String titleDefaultEnabled = null;
				String titleDefault = null;
				String timeDefaultEnabled = null;
				String allDayEnabled = null;
				String timeDefaultStart = null;
				String timeDefaultEnd = null;
				
				
				String sticker = "-1";
				int stickerProvider = 0;
				
				// The first three fields, name, color and background, are always cut at the next
				// ','.
				int separatorPosition = categoryString.indexOf(',');
				keyString = categoryString.substring(0, separatorPosition);
				categoryString = categoryString.substring(separatorPosition + 1);

				separatorPosition = categoryString.indexOf(',');
				colorString = categoryString.substring(0, separatorPosition);
				categoryString = categoryString
						.substring(separatorPosition + 1);

				separatorPosition = categoryString.indexOf(',');
				backgroundString = categoryString.substring(0,
						separatorPosition);
				categoryString = categoryString
						.substring(separatorPosition + 1);

				// A ',' before the next line break marks a long record with default fields (t
				// true); otherwise the record ends at hideTitle. Example: in
				// "Work,-1,true,false\nHome,..." the next ',' lies past the break, so t is false
				// and the cut falls at the break; a final short record has no ',' at all, giving
				// -1 and the same result.
				int lineBreakPosition = categoryString.indexOf('\n');
				separatorPosition = categoryString.indexOf(',');
				if (lineBreakPosition > separatorPosition && separatorPosition >= 0) {
					t = true;
				} else {
					t = false;
					// there was no , in the string so the position we have here is the line break
					separatorPosition = lineBreakPosition;
				}
				
				hideTitleString = categoryString.substring(0, separatorPosition);
				categoryString = categoryString.substring(separatorPosition + 1);
				
				if ( t )
				{
					separatorPosition = categoryString.indexOf(',');
					titleDefaultEnabled = categoryString.substring( 0, separatorPosition );
					categoryString = categoryString.substring(separatorPosition + 1);
					
					separatorPosition = categoryString.indexOf(',');
					titleDefault = categoryString.substring( 0, separatorPosition );
					categoryString = categoryString.substring(separatorPosition + 1);
					
					separatorPosition = categoryString.indexOf(',');
					timeDefaultEnabled = categoryString.substring( 0, separatorPosition );
					categoryString = categoryString.substring(separatorPosition + 1);
					
					separatorPosition = categoryString.indexOf(',');
					allDayEnabled = categoryString.substring( 0, separatorPosition );
					categoryString = categoryString.substring(separatorPosition + 1);
					
					separatorPosition = categoryString.indexOf(',');
					timeDefaultStart = categoryString.substring( 0, separatorPosition );
					categoryString = categoryString.substring(separatorPosition + 1);
					
					lineBreakPosition = categoryString.indexOf('\n');
					// a ',' before the line break means sticker fields follow
					separatorPosition = categoryString.indexOf(',');
					if ( separatorPosition >= 0 && separatorPosition < lineBreakPosition )
					{
						b = true;						
					}
					else
					{
						b = false;
						separatorPosition = lineBreakPosition;
					}			
					
					timeDefaultEnd = categoryString.substring( 0, separatorPosition );
					categoryString = categoryString.substring( separatorPosition + 1 );
					
					// At this point b only flags the sticker fields; ten-field records keep
					// sticker "-1" and provider 0, and b is overwritten with the background value
					// once the record is parsed.
					if ( b )
					{
						separatorPosition = categoryString.indexOf(',');
						sticker = categoryString.substring(0, separatorPosition);
						categoryString = categoryString.substring(separatorPosition + 1);						

						lineBreakPosition = categoryString.indexOf('\n');
						// The provider is the last field and is parsed as a decimal int up to the
						// line break.
						stickerProvider = Integer.valueOf(categoryString.substring( 0, lineBreakPosition ));
						categoryString = categoryString.substring(lineBreakPosition + 1);						
					}
				}
				else
				{
					// Short records leave the detail strings null; they are neither written to
					// preferences nor passed to setDetails, since both of those steps check t.
					titleDefaultEnabled = null;
					timeDefaultEnabled = null;
					allDayEnabled = null;
					timeDefaultEnabled = null;
					titleDefault = null;
				}

				
				b = Boolean.valueOf(backgroundString);
				h = Boolean.valueOf(hideTitleString);

				int color;
				// Colors may be "#" strings for Color.parseColor or the decimal ints that
				// exportCategories writes.
				if (colorString.startsWith("#")) {
					color = Color.parseColor(colorString);
				} else {
					color = Integer.valueOf(colorString);
				}

				editor.putInt(keyString, color);
				editor.putBoolean(keyString+KEY_BACKGROUND, b);
				editor.putBoolean(keyString+KEY_HIDE_TITLE, h);
				if ( t ) 
				{
					editor.putBoolean(keyString + KEY_DEFAULT_TITLE_ENABLED, Boolean.valueOf(titleDefaultEnabled) );
					editor.putString(keyString + KEY_DEFAULT_TITLE, titleDefault );
					editor.putBoolean(keyString + KEY_DEFAULT_TIME_ENABLED, Boolean.valueOf(timeDefaultEnabled) );
					editor.putBoolean(keyString + KEY_DEFAULT_ALL_DAY, Boolean.valueOf(allDayEnabled) );
					editor.putString(keyString + KEY_DEFAULT_START_TIME, timeDefaultStart );
					editor.putString(keyString + KEY_DEFAULT_END_TIME, timeDefaultEnd );
					editor.putString(keyString + KEY_DEFAULT_STICKER, sticker );
					editor.putInt(keyString + KEY_DEFAULT_STICKER_PROVIDER, stickerProvider);
				}
				
				// Each record replaces any in-memory category of the same name, so a duplicate
				// name later in the file wins.
				CalendarInfo cat = new CalendarInfo(keyString, color, b, h);				
				if ( t )
				{
					cat.setDetails(Boolean.valueOf(titleDefaultEnabled), titleDefault, 
							Boolean.valueOf(timeDefaultEnabled), Boolean.valueOf(allDayEnabled), 
							timeDefaultStart, timeDefaultEnd, sticker, stickerProvider);
				}
				
				categories.put(cat.name, cat);

			}

			// All preference changes are committed in one step at the end, so a record that throws
			// while parsing leaves the stored preferences unchanged even though categories has
			// already been cleared.
			editor.commit();
		}
		
		return ok;
	    
	}
	
	// ---- from CalendarStore.13.java ----
	/*
	 * Exports events from the Android calendar provider to iCalendar files and writes a CSV report of
	 * the current year's events, with minutes and counts per month and category. The static exporter
	 * walks each exportable account from the passed map, reads its event rows through the content
	 * resolver and turns each row into an ical4j VEvent with attendees, alarms and exception dates,
	 * then writes one file per account. The report method needs startCalendar and endCalendar set
	 * before it runs. It widens them around the current year, fills the shared maps through
	 * extendRules and queryEventsInRange, then reads eventsByStart. Two static helpers turn date
	 * strings in several fixed layouts into millis or a yyyy-MM-dd string.
	 */



	/**
	 * Bounds of the loaded range; writeCsvReport changes both in place, so they must be non-null
	 * before it is called.
	 */


	/**
	 * Read by writeCsvReport as a map from a Long start time to an ArrayList of CalendarEvent; it
	 * is maps[0] in the array passed to queryEventsInRange, followed by recurringEvents and
	 * endEvents.
	 */



	/**
	 * These four maps go to queryEventsInRange as one array in the order names, colors, owners,
	 * accounts.
	 */













	/**
	 * An account whose file cannot be opened is skipped, while a failure on a single
	 * row only drops that row. Rows are read in the provider's order, and that order matters for
	 * exception instances.
	 */
	@TargetApi(14)
	public static void exportToIcs(Context context, TreeMap calendars) {
		ContentResolver cr = context.getContentResolver();
		int[] indices = null;

		// Maps an event id, boxed from the int column, to its list of ExtendedProperty entries; it
		// is loaded once for all accounts.
		HashMap extMap = loadExtendedProperties2(context, null);

		for (Iterator iter = calendars.values().iterator(); iter.hasNext();) {
			CalendarAccount account = (CalendarAccount)iter.next();

			if (!account.isExportable()) {
				continue;
			}

			// Limits the events query to rows of this account only.
			String query = "calendar_id=" + account.id;

			new StringBuilder("start query for calendar id=").append(account.id);

			// One file per account, named from getFileBaseName and placed in the root of external
			// storage. An existing file of that name is overwritten.
			File outfile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + account.getFileBaseName() + ".ics");

			FileOutputStream stream;
			try {
				stream = new FileOutputStream(outfile);
			} catch (FileNotFoundException e) {
				continue;
			}

			// Every file gets PRODID, VERSION 2.0 and CALSCALE GREGORIAN before any event is
			// added.
			net.fortuna.ical4j.model.Calendar icsCalendar = new net.fortuna.ical4j.model.Calendar();
			icsCalendar.getProperties().add(new ProdId("-//ExampleVendor//PersonalCalendar//EN"));
			icsCalendar.getProperties().add(Version.VERSION_2_0);
			icsCalendar.getProperties().add(CalScale.GREGORIAN);

			// Maps an event id to a list of GridCell entries whose column field is used below as
			// minutes before the start.
			HashMap alarmsMap = loadReminderMap(context);

			Cursor cursor = cr.query(CalendarContract.Events.CONTENT_URI, null, query, null, null);
			if (cursor != null)
				indices = getColumnIndices(cursor);

			// Each row has its own try, so a row that throws, for example on a null all-day
			// column, is skipped and the loop goes on with the next row.
			while (cursor.moveToNext()) {
			try {
				String id = cursor.getString(indices[12]);
				if (id == null)
					id = "";

				String notes = cursor.getString(indices[11]);
				if (notes == null)
					notes = "";

				String title = cursor.getString(indices[1]);
				if (title == null)
					title = context.getResources().getString(StringIds.noTitle);
				else {
					// Only an armored title starts decryption; the two other text columns are
					// decrypted in that case only, and an empty result falls back to the no-title
					// string.
					if (title.startsWith("-----BEGIN PGP MESSAGE-----")) {
						title = decryptText(context, title, account);
						if (id.length() > 0)
							id = decryptText(context, id, account);
						if (notes.length() > 0)
							notes = decryptText(context, notes, account);
						if (title.length() == 0)
							title = context.getResources().getString(StringIds.noTitle);
					}
				}

				long dtstart = cursor.getLong(indices[2]);
				long dtend = cursor.getLong(indices[3]);
				// end times before 1900, after 2100 or before the start fall back to the start
				if (dtend < -2208988800000L || dtend > 0 && (dtend < dtstart || dtend > 4102444800000L))
					dtend = dtstart;

				String rrule = cursor.getString(indices[4]);
				int eventId = cursor.getInt(indices[5]);
				String uidString = cursor.getString(indices[6]);
				String exdate = cursor.getString(indices[7]);

				boolean allDay = false;
				if (!cursor.getString(indices[8]).equals("0"))
					allDay = true;
				String duration = cursor.getString(indices[9]);
				// Recurring rows without a duration get one derived from start and end, because
				// the timed branch below builds the event from the duration when dtend is 0.
				if (rrule != null && rrule.length() > 0 && (duration == null || duration.length() == 0)) {
					duration = CalendarEvent.toIcalDuration(dtstart, dtend, allDay);
				}

				String eventTimezone = cursor.getString(indices[10]);
				if (eventTimezone == null)
					eventTimezone = "";

				if (Build.VERSION.SDK_INT >= 15) {
					try {
						String eventColor = cursor.getString(cursor.getColumnIndex("eventColor"));
						if (eventColor != null && eventColor.length() > 0)
							Integer.valueOf(eventColor);
						if (eventColor != null)
							eventColor.length();
					} catch (Exception e) {
					}
				}

				// A non-empty original id marks this row as a changed or cancelled instance of a
				// recurring event.
				String eventOriginalId = cursor.getString(indices[13]);
				if (eventOriginalId == null)
					eventOriginalId = "";

				int recurrenceState = cursor.getInt(indices[14]);

				long originalInstanceTime = cursor.getLong(indices[15]);
				String originalAllDay = cursor.getString(cursor.getColumnIndex("originalAllDay"));
				if (originalAllDay != null) {
					originalAllDay.equals("0");
				}

				Boolean deleted = false;
				if (!cursor.getString(indices[16]).equals("0"))
					deleted = true;
				Boolean isPrimary = false;
				if (!cursor.getString(indices[17]).equals("0"))
					isPrimary = true;
				cursor.getInt(indices[24]);
				int selfAttendeeStatus = cursor.getInt(indices[18]);
				int accessLevel = cursor.getInt(indices[20]);
				Boolean hasAlarm = false;
				if (!cursor.getString(indices[19]).equals("0"))
					hasAlarm = true;
				Boolean hasAttendees = false;
				if (!cursor.getString(indices[21]).equals("0"))
					hasAttendees = true;
				Boolean allowedReminders = false;
				if (!cursor.getString(indices[22]).equals("0"))
					allowedReminders = true;
				String eventStatus = cursor.getString(indices[23]);
				Boolean canInvite = false;
				if (!cursor.getString(indices[26]).equals("0"))
					canInvite = true;
				String canSeeGuests = cursor.getString(indices[25]);


				boolean isTask = false;
				String category = null;
				// A key containing Xcategory sets the category, and the last match wins. An
				// Xtaskstate value above 0 marks the row as a task, and tasks are not exported at
				// all.
				ArrayList extendedProperties = (ArrayList)extMap.get(eventId);
				if (extendedProperties != null) {
					for (Iterator iterator = extendedProperties.iterator(); iterator.hasNext();) {
						ExtendedProperty property = (ExtendedProperty)iterator.next();
						if (property.name.contains("Xcategory")) {
							category = property.value;
						} else if (property.name.contains("Xtaskstate")) {
							if (Integer.valueOf(property.value) > 0)
								isTask = true;
						} else if (property.name.contains("Xtaskstart")) {
						} else if (property.name.contains("Xtaskprio")) {
						}
					}
				}

				if (!isTask) {
					// Only components added earlier in this loop are searched, so the exclusion is
					// recorded only when the master row came before this instance. A cancelled
					// instance is then marked deleted, so only the EXDATE on its master remains.
					if (eventOriginalId != null && eventOriginalId.length() > 0) {
						// mark the instance as excluded in the first exported event with the original UID
						for (Iterator iter2 = icsCalendar.getComponents().iterator(); iter2.hasNext();) {
							CalendarComponent component = (CalendarComponent)iter2.next();
							Property uidp = component.getProperties().getProperty("UID");

							if (uidp.getValue().equals(eventOriginalId)) {
								ExDate exdateProp = (ExDate)component.getProperty("EXDATE");
								if (exdateProp == null) {
									exdateProp = new ExDate();
									component.getProperties().add(exdateProp);
								}

								exdateProp.getDates().add(new DateTime(originalInstanceTime));

								if (eventStatus != null && Integer.valueOf(eventStatus) == Events.STATUS_CANCELED) {
									deleted = true;
								}
								break;
							}
						}
					}

					if (!deleted) {
						// The ical4j zone may be null for an unknown or empty id, and null is then
						// passed to setTimeZone below.
						TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
						net.fortuna.ical4j.model.TimeZone timezone4j = registry.getTimeZone(eventTimezone);
						if (timezone4j != null) {
							timezone4j.getVTimeZone();
						}

						VEvent iCalEvent = null;

						// Java's getTimeZone returns GMT for an id it does not know, including the
						// empty string set above.
						TimeZone javaTimeZone = TimeZone.getTimeZone(eventTimezone);

						Calendar startCal = Calendar.getInstance(javaTimeZone);
						startCal.setTimeInMillis(dtstart);
						// All-day events use date-only values and prefer the duration. With no
						// duration and dtend 0, iCalEvent stays null, so the next property add
						// throws and the catch drops the row.
						if (allDay) {
							if (duration != null && duration.length() > 0) {
								Dur dur = new Dur(duration);
								iCalEvent = new VEvent(new net.fortuna.ical4j.model.Date(startCal.getTime()), dur, title);
							} else if (dtend != 0) {
								Calendar endCal = Calendar.getInstance(javaTimeZone);
								endCal.setTimeInMillis(dtend);
								iCalEvent = new VEvent(new net.fortuna.ical4j.model.Date(startCal.getTime()), new net.fortuna.ical4j.model.Date(endCal.getTime()), title);
							}
						}
						else {
							// Timed events prefer the end time and use the duration only when
							// dtend is 0.
							if (dtend != 0) {
								Calendar endCal = Calendar.getInstance(javaTimeZone);
								endCal.setTimeInMillis(dtend);
								iCalEvent = new VEvent(new DateTime(startCal.getTime()), new DateTime(endCal.getTime()), title);
							} else {
								Dur dur = new Dur(duration);
								iCalEvent = new VEvent(new DateTime(startCal.getTime()), dur, title);
							}

							// add timezone info..
							DtStart ds = iCalEvent.getStartDate();
							ds.setTimeZone(timezone4j);
							DtEnd de = iCalEvent.getEndDate();
							de.setTimeZone(timezone4j);
						}

						// UID comes straight from the uid column.
						Uid uid = new Uid(uidString);
						iCalEvent.getProperties().add(uid);


						// The column at index 12 is written as DESCRIPTION and the one at index 11
						// as LOCATION.
						if (id != null && id.length() > 0) {
							Description desc = new Description(id);
							iCalEvent.getProperties().add(desc);
						}

						if (notes != null && notes.length() > 0) {
							Location loc = new Location(notes);
							iCalEvent.getProperties().add(loc);
						}

						if (rrule != null && rrule.length() > 0) {
							RRule recur = new RRule(rrule);
							iCalEvent.getProperties().add(recur);

							// The exdate column holds comma-separated date-time values; if parsing
							// throws, the catch drops the entire event.
							if (exdate != null && exdate.length() > 0) {
								ExDate passedDates = new ExDate();
								for (String exdateValue : exdate.split(","))
									passedDates.getDates().add(new DateTime(exdateValue));
								iCalEvent.getProperties().add(passedDates);
							}
						}

						// Each status code is compared separately; a value outside the three
						// constants adds no STATUS.
						if (eventStatus != null) {
							if (Integer.valueOf(eventStatus) == Events.STATUS_CANCELED)
								iCalEvent.getProperties().add(Status.VEVENT_CANCELLED);
							if (Integer.valueOf(eventStatus) == Events.STATUS_CONFIRMED)
								iCalEvent.getProperties().add(Status.VEVENT_CONFIRMED);
							if (Integer.valueOf(eventStatus) == Events.STATUS_TENTATIVE)
								iCalEvent.getProperties().add(Status.VEVENT_TENTATIVE);
						}

						// Any access level other than public, private or confidential, such as the
						// default, adds no CLASS property.
						if (accessLevel == Events.ACCESS_PUBLIC)
							iCalEvent.getProperties().add(Clazz.PUBLIC);
						else if (accessLevel == Events.ACCESS_PRIVATE)
							iCalEvent.getProperties().add(Clazz.PRIVATE);
						else if (accessLevel == Events.ACCESS_CONFIDENTIAL)
							iCalEvent.getProperties().add(Clazz.CONFIDENTIAL);

						// The RECURRENCE-ID uses the same originalInstanceTime that was added to
						// the master's EXDATE above, so the two stay paired.
						if (eventOriginalId != null && eventOriginalId.length() > 0) {
							RecurrenceId rid = new RecurrenceId(new DateTime(originalInstanceTime));
							iCalEvent.getProperties().add(rid);
						}

						if (category != null) {
							Categories categories = new Categories();
							categories.getCategories().add(category);
							iCalEvent.getProperties().add(categories);
						}


						ArrayList attendees = getAttendees2(context, eventId);
						for (Iterator iterator = attendees.iterator(); iterator.hasNext();) {
							Attendee2 attendee = (Attendee2)iterator.next();

							Attendee att = new Attendee(URI.create(attendee.email));

							// The organizer becomes CHAIR whatever its type; any other attendee
							// maps required to REQ-PARTICIPANT, optional to OPT-PARTICIPANT and
							// anything else to NON-PARTICIPANT.
							if (attendee.relationship == Attendees.RELATIONSHIP_ORGANIZER) {
								att.getParameters().add(Role.CHAIR);
							} else {
								if (attendee.type == Attendees.TYPE_REQUIRED)
									att.getParameters().add(Role.REQ_PARTICIPANT);
								else if (attendee.type == Attendees.TYPE_OPTIONAL)
									att.getParameters().add(Role.OPT_PARTICIPANT);
								else
									att.getParameters().add(Role.NON_PARTICIPANT);
							}

							if (attendee.status == Attendees.ATTENDEE_STATUS_ACCEPTED)
								att.getParameters().add(PartStat.ACCEPTED);
							else if (attendee.status == Attendees.ATTENDEE_STATUS_DECLINED)
								att.getParameters().add(PartStat.DECLINED);
							else if (attendee.status == Attendees.ATTENDEE_STATUS_INVITED)
								att.getParameters().add(PartStat.NEEDS_ACTION);
							else if (attendee.status == Attendees.ATTENDEE_STATUS_TENTATIVE)
								att.getParameters().add(PartStat.TENTATIVE);

							att.getParameters().add(new Cn(attendee.name));

							// With a single attendee, usually the owner, nothing is added; with
							// two or more attendees every one of them is added, the owner
							// included.
							if (attendees.size() > 1) // ignore events without guests
								iCalEvent.getProperties().add(att);
						}

						if (alarmsMap.containsKey(eventId)) {
							ArrayList alarmList = (ArrayList)alarmsMap.get(eventId);
							for (Iterator iterator = alarmList.iterator(); iterator.hasNext();) {
								GridCell alarm = (GridCell) iterator.next();

								// The alarm triggers before the start; a column of 15 gives a Dur
								// of minus 15 minutes, that is 15 minutes before the event.
								VAlarm valarm = new VAlarm(new Dur(0,0,-alarm.column,0));
								valarm.getProperties().add(Action.DISPLAY);
								iCalEvent.getAlarms().add(valarm);
							}
						}

						// Once added, this event can be found by later instance rows that carry
						// its UID as their original id.
						icsCalendar.getComponents().add(iCalEvent);
					}
				}


			} catch (Exception e) {
				// catch all Exceptions, don't stop export of other events
			}
			}

			// An account with no exported events still leaves the empty file created above.
			if (icsCalendar.getComponents().size() > 0) {
				// The false argument turns off ical4j validation, so an event with unusual values
				// is still written.
				CalendarOutputter outputter = new CalendarOutputter(false);
				try {
					outputter.output(icsCalendar, stream);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ValidationException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Tries the formats in order and keeps the first that parses, returning -1 if none does.
	 * DateFormat.parse ignores trailing text, so the string 2024-01-15 10:30Z already matches the
	 * earlier pattern without Z. A time ending in Z is read in UTC; any other in the given zone, or in
	 * UTC when the zone is null or empty.
	 */
	private static long parseDateTime(String string, String timezone) {
		boolean success = false;
		Calendar tmpCal = Calendar.getInstance();
		TimeZone tzUTC = null;
		if (timezone != null && timezone.length() > 0 && !string.endsWith("Z"))
			tzUTC = TimeZone.getTimeZone(timezone);
		else
			tzUTC = TimeZone.getTimeZone("UTC");
		tmpCal.set(Calendar.MILLISECOND, 0);
		String formats[] = new String[]{
				"yyyyMMdd'T'HHmmss'Z'",
				"yyyyMMdd'T'HHmmss",
				"yyyyMMdd HHmmss'Z'",
				"yyyyMMdd HHmmss",
				"yyyy-MM-dd'T'HH:mm:ss'Z'",
				"yyyy-MM-dd'T'HH:mm:ss",
				"yyyy-MM-dd HH:mm",
				"yyyy-MM-dd HH:mm'Z'",
				"yyyy-MM-dd HH:mm:ss.SSS'Z'",
				"yyyy-MM-dd",
				"yyyyMMdd",
				"dd-MM-yyyy",
		};


		for (int format = 0; !success && (format < formats.length); format++) {
			SimpleDateFormat sdf = new SimpleDateFormat(formats[format]);
			sdf.setTimeZone(tzUTC);
			try {
				tmpCal.setTime(sdf.parse(string));
				success = true;
			}
			catch (ParseException e) {
			}
		}

		if (!success) {
			System.err.println("parseISO8601: error parsing time string: " + string);
		}

		return success ? tmpCal.getTimeInMillis() : -1;
	}

    /**
     * Returns the date as yyyy-MM-dd, or null when no format parses. Layouts without a year, such
     * as --03-15 or 15.03., take the parser's default year of 1970.
     */
    public static String convertDateString(String string) {
        boolean success = false;

        String formats[] = new String[]{
                "yyyy-MM-dd",
                "dd.MM.yyyy",
                "--MM-dd",
                "dd.MM.",
                "MM/dd/yyyy",
        };


        String result = null;
        for (int format = 0; !success && (format < formats.length); format++) {
            SimpleDateFormat sdf = new SimpleDateFormat(formats[format]);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                result = sdf2.format(sdf.parse(string));
                success = true;
            }
            catch (ParseException e) {
            }
        }

        if (!success) {
            System.err.println("convertDateString: error parsing time string: " + string);
        }

        return result;
    }

	/**
	 * The two list arguments are filled with twelve maps, one per month, keyed by category.
	 * Entries are appended, so list index i means month i only when a caller passes empty lists or
	 * null.
	 */
	public final void writeCsvReport(ArrayList monthEventCountsParam, ArrayList monthEventMinutesParam) {
		TreeMap[] maps = {eventsByStart, recurringEvents, endEvents};
		HashMap[] hashs = {calendarNames, calendarColors, calendarOwners, calendarAccounts};

		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);

		// With a current year of 2024, a start in 2024 moves back to 2023 and an end in 2024 moves
		// on to 2025, so the loaded range always covers the whole current year.
		while (startCalendar.get(Calendar.YEAR) >= currentYear)
			startCalendar.add(Calendar.YEAR, -1);
		while (endCalendar.get(Calendar.YEAR) <= currentYear)
			endCalendar.add(Calendar.YEAR, 1);

		extendRules(true, null);
		extendRules(false, null);

		// The lower bound is January 1 at 00:00. The upper bound is 00:00 on the last day of the
		// year, and subMap leaves that key out.
		calendar.set(currentYear, 0, 1, 0, 0, 0);
		long startTime = calendar.getTimeInMillis();
		calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
		long endTime = calendar.getTimeInMillis() + 24 * 60 * 60 * 1000L;
		queryEventsInRange(startTime, endTime, maps, eventCounts, seenEvents, hashs, eventsByTime, categoryTotals);

		File outfile = new File(Environment.getExternalStorageDirectory().getPath() + "/PersCalReport.csv");

		OutputStream os = null;
		TreeMap eventsByDate = maps[0];

		Iterator iterator = eventsByDate.subMap(Long.valueOf(startTime), Long.valueOf(endTime)).values().iterator();

		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy,HH:mm");

		if (monthEventCountsParam == null)
			monthEventCountsParam = new ArrayList();
		if (monthEventMinutesParam == null)
			monthEventMinutesParam = new ArrayList();

		for (int month = 0; month < 12; month++ ) {
			HashMap eventCountsMap = new HashMap();
			HashMap eventMinutesMap = new HashMap();

			// Every month map starts with a zero for each category name, so categories with no
			// events still appear in the totals.
			for(Iterator iter = getCategories().values().iterator(); iter.hasNext();) {
				CalendarInfo cal = (CalendarInfo)iter.next();
				eventCountsMap.put(cal.name, Integer.valueOf(0));
				eventMinutesMap.put(cal.name, Integer.valueOf(0));
			}

			monthEventCountsParam.add(eventCountsMap);
			monthEventMinutesParam.add(eventMinutesMap);
		}

		try {
			os = new BufferedOutputStream(new FileOutputStream(outfile, false));

			os.write(new StringBuilder("start;end;title;category;description;location").append("\n").toString().getBytes());


			while (iterator.hasNext()) {
				ArrayList list = (ArrayList)iterator.next();

				for (Iterator iterator2 = list.iterator(); iterator2.hasNext();) {
					CalendarEvent event = (CalendarEvent)iterator2.next();

					// The month numbers are 0 to 11 and pick which month map gets the minutes and
					// the count.
					int month = event.getStartCalendar().get(Calendar.MONTH);
					int endMonth = event.getEndCalendar().get(Calendar.MONTH);

					TimeZone tz = event.getStartCalendar().getTimeZone();
					long offset = tz.getRawOffset();
					if (tz.inDaylightTime(event.getStartCalendar().getTime()))
						offset += tz.getDSTSavings();

					TimeZone tz2 = event.getEndCalendar().getTimeZone();
					long offset2 = tz2.getRawOffset();
					if (tz2.inDaylightTime(event.getEndCalendar().getTime()))
						offset2 += tz2.getDSTSavings();

					// The difference between the end and start UTC offsets turns elapsed time into
					// wall-clock time. For example, 01:00 to 04:00 on a night the clocks go
					// forward is 2 hours elapsed, and the +1 hour correction gives 180 minutes.
					long timezoneCorrection = offset2 - offset;

					// Fields are separated by semicolons; the comma inside the date pattern stays
					// inside the first field.
					String commonPart = formatter.format(event.getStartCalendar().getTime()) + ";";
					commonPart += formatter.format(event.getEndCalendar().getTime()) + ";";
					commonPart += "\"" + event.title + "\";";
					String category = "";
					if (event.getColorKey() != null && event.getColorKey().length() > 0)
						category = event.getColorKey();
					if (event.getColorKey() != null && event.getColorKey().length() > 0)
						new StringBuilder("\"").append(event.getColorKey()).append("\"");
					commonPart += category + ";";

					int minutes = 0;
					// In the same month, 10:00 to 11:30 gives (0 + 5400000) / 60000 = 90 minutes.
					if (month == endMonth) {
						minutes = (int)((timezoneCorrection + (event.getEndCalendar().getTimeInMillis() - event.getStartCalendar().getTimeInMillis())) / (1000 * 60));
					} else {
						// Builds midnight at the start of the month after the start, the point
						// where the event's minutes are split between two months.
						Calendar endDate = (Calendar)event.getStartCalendar().clone();
						endDate.set(Calendar.DAY_OF_MONTH, endDate.getActualMaximum(Calendar.DAY_OF_MONTH));
						endDate.set(Calendar.AM_PM, Calendar.AM);
						endDate.set(Calendar.HOUR_OF_DAY, 0);
						endDate.set(Calendar.HOUR, 0);
						endDate.set(Calendar.MINUTE, 0);
						endDate.set(Calendar.SECOND, 0);
						endDate.set(Calendar.MILLISECOND, 0);
						endDate.add(Calendar.DAY_OF_YEAR, 1);

						TimeZone tz3 = endDate.getTimeZone();
						long offset3 = tz3.getRawOffset();
						if (tz3.inDaylightTime(endDate.getTime()))
							offset3 += tz3.getDSTSavings();

						long timezoneCorrection2 = offset3 - offset;

						// add minutes of first month
						minutes = (int)((timezoneCorrection2 + (endDate.getTimeInMillis() - event.getStartCalendar().getTimeInMillis())) / (1000 * 60));

						// An end in January (month 0) adds no overflow minutes, so an event
						// running from December into January counts only its December part.
						if (endMonth > 0) {
							int minutes2 = (int)((event.getEndCalendar().getTimeInMillis() - endDate.getTimeInMillis()) / (1000 * 60));

							// add minutes of overflow
							int overall = 0;
							if (((HashMap)monthEventMinutesParam.get(endMonth)).containsKey(category))
								overall = ((Integer)((HashMap)monthEventMinutesParam.get(endMonth)).get(category)).intValue();
							((HashMap)monthEventMinutesParam.get(endMonth)).put(category, Integer.valueOf(overall + minutes2));
						}
					}

					int overall = 0;
					if (((HashMap)monthEventMinutesParam.get(month)).containsKey(category))
						overall = ((Integer)((HashMap)monthEventMinutesParam.get(month)).get(category)).intValue();
					((HashMap)monthEventMinutesParam.get(month)).put(category, Integer.valueOf(overall + minutes));

					commonPart += (event.getDescription().length() > 0 ? "\"" + event.getDescription() + "\"" : "") + ";";
					commonPart += (event.getLocation().length() > 0 ? "\"" + event.getLocation() + "\"" : "");
					commonPart += "\n";

					os.write(commonPart.getBytes());

					// Each event counts once, in its start month only, even when its minutes span
					// two months.
					overall = 1;
					if (((HashMap)monthEventCountsParam.get(month)).containsKey(category))
						overall = 1 + ((Integer)((HashMap)monthEventCountsParam.get(month)).get(category)).intValue();
					((HashMap)monthEventCountsParam.get(month)).put(category, Integer.valueOf(overall));
				}
			}

			// After a blank line, writes the header row for the per-category summary.
			os.write("\n".getBytes());
			os.write(new StringBuilder("category;events;duration (minutes);;;").append("\n").toString().getBytes());
			HashMap totals = new HashMap();
			for (int month = 0; month < 12; month++)
				for (Object key : ((HashMap)monthEventCountsParam.get(month)).keySet()) {
					int[] sum = totals.containsKey(key) ? (int[])totals.get(key) : new int[2];
					sum[0] += ((Integer)((HashMap)monthEventCountsParam.get(month)).get(key)).intValue();
					Integer minutes = (Integer)((HashMap)monthEventMinutesParam.get(month)).get(key);
					sum[1] += minutes == null ? 0 : minutes.intValue();
					totals.put(key, sum);
				}
			for (Object key : totals.keySet())
				os.write((key + ";" + ((int[])totals.get(key))[0] + ";" + ((int[])totals.get(key))[1] + ";;;\n").getBytes());

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
	}
	// ---- from CalendarStore.14.java ----
	/*
	 * Imports calendar events from delimited text files on external storage, and creates and deletes
	 * local calendars and an app image folder. writeTemplateFile writes a semicolon-separated template
	 * with a header row and one sample row. importTemplate reads that same file back, tries each row's
	 * date and time against a list of patterns, builds a CalendarEvent and passes it to saveEventNow.
	 * importCsvFile does the same for a shorter date;title;description layout and turns every row into
	 * a one-day all-day event. Both importers read shared state: defaultCalendarId and, for rows
	 * with a category, the static categories map and the instance context. The calendar helpers use
	 * CalendarContract on API 14 and newer and a raw provider URI on older devices.
	 */

    /**
     * Category names already known to the app. It stays null until assigned elsewhere, and
     * importTemplate calls containsKey on it for any row with a category, so it must be filled
     * before such a row is imported.
     */
    /**
     * Not read: both importers put every imported event into the default calendar
     * (defaultCalendarId).
     */
    public static int selectedCalendarIndex = -1;
    public static boolean eventsLoaded = false;

    /**
     * Passed to saveCategory by importTemplate when a row brings a new category, so it must be set
     * before templates with categories are imported.
     */


    public HashMap eventMap = new HashMap();
    public boolean modified = false;

    //Write empty template file
    public static void writeTemplateFile() {
        // The template sits at the root of external storage under a fixed name, and importTemplate
        // reads from the same path, so the two names have to stay in step.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/PCEventsTemplate.csv");

        OutputStream fOut = null;

        try {
            // Opening with append set to false replaces any existing template, including rows the
            // user has already filled in.
            fOut = new BufferedOutputStream(new FileOutputStream(file, false));
            // The header lists eight columns in the order importTemplate expects them: start date,
            // start time, end date, end time, title, description, location and category.
            fOut.write("start_date;start_time;end_date;end_time;title;description;location;category".concat("\n").getBytes());
            // A single sample row in the first date pattern the importer tries, showing the
            // expected day.month.year and hour:minute layout.
            fOut.write("15.07.2013;14:00;17.07.2013;09:00;Example event;can be deleted;here;;".concat("\n").getBytes());
            fOut.close();
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
    }

    public final int importTemplate() {
        int count = 0;
        String all = "";
        String main = "";

        TreeMap[] lists = new TreeMap[]{eventsByStart, recurringEvents, endEvents};

        boolean successfullyRead = true;

        // The same path writeTemplateFile writes to, so importing without editing the template
        // brings in only the sample row.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/PCEventsTemplate.csv");

        StringBuffer sb = new StringBuffer("");
        InputStreamReader isr = null;

        try {
            // The file is decoded as UTF-8 and copied one char at a time into sb, so the whole
            // text is held in memory before any parsing starts.
            isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
            int character = 0;
            while ((character = isr.read()) != -1) {
                sb.append((char)character);
            }
        } catch (FileNotFoundException e) {
            successfullyRead = false;
        } catch (IOException e) {
            successfullyRead = false;
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    successfullyRead = false;
                }
            }
        }

        // Start date and start time are joined with no separator before parsing, so each pattern
        // runs the date straight into the hour. In "dd.MM.yyyyHH:mm" the year and hour fields
        // touch, so the year takes exactly four digits and the next two digits are the hour. The
        // patterns are tried in order and the first that parses wins, which puts day-first dotted
        // forms ahead of the month-first slash forms at the end.
        String[] formats = {"dd.MM.yyyyHH:mm", "d.MM.yyyyHH:mm", "dd.M.yyyyHH:mm", "d.M.yyyyHH:mm", "dd.MM.yyHH:mm",
                "d.MM.yyHH:mm", "dd.M.yyHH:mm", "d.M.yyHH:mm", "dd.MM.yyyyHH", "d.MM.yyyyHH", "dd.M.yyyyHH",
                "d.M.yyyyHH", "dd.MM.yyHH", "d.MM.yyHH", "dd.M.yyHH", "d.M.yyHH", "MM/dd/yyHH:mm:ss", "MM/dd/yyHH:mm",
                "MM/dd/yyyyHH:mm:ss", "MM/dd/yyyyHH:mm"};
        // Used only for all-day rows, where the time is empty and the joined text is the date
        // alone; the loops below stop after these eight entries.
        String[] formatsWithoutTime = {"dd.MM.yyyy", "d.MM.yyyy", "dd.M.yyyy", "d.M.yyyy", "dd.MM.yy", "d.MM.yy", "dd.M.yy", "d.M.yy"};

        if(successfullyRead) {
            all = sb.toString();
            // Drops everything up to and including the first newline, which is the header row.
            // With no newline at all, indexOf gives -1 and the whole text is kept.
            all = all.substring(all.indexOf('\n') + 1);
            // Splits off the first data row into all and keeps every later row in main; main is
            // consumed one line at a time at the end of each pass.
            int nlIndex = all.indexOf('\n');
            main = nlIndex < 0 ? "" : all.substring(nlIndex + 1);
            all = nlIndex < 0 ? all : all.substring(0, nlIndex);

            // Date-only rows are parsed and stored in UTC so an all-day event keeps its calendar
            // day whatever the device time zone is.
            TimeZone gmt = TimeZone.getTimeZone("UTC");

            // The loop runs while the current row has more than six characters, so a blank or very
            // short line ends the import and any rows after it are not read.
            while(all.length() > 6) {
                // Each field ends at the next semicolon; only when the rest of the row has no
                // semicolon is a tab (char 9) used instead, so tab-separated files are also read.
                int nextColonIndex = all.indexOf(';');
                if(nextColonIndex < 0)
                    nextColonIndex = all.indexOf((char)9);

                String startDate = "";
                String startTime = "";
                String endDate = "";
                String endTime = "";
                String title = "";
                String description = "";
                String location = "";
                String category = "";

                // The fields are read strictly in column order, each cut off the front of all; a
                // row is imported only if the first six separators are all found.
                if (nextColonIndex >= 0) {
                    startDate = all.substring(0, nextColonIndex);
                    all = all.substring(nextColonIndex + 1);

                    nextColonIndex = all.indexOf(';');
                    if(nextColonIndex < 0)
                        nextColonIndex = all.indexOf((char)9);
                    if (nextColonIndex >= 0) {
                        startTime = all.substring(0, nextColonIndex);
                        all = all.substring(nextColonIndex + 1);

                        nextColonIndex = all.indexOf(';');
                        if(nextColonIndex < 0)
                            nextColonIndex = all.indexOf((char)9);
                        if (nextColonIndex >= 0) {
                            endDate = all.substring(0, nextColonIndex);
                            all = all.substring(nextColonIndex + 1);

                            nextColonIndex = all.indexOf(';');
                            if(nextColonIndex < 0)
                                nextColonIndex = all.indexOf((char)9);
                            if (nextColonIndex >= 0) {
                                endTime = all.substring(0, nextColonIndex);
                                all = all.substring(nextColonIndex + 1);

                                nextColonIndex = all.indexOf(';');
                                if(nextColonIndex < 0)
                                    nextColonIndex = all.indexOf((char)9);
                                if (nextColonIndex >= 0) {
                                    title = all.substring(0, nextColonIndex);
                                    all = all.substring(nextColonIndex + 1);

                                    nextColonIndex = all.indexOf(';');
                                    if(nextColonIndex < 0)
                                        nextColonIndex = all.indexOf((char)9);
                                    if (nextColonIndex >= 0) {
                                        description = all.substring(0, nextColonIndex);
                                        all = all.substring(nextColonIndex + 1);

                                        nextColonIndex = all.indexOf(';');
                                        if(nextColonIndex < 0)
                                            nextColonIndex = all.indexOf((char)9);
                                        // Location is the last field that can close the row, so a
                                        // carriage return (char 13) also ends it, and a row
                                        // without a category column keeps its whole remainder as
                                        // the location.
                                        if(nextColonIndex < 0)
                                            nextColonIndex = all.indexOf((char)13);

                                        if (nextColonIndex >= 0) {
                                            location = all.substring(0, nextColonIndex);
                                        } else {
                                            location = all;
                                        }

                                        String rest;

                                        if (nextColonIndex >= 0) {
                                            rest = all.substring(nextColonIndex + 1);
                                        } else
                                            rest = "";

                                        // Whatever follows the location, cut at the first carriage
                                        // return or newline, is the category; this strips the CR
                                        // left by files with Windows line endings.
                                        nextColonIndex = rest.indexOf((char)13);
                                        if(nextColonIndex < 0)
                                            nextColonIndex = rest.indexOf('\n');
                                        if(nextColonIndex >= 0)
                                            rest = rest.substring(0, nextColonIndex);
                                        category = rest;


                                        //Check if parameters are valid and write values

                                        CalendarEvent event = new CalendarEvent();

                                        event.title = title;

                                        // An empty start time marks the row as an all-day event.
                                        boolean isZeroTime = startTime.equals("");

                                        // A start and end time of exactly midnight, with or
                                        // without seconds, also counts as all day. The times are
                                        // cleared so the date-only patterns below can parse the
                                        // bare dates.
                                        if((startTime.equals("00:00") && endTime.equals("00:00")) || (startTime.equals("00:00:00") && endTime.equals("00:00:00"))) {
                                            startTime = "";
                                            endTime = "";
                                            isZeroTime = true;
                                        }

                                        long startTimeM = 0;

                                        SimpleDateFormat formatter;

                                        // Timed rows are read in the device's default zone, so
                                        // "14:00" means 14:00 local time where the import runs;
                                        // all-day rows switch to UTC.
                                        TimeZone timeZone = TimeZone.getDefault();

                                        if(isZeroTime) {
                                            timeZone = gmt;
                                        }

                                        boolean success = false;
                                        int testIndex = 0;

                                        // The bound matches the length of whichever pattern array
                                        // is in use: 8 date-only patterns or 20 date-and-time
                                        // patterns. A ParseException just moves on to the next
                                        // pattern. If none match, success stays false and the row
                                        // is skipped without being counted.
                                        while(!success && testIndex < (isZeroTime ? 8 : 20)) {
                                            try {
                                                formatter = new SimpleDateFormat(isZeroTime ? formatsWithoutTime[testIndex] : formats[testIndex]);
                                                formatter.setTimeZone(timeZone);
                                                Date startDateObj = formatter.parse(startDate + startTime);
                                                startTimeM = startDateObj.getTime();
                                                success = true;
                                            } catch (ParseException e) {
                                            }
                                            testIndex++;
                                        }

                                        if(success) {
                                            // The zone is set before the millis so the field
                                            // resets below work on UTC fields. That pins the start
                                            // to UTC midnight of the parsed day, and a date-only
                                            // parse already lands there.
                                            if(isZeroTime) {
                                                event.getStartCalendar().setTimeZone(timeZone);
                                                event.getStartCalendar().setTimeInMillis(startTimeM);
                                                event.getStartCalendar().set(Calendar.AM_PM, 0);
                                                event.getStartCalendar().set(Calendar.HOUR, 0);
                                                event.getStartCalendar().set(Calendar.HOUR_OF_DAY, 0);
                                                event.getStartCalendar().set(Calendar.MINUTE, 0);
                                                event.getStartCalendar().set(Calendar.SECOND, 0);
                                                event.getStartCalendar().set(Calendar.MILLISECOND, 0);
                                            } else {
                                                event.getStartCalendar().setTimeZone(timeZone);
                                                event.getStartCalendar().setTimeInMillis(startTimeM);
                                            }

                                            event.allDay = isZeroTime;
                                            // Read back from the calendar rather than taken from
                                            // startTimeM, so any midnight reset is included.
                                            event.startMillis = event.getStartCalendar().getTimeInMillis();
                                            event.originalStart = event.startMillis;

                                            // A missing end date or end time falls back to the
                                            // start value, so a row with only a start gives an
                                            // event that ends when it starts.
                                            String finalEndDate = endDate.length() == 0 ? startDate : endDate;
                                            String finalEndTime = endTime.length() == 0 ? startTime : endTime;

                                            long endTimeM = 0;

                                            success = false;
                                            testIndex = 0;

                                            while(!success && testIndex < (isZeroTime ? 8 : 20)) {
                                                try {
                                                    formatter = new SimpleDateFormat(isZeroTime ? formatsWithoutTime[testIndex] : formats[testIndex]);
                                                    formatter.setTimeZone(timeZone);
                                                    Date endDateObj = formatter.parse(finalEndDate + finalEndTime);
                                                    endTimeM = endDateObj.getTime();
                                                    success = true;
                                                } catch (ParseException e) {
                                                }
                                                testIndex++;
                                            }

                                            // The end is parsed with the same zone and pattern
                                            // list as the start; if it fails, the event is dropped
                                            // even though the start parsed.
                                            if(success) {
                                                if(isZeroTime) {
                                                    event.getEndCalendar().setTimeZone(timeZone);
                                                    event.getEndCalendar().setTimeInMillis(endTimeM);
                                                    event.getEndCalendar().set(Calendar.AM_PM, 0);
                                                    event.getEndCalendar().set(Calendar.HOUR, 0);
                                                    event.getEndCalendar().set(Calendar.HOUR_OF_DAY, 0);
                                                    event.getEndCalendar().set(Calendar.MINUTE, 0);
                                                    event.getEndCalendar().set(Calendar.SECOND, 0);
                                                    event.getEndCalendar().set(Calendar.MILLISECOND, 0);
                                                } else {
                                                    event.getEndCalendar().setTimeZone(timeZone);
                                                    event.getEndCalendar().setTimeInMillis(endTimeM);
                                                }

                                                event.endMillis = event.getEndCalendar().getTimeInMillis();
                                                event.originalEnd = event.endMillis;

                                                // Stores "UTC" for all-day events and the device
                                                // zone's ID for timed ones, the same zone the dates
                                                // were parsed in.
                                                event.setTimeZoneId(timeZone.getID());
                                                event.setDescription(description);
                                                event.setLocation(location);
                                                event.duration = endTimeM == 0 ? CalendarEvent.toIcalDuration(startTimeM, endTimeM, false) : "";
                                                // The event takes the chosen calendar and copies its
                                                // color.
                                                event.calendar = getCalendar(defaultCalendarId);
                                                event.setColorWithFlag(event.calendar.color, true);

                                                // A category not yet in categories is saved first
                                                // with dark gray as its color, then used as the
                                                // event's color key.
                                                if(category != null && category.length() > 0) {
                                                    if(category == null || !categories.containsKey(category))
                                                        saveCategory(context, category, Color.DKGRAY, false, false);
                                                    event.setColorKey(category);
                                                }

                                                // Each event is saved as soon as it is built, and
                                                // count counts only rows that reached this point.
                                                saveEventNow(event);

                                                count++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Split the next line off the remaining text
                nextColonIndex = main.indexOf('\n');

                if (nextColonIndex >= 0) {
                    all = main.substring(0, nextColonIndex);
                    if(nextColonIndex < main.length() -1) {
                        main = main.substring(nextColonIndex + 1);
                    } else {
                        main = "";
                    }
                } else {
                    all = main;
                    main = "";
                }
            }
        }
        if (isr != null) {
            try {
                isr.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    /**
     * Reads a three-column file of date, title and description, one row per line after a header
     * row, and saves each row with a parsable date as an all-day event. Returns the number of
     * events saved.
     */
    public final int importCsvFile(File file) {
        int count = 0;
        String all = "";

        TreeMap[] lists = new TreeMap[]{eventsByStart, recurringEvents, endEvents};

        boolean successfullyRead = true;
        StringBuffer sb = new StringBuffer("");
        InputStreamReader isr = null;

        try {
            isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
            int character = 0;
            while ((character = isr.read()) != -1) {
                sb.append((char)character);
            }
        } catch (FileNotFoundException e) {
            // A missing file leaves successfullyRead false, so nothing is parsed and 0 is
            // returned.
            e.printStackTrace();
            successfullyRead = false;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    successfullyRead = false;
                }
            }
        }

        String[] formats = {"dd.MM.yyyyHH:mm", "d.MM.yyyyHH:mm", "dd.M.yyyyHH:mm", "d.M.yyyyHH:mm", "dd.MM.yyHH:mm",
                "d.MM.yyHH:mm", "dd.M.yyHH:mm", "d.M.yyHH:mm", "dd.MM.yyyyHH", "d.MM.yyyyHH", "dd.M.yyyyHH",
                "d.M.yyyyHH", "dd.MM.yyHH", "d.MM.yyHH", "dd.M.yyHH", "d.M.yyHH"};
        // Only these eight date-only patterns are used by this importer, since every row is
        // treated as a plain date.
        String[] formatsWithoutTime = {"dd.MM.yyyy", "d.MM.yyyy", "dd.M.yyyy", "d.M.yyyy", "dd.MM.yy", "d.MM.yy", "dd.M.yy",
                "d.M.yy"};

        if(successfullyRead) {
            all = sb.toString();
            // Skips the header row, up to and including the first newline.
            all = all.substring(all.indexOf('\n') + 1);

            if (!all.endsWith("\n"))
                all += "\n"; // the last row ends at the end of the file
            while(all.length() > 0) {
                String row = all;
                // Each field separator is looked for as a semicolon, then a tab (char 9), then a
                // comma, and the first kind found anywhere in the remaining text is used.
                int nextColonIndex = all.indexOf(';');
                if(nextColonIndex < 0)
                    nextColonIndex = all.indexOf((char)9);
                if(nextColonIndex < 0)
                    nextColonIndex = all.indexOf(',');

                String title = "";
                String description = "";

                if (nextColonIndex >= 0) {
                    String startDate  = all.substring(0, nextColonIndex);
                    all = all.substring(nextColonIndex + 1);

                    nextColonIndex = all.indexOf(';');
                    if(nextColonIndex < 0)
                        nextColonIndex = all.indexOf((char)9);
                    if(nextColonIndex < 0)
                        nextColonIndex = all.indexOf(',');

                    if (nextColonIndex >= 0) {
                        title = all.substring(0, nextColonIndex);
                        all = all.substring(nextColonIndex + 1);

                        // The description runs to the end of the line; only if no newline is left
                        // do a tab or a comma end it instead.
                        nextColonIndex = all.indexOf('\n');
                        if(nextColonIndex < 0)
                            nextColonIndex = all.indexOf((char)9);
                        if(nextColonIndex < 0)
                            nextColonIndex = all.indexOf(',');

                        if (nextColonIndex >= 0) {
                            description = all.substring(0, nextColonIndex);
                            all = all.substring(nextColonIndex + 1);

                            //Check if parameters are valid and write values

                            CalendarEvent event = new CalendarEvent();

                            event.title = title;

                            // Rows in this layout have no time column, so every event is all day
                            // and is parsed in UTC.
                            boolean isZeroTime = true;

                            long startTimeM = 0;

                            SimpleDateFormat formatter;

                            TimeZone timeZone = TimeZone.getTimeZone("UTC");

                            boolean success = false;
                            int testIndex = 0;

                            // Tries the eight date-only patterns in order on the first column; a
                            // row whose date matches none of them is skipped and not counted.
                            while(!success && testIndex < 8) {
                                try {
                                    formatter = new SimpleDateFormat(formatsWithoutTime[testIndex]);
                                    formatter.setTimeZone(timeZone);
                                    Date startDateObj = formatter.parse(startDate);
                                    startTimeM = startDateObj.getTime();
                                    success = true;
                                } catch (ParseException e) {
                                }
                                testIndex++;
                            }

                            if(success) {

                                // As in importTemplate, the zone is set before the millis so the
                                // field resets hold the start at UTC midnight.
                                event.getStartCalendar().setTimeZone(timeZone);
                                event.getStartCalendar().setTimeInMillis(startTimeM);
                                event.getStartCalendar().set(Calendar.AM_PM, 0);
                                event.getStartCalendar().set(Calendar.HOUR, 0);
                                event.getStartCalendar().set(Calendar.HOUR_OF_DAY, 0);
                                event.getStartCalendar().set(Calendar.MINUTE, 0);
                                event.getStartCalendar().set(Calendar.SECOND, 0);
                                event.getStartCalendar().set(Calendar.MILLISECOND, 0);

                                event.allDay = isZeroTime;
                                event.startMillis = event.getStartCalendar().getTimeInMillis();
                                event.originalStart = event.startMillis;

                                // Every event spans exactly one day: 24 * 60 * 60 * 1000 =
                                // 86,400,000 ms, so a start at UTC midnight ends at UTC midnight
                                // of the next day. The product still fits in an int.
                                long endTimeM = startTimeM + 24 * 60 * 60 * 1000;

                                event.getEndCalendar().setTimeZone(timeZone);
                                event.getEndCalendar().setTimeInMillis(endTimeM);
                                event.getEndCalendar().set(Calendar.AM_PM, 0);
                                event.getEndCalendar().set(Calendar.HOUR, 0);
                                event.getEndCalendar().set(Calendar.HOUR_OF_DAY, 0);
                                event.getEndCalendar().set(Calendar.MINUTE, 0);
                                event.getEndCalendar().set(Calendar.SECOND, 0);
                                event.getEndCalendar().set(Calendar.MILLISECOND, 0);

                                event.endMillis = event.getEndCalendar().getTimeInMillis();
                                event.originalEnd = event.endMillis;

                                event.setTimeZoneId(timeZone.getID());
                                event.setDescription(description);
                                event.duration = endTimeM == 0 ? CalendarEvent.toIcalDuration(startTimeM, endTimeM, false) : "";
                                // The calendar returned for defaultCalendarId is used
                                // directly, just as in importTemplate.
                                event.calendar = getCalendar(defaultCalendarId);
                                event.setColorWithFlag(event.calendar.color, true);

                                saveEventNow(event);

                                count++;
                            }
                        }
                    }
                }
                if (all.equals(row))
                    break; // a row without its delimiters: stop instead of looping on it
            }
        }
        if (isr != null) {
            try {
                isr.close();
            } catch (IOException e) {
            }
        }
        return count;
    }

    /**
     * Copies every .png or .jpg file in the list (extension checked without regard to case) into
     * an "image" folder under the app's data directory, keeping each file name. Directories and
     * other extensions are passed over.
     */
    public static int copyImages(Context context, ArrayList<String> files) {
        int imageCount = 0;

        File imageFolder = new File(context.getApplicationInfo().dataDir + "/image/");

        // mkdir creates only this last folder level; the data directory above it already exists
        // for an installed app.
        if(!imageFolder.exists())
            imageFolder.mkdir();

        for (int i = 0; i < files.size(); i++) {
            File file = new File(files.get(i));
            if(!file.isDirectory() && (file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpg"))) {
                // A source file with the same name as an existing copy overwrites it, since
                // FileOutputStream is opened without append.
                File newFile = new File(context.getApplicationInfo().dataDir + "/image/" + file.getName());
                FileInputStream fis = null;
                FileOutputStream fos = null;
                FileChannel src = null;
                FileChannel dst = null;

                try {
                    fis = new FileInputStream(file);
                    fos = new FileOutputStream(newFile);

                    src = fis.getChannel();
                    dst = fos.getChannel();

                    // The whole file is copied in one channel-to-channel transfer from position 0
                    // to its size.
                    src.transferTo(0, src.size(), dst);

                    fis.close();
                    fos.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The counter goes up after the try block, so a file whose copy threw an
                // IOException is still counted.
                imageCount++;
            }
        }
        return imageCount;
    }

    /**
     * Removes the image folder that copyImages fills, together with everything in it; a failure is
     * only printed.
     */
    public static void deleteImageFolder(Context context) {
        File imageFolder = new File(context.getApplicationInfo().dataDir + "/image/");

        try {
            FileUtils.deleteRecursively(imageFolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a local, synced and visible calendar with the given name, time zone and color, and
     * returns the new calendar's ID, or -1 on failure.
     */
    public static int createLocalCalendar(Context context, String name, String timezone, int color) {
        int outID = -1;

        // CalendarContract exists from API 14 on; older devices get the raw provider URI and their
        // own column names below.
        if(Build.VERSION.SDK_INT >= 14) {
            outID = insertLocalCalendar(context, name, timezone, color);
        } else {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("displayName", name);
            values.put("_sync_account", "Local calendar");
            values.put("_sync_account_type", "LOCAL");
            values.put("selected", 1);
            values.put("sync_events", 1);
            values.put("color", color);
            values.put("ownerAccount", "phone");
            values.put("access_level", 700);
            values.put("timezone", timezone);
            values.put("organizerCanRespond", 1);

            // The new row's URI ends in its ID, so for a URI ending in "/calendars/7" the last
            // path segment parses to 7.
            Uri uri = Uri.parse(CalendarStore.getCalendarUri() + "/calendars");
            Uri res = context.getContentResolver().insert(uri, values);
            outID = Integer.valueOf(res.getLastPathSegment());
        }

        return outID;
    }

    @TargetApi(14)
    private static int insertLocalCalendar(Context context, String name, String timezone, int color) {
        int outID = -1;

        ContentValues values = new ContentValues();
        values.put(Calendars.NAME, name);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(Calendars.ACCOUNT_NAME, "Local calendar");
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.VISIBLE, 1);
        values.put(Calendars.SYNC_EVENTS, 1);
        values.put(Calendars.CALENDAR_COLOR, color);
        values.put(Calendars.OWNER_ACCOUNT, "phone");
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, 700);
        values.put(Calendars.CALENDAR_TIME_ZONE, timezone);
        values.put(Calendars.CAN_ORGANIZER_RESPOND, 1);
        // Marks the new row as dirty, that is, as holding local changes not yet synced.
        values.put(Calendars.DIRTY, 1);

        try {
            Uri uri = context.getContentResolver().insert(syncAdapterUri(CalendarContract.Calendars.CONTENT_URI, "Local calendar", CalendarContract.ACCOUNT_TYPE_LOCAL), values);
            outID = Integer.valueOf(uri.getLastPathSegment());
        } catch (Exception e) {
            try {
                values.remove(Calendars.ACCOUNT_NAME);
                values.put(Calendars.ACCOUNT_NAME, "Local_calendar");

                Uri uri = context.getContentResolver().insert(syncAdapterUri(CalendarContract.Calendars.CONTENT_URI, "Local_calendar", CalendarContract.ACCOUNT_TYPE_LOCAL), values);
                outID = Integer.valueOf(uri.getLastPathSegment());
            } catch (Exception e2) {
                // When both inserts fail, a long Toast tells the user and -1 is returned; Toast
                // needs a thread with a Looper, which in practice means the UI thread.
                Toast.makeText(context, "Creating local calendar failed on this device", Toast.LENGTH_LONG).show();
                outID = -1;
            }
        }

        return outID;
    }


    /**
     * Deletes the calendar row with account.calendarId, using the CalendarContract URI on API 14
     * and newer and the older provider URI before that.
     */
    public static void deleteLocalCalendar(Context context, CalendarAccount account) {
        if (Build.VERSION.SDK_INT >= 14) {
            Uri uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, account.calendarId);

            // The delete goes through the sync-adapter URI for the calendar's own account name (either
            // name the insert may have used) and the local account type.
            uri = syncAdapterUri(uri, account.accountName, CalendarContract.ACCOUNT_TYPE_LOCAL);
            context.getContentResolver().delete(uri, null, null);
        } else {
            Uri uri = ContentUris.withAppendedId(Uri.parse(CalendarStore.getCalendarUri() + "/calendars"), account.calendarId);
            context.getContentResolver().delete(uri, null, null);
        }
    }


	// ---- from CalendarStore.15.java ----
	/*
	 * Connects a calendar app to the device's sync framework and to an OpenPGP provider service. One
	 * static helper asks every account to force-sync the calendar authority. The two text helpers pass
	 * UTF-8 bytes through the OpenPGP API in memory. Encryption returns ASCII-armored output or, when
	 * it fails, the text as it is.
	 * Decryption returns the input unchanged when the calendar account has no PGP account and a fixed
	 * placeholder on failure; when the provider needs user interaction, it drops the stored PGP
	 * account preference and launches the provider's pending intent from the main activity.
	 */
	

	// Forces a sync of the calendar provider for every account on the device.
	public static void refreshCalendars(Context context) {
		// Every account on the device gets a sync request, and no account type is filtered out
		// here.
		Account[] accounts = AccountManager.get(context).getAccounts();
		String authority;
		// From API level 14 the authority comes from CalendarContract; older releases take it from
		// the URI built from getCalendarUri plus "/calendars".
		if (Build.VERSION.SDK_INT >= 14)
			authority = CalendarContract.Calendars.CONTENT_URI.getAuthority();
		else
			authority = Uri.parse(getCalendarUri() + "/calendars").getAuthority();
		for (int i = 0; i < accounts.length; i++) {
			// A new Bundle is built for each account, and each request carries force set to true.
			Bundle extras = new Bundle();
			extras.putBoolean("force", true);
			ContentResolver.requestSync(accounts[i], authority, extras);
		}
	}
    
    private  String encryptText( String str, String decryptAccount) {
		Intent data = new Intent();
		data.setAction("org.openintents.openpgp.action.ENCRYPT");
		data.putExtra("account_name", decryptAccount);
		// The same account name is the only recipient user id, so the text is encrypted to that
		// one key.
		String[] ids={decryptAccount};
		data.putExtra("user_ids", ids);
		data.putExtra("ascii_armor", true);
		try
		{
			// The instance's context field must be set before this call, since its application
			// context is dereferenced here.
			OpenPgpServiceConnection api = getPgpApi(context.getApplicationContext());
			OpenPgpApi pgpApi = new OpenPgpApi(
     			context.getApplicationContext(),
     			api.getService()    			);

			ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes("UTF-8"));

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Both streams are in memory, so the whole plaintext and ciphertext are held at once.
			Intent result = pgpApi.executeApi(data, is, os);
			// A missing result code reads as 0 and falls to default. Only code 1 yields armored
			// text; every other code returns the text unchanged without using any returned intent.
			switch (result.getIntExtra("result_code", 0)) {
			case 1:
				try
				{
					return os.toString("UTF-8");
				}
				catch (java.io.UnsupportedEncodingException fnfe1)
				{
					// fall through to null
				} 
				break;
			default:
				break;    					
			}
		} catch (UnsupportedEncodingException e) {                                          
			e.printStackTrace();
		}
        // Reached on any non-success code or encoding failure: the text is written as it is.
        return str;    	
    }
    
    private static String decryptText( Context context, String str, CalendarAccount calendarAccount) {
    	// Without a PGP account the text is treated as plaintext and returned as is.
    	String ret=str; 
    	if (calendarAccount.getPgpAccount()!=null)
    	{
    		// From here on, every path except a successful decode returns this placeholder instead
    		// of the ciphertext.
    		ret="nicht entschlüsselbar";
			Intent data = new Intent();
			data.setAction("org.openintents.openpgp.action.DECRYPT_VERIFY");
			data.putExtra("account_name", calendarAccount.getPgpAccount());
			// A null passphrase is left out of the request entirely.
			if (calendarAccount.getPassphrase()!=null)
			{
				data.putExtra("passphrase", calendarAccount.getPassphrase());
			}
			data.putExtra("ascii_armor", true);
			try
			{
				OpenPgpServiceConnection api = getPgpApi(context.getApplicationContext());
				OpenPgpApi pgpApi = new OpenPgpApi(
	     			context.getApplicationContext(),
	     			api.getService()    			);
	
				ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes("UTF-8"));
	
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				Intent result = pgpApi.executeApi(data, is, os);
				switch (result.getIntExtra("result_code", 0)) {
				case 1:
					try
					{
						ret=os.toString("UTF-8");
					}
					catch (java.io.UnsupportedEncodingException fnfe1)
					{
						// keep the "not decryptable" text
					} 
					break;
				case 2:
					// user interaction required: forget the stored account and let OpenKeychain ask again
					if (context instanceof PersonalCalendarMain)
					{
						Toast.makeText(context, "Cannot decrypt event! Is your password stored in openkeyChain?", Toast.LENGTH_LONG).show();
						SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
						// The key is the prefix plus the account id, so id 3 gives
						// "pref_PGPAccount#3"; commit writes it synchronously before the prompt
						// starts.
						prefs.remove("pref_PGPAccount#"+calendarAccount.getId());
						prefs.commit();	
						if (context instanceof PersonalCalendarMain)
						{
							PendingIntent pi = result.getParcelableExtra("intent");
			                try {
			                	PersonalCalendarMain activity =  (PersonalCalendarMain) context;
			                	// The outcome comes back to the activity under request code 9915,
			                	// while this call still returns the placeholder.
			                	activity.startIntentSenderFromChild(activity, pi.getIntentSender(), 9915, null, 0, 0, 0);
			                } catch (IntentSender.SendIntentException e) {
			                    // nothing to do, event stays undecrypted
			                }
				    	}					
					}
					break;
				default:
					break;    					
				}
			} catch (UnsupportedEncodingException e) {                                          
				e.printStackTrace();
			}
		}
        // Holds the original text, the decrypted text, or the placeholder.
        return ret;    	
    }
    
    
    
}
