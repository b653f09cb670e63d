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
package unnamed;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.ErrorLogger;
import de.meldaza.personalcalendar.utils.IconResIds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds per-instance maps and flags alongside static state, but every method here is static and
 * works only through its parameters and the static fields.
 */
public class CalendarStore {
	public Context context;
	public HashMap alarms = new HashMap();
	public HashMap eventsByKey = new HashMap();
	private boolean changed = false;
	HashMap eventCounts = new HashMap();
	public AsyncTask loadTask = null;
	private HashMap backupMap = null;
	HashMap instanceMap = new HashMap();
    HashSet hiddenCalendars = new HashSet();
	boolean loading = false;
	boolean eventsReloadingFinished = true;
	private boolean backgroundColorSet = false;
	private boolean canRefresh = false;
	private boolean categorySet = false;
	/**
	 * Shared by all instances; applyExtendedProperties calls containsKey on it, so it must be
	 * non-null before an event with an Xcategory property is processed.
	 */
	public static HashMap categories = null;
	/**
	 * Receives category names from applyExtendedProperties, each at most once, whenever categories
	 * does not yet contain them.
	 */
	public static ArrayList pendingEvents = new ArrayList();
	public static int selectedIndex = -1;
	public static boolean loaded = false;
	/**
	 * Index 0 is January, and February is fixed at 28 days.
	 */
	private static final int[] daysInMonth = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	public static HashMap eventCache = new HashMap();
	private static HashMap extraCache;
	/**
	 * While false, applyExtendedProperties applies an Xcolor property even when the event already
	 * has a color set.
	 */
	public static boolean ready;
	private static CalendarInfo googleTasksCalendar;
	private static CalendarInfo openTasksCalendar;
	private static int lastMonth;
	// assigned in the static initializer
	final static String logTag;

	/**
	 * Loads every recognised custom extended property in one query and groups the rows by event
	 * id. A name may be stored plain or with a "private:" prefix. The 8-character prefix is
	 * stripped, so "private:Xcolor" and "Xcolor" both arrive as "Xcolor" and are treated alike
	 * later. Returns null when the query yields no cursor; otherwise it returns a map, which may
	 * be empty.
	 */
	@TargetApi(14)
	private static HashMap loadExtendedProperties2(Context activity, HashMap openTasksWithoutProps)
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
	private static void applyExtendedProperties(CalendarEvent e, HashMap allExtendedProps, String logMsg)
	{
        ArrayList props = (ArrayList)allExtendedProps.get(e.id);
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
        				// Once the store is ready, a color already set on the event wins. Before
        				// that, the property always overrides it.
        				if (!e.colorSet || !CalendarStore.ready)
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
	        				e.setColor(col);
		        			e.colorSet = true;
			        		e.colorPropertyId = p.id;
        				}
        			}
        			else if (p.name.equals("XcolorAsBackground"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property XcolorAsBackground");
        				// Boolean properties are stored as integers. Any nonzero value, such as
        				// "1" or "2", means true, and "0" means false.
        				e.setColorAsBackground(Integer.valueOf(p.value) != 0);
        				e.colorAsBackgroundPropertyId = p.id;
        			}
        			else if (p.name.equals("XhideEventTitle"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property XhideEventTitle");
        				e.setHideTitle(Integer.valueOf(p.value) != 0);
        				e.hideTitlePropertyId = p.id;
        			}
        			else if (p.name.equals("Xcategory"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xcategory");
        				e.setCategory(p.value);
        				e.categoryPropertyId = p.id;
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
        				e.begin = Long.valueOf(p.value);
        				e.taskStartPropertyId = p.id;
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
		        			e.isTask = true;
		        			e.taskFlags = 0;
        				}
		        		e.taskStatePropertyId = p.id;
        			}
        			else if (p.name.equals("Xtaskprio"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xtaskprio");
        				e.setPriority(Integer.valueOf(p.value));
        				e.hasDefaultPriority = false;
						e.taskPrioPropertyId = p.id;
        			}
        			else if (p.name.equals("Xshowrepeats"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property Xshowrepeats");
        				e.setShowRepeats(Integer.valueOf(p.value) != 0);
        				// Marks the value as explicitly set, so it is not treated as the default.
        				e.showRepeatsSet = true;
        				e.showRepeatsDefault = false;
		        		e.showRepeatsPropertyId = p.id;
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
        				e.setSticker(i != null && i < 76 ? i.toString() : "-1", 0);
		        		e.stickerPropertyId = p.id;
		        		e.stickerDefault = false;
		        		
        			}
        			else if (p.name.equals("XImpSticker"))
        			{
        				if (ErrorLogger.enabled && logMsg != null) logMsg += ErrorLogger.log(logTag, "event has extended property XImpSticker");
        				String s = p.value;
				        // Imported stickers keep the raw string and pass 2 as the second argument
				        // instead of the 0 used for Xsticker. A null value becomes "-1".
				        e.setSticker(s != null ? s : "-1", 2);
		        		e.stickerPropertyId = p.id;
		        		e.stickerDefault = false;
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
				    ev.id = cursor.getInt(cursor.getColumnIndex(Instances.EVENT_ID));
				    eventMap.put(ev.id, ev);
				    // The calendar is looked up by id in the supplied map, and a calendar missing
				    // from it leaves ev.calendar null.
				    ev.calendar = (CalendarInfo)calendars.get(cursor.getInt(cursor.getColumnIndex(Instances.CALENDAR_ID)));
				    ev.title = cursor.getString(cursor.getColumnIndex(Instances.TITLE));
				    ev.begin = cursor.getLong(cursor.getColumnIndex(Instances.BEGIN));
				    ev.end = cursor.getLong(cursor.getColumnIndex(Instances.END));
				    ev.setTimezone(cursor.getString(cursor.getColumnIndex(Instances.EVENT_TIMEZONE)));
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
					    	e.id = cursor.getInt(cursor.getColumnIndex(Instances.EVENT_ID));
			                e.calendar = (CalendarInfo)calendars.get(cursor.getInt(cursor.getColumnIndex(Instances.CALENDAR_ID)));
			                e.title = cursor.getString(cursor.getColumnIndex(Instances.TITLE));
			                e.begin = cursor.getLong(cursor.getColumnIndex(Instances.BEGIN));
			                e.end = cursor.getLong(cursor.getColumnIndex(Instances.END));
				            e.setTimezone(cursor.getString(cursor.getColumnIndex(Instances.EVENT_TIMEZONE)));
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

}
