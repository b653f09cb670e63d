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
package unnamed;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;

public class CalendarStore {

	private final static String KEY_CATEGORIES = "prefCategories";
	private final static String KEY_BACKGROUND = "_asBackground";
	private final static String KEY_HIDE_TITLE = "_hideEventTitle";
	
	/**
	 * Static map from category name to its CalendarInfo, shared by all the static category
	 * methods; it starts null and must be assigned before saveCategory, renameCategory,
	 * loadCategory, deleteCategory, saveAllCategories or importCategories run, since each of them
	 * dereferences it.
	 */
	public static HashMap categories = null;
	
	public Context context;
	/**
	 * Set to true, together with cancelled, only by markChanged, which runs after a row is deleted
	 * from the calendar provider.
	 */
	private boolean backgroundColorSet = false;
	public boolean cancelled = false;
	
	public int contactsEventColor;
	
	public static ArrayList pendingEvents = new ArrayList();

	public static boolean ready = false;
	public static boolean loaded = false;
	/**
	 * Bounds of the loaded window; extendRules moves the end forward or the start back and then
	 * re-runs assignRule for the tracked events.
	 */
	public Calendar startCalendar;
	public Calendar endCalendar;
	
	/**
	 * These three maps are always handed to addToMaps and assignRule as one array, in the order
	 * eventsByStart, recurringEvents, endEvents.
	 */
	TreeMap eventsByStart = new TreeMap();
	TreeMap endEvents = new TreeMap();
	TreeMap recurringEvents = new TreeMap();
	/**
	 * Keyed by event id; editEvent drops an id from all four calendar maps so its values are
	 * refreshed, and extendRules walks the keys of calendarNames or calendarColors and fetches the
	 * event from calendarOwners or calendarAccounts.
	 */
	HashMap calendarNames = new HashMap();
	HashMap calendarColors = new HashMap();
	HashMap calendarOwners = new HashMap();
	HashMap calendarAccounts = new HashMap();
	HashMap categoryTotals = new HashMap();
	/**
	 * Holds a stored copy per event id, which editEvent passes to addToMaps and then removes, so a
	 * later edit of the same id finds no leftover copy.
	 */
	TreeMap eventsByTime = new TreeMap();
	public HashMap alarms = new HashMap();
	/**
	 * Looked up by event id in edit modes 0 and 2 to get the series record whose rule or
	 * recurrence dates change; an entry must exist for those modes, because the result is used
	 * without a null check.
	 */
	HashMap eventCounts = new HashMap();
	
	public static HashMap calendarIdMap;
	/**
	 * Grows only in saveCategory, and only when a category id not yet in categories is created.
	 */
	public static ArrayList calendarList;

	public AsyncTask saveTask = null;

	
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
				first.bySetPos = 0;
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
					ev.bySetPos -= ev.repeatCount;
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
				if (!deleteFutureIfRepeating) {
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
			saveEvent(ev, (int) mode, false);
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
			
			first.bySetPos = 0;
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
				ev.bySetPos -= ev.repeatCount;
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

			// Example: with calendarChanged false and repeatKind 2 the flag is false, so the row
			// for ev.eventId is deleted directly; a failing delete is swallowed and markChanged is
			// then skipped.
			if (!deleteFutureIfRepeating) {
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
	 * updated in place and not appended to calendarList again, so the list receives each new id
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

			calendarList.add(catId);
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
	 * nothing, and calendarList and the suffixed entries are left as they are.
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
	
}
