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
package unnamed;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.Toast;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.PCalError;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Static fields are shared across all instances, while context, ready and eventCounts are what the
 * write methods below depend on.
 */
public class CalendarStore {
    public static ArrayList calendarList;
	public static boolean loaded;
	public static HashMap categories = null;
    public static ArrayList pendingEvents = new ArrayList();
	public static int selectedIndex = -1;
	public static boolean loaded2 = false;
	public static HashMap eventCache = new HashMap();
	public static HashMap calendarIdMap;
    public static int batchCount;
    public static boolean expandContacts;
	/**
	 * Gates colour writing: writeEvent calls putEventColor only when this is true, and
	 * putEventColor itself writes a real colour only when it is true.
	 */
	public static boolean ready;
    /**
     * Used for the content resolver, resources, Toasts and starting the error screen; the error
     * paths cast it to PersonalCalendarMain, so it must be that activity whenever those paths run.
     */
    public Context context;
    public boolean changed2;
    public int contactsEventColor;
	public Calendar endCalendar;

	TreeMap eventsByStart = new TreeMap();
    TreeMap endEvents = new TreeMap();
	HashMap calendarNames = new HashMap();
	HashMap calendarOwners = new HashMap();
    HashMap calendarAccounts = new HashMap();
    TreeMap eventsByTime = new TreeMap();
    public HashMap alarms = new HashMap();
    public HashMap eventsByKey = new HashMap();
    private boolean changed = false;
    /**
     * Keyed by provider event id (boxed Integer) and holding the CalendarEvent last written with
     * that id; writeEvent reads the old entry before replacing it.
     */
    HashMap eventCounts = new HashMap();
    public AsyncTask loadTask = null;
    public AsyncTask saveTask = null;
    private AsyncTask attendeeLoadTask = null;
    private HashMap backupMap = null;
    HashSet hiddenCalendars = new HashSet();
    public long lastLoadTime = 0;
    public long lastUpdateTime = 0;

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
        // For events marked done, title, description and location pass through encryptText with
        // the calendar's title prefix, but only when that prefix is non-empty; otherwise they are
        // stored as they are.
        if (event.getMarkedDone()) {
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
				return saveLocalTask(event, isNew);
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
				values.put(Events.DTSTART, event.endMillis - 24 * 3600);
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

        boolean origUpdate = event.hidden;

        // The event colour columns are written only when the static ready flag is set and the SDK
        // is at least 15.
        if (CalendarStore.ready && Build.VERSION.SDK_INT >= 15) {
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
        values.put(Events.ACCESS_LEVEL, event.accessLevel);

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
	        if (ready && event.hasColor) {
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
	            // In the indexed case, with no colour or with ready false, both the key and the
	            // raw colour are set to null.
	            values.putNull(Events.EVENT_COLOR_KEY);
	            values.putNull(Events.EVENT_COLOR);
	        }
        }
        else {
	        // Calendars that do not use a colour index store the raw getColor() value, not the
	        // display colour, or null. This branch always returns false, since bestDiff is never
	        // set here.
	        if (ready && event.hasColor)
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

}
