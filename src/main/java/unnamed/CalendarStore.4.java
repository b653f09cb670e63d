/*
 * Turns rows of a calendar-provider Cursor into CalendarEvent objects and files them into maps the
 * caller passes in. Each row is checked for range, duplicate sync id, deletion and contact links,
 * decrypted when PGP-armored, and then given its extended properties and alarms. Rows that replace
 * one occurrence of a recurring event are matched to that occurrence, which is removed. Plain
 * events go to addToMaps, recurring ones to assignRule. The method reads instance state (context,
 * timeZone, calendars, canRefresh) and the static categories and pendingEvents, and it reports all
 * row failures in one error screen.
 */
package unnamed;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.ErrorLogger;
import de.meldaza.personalcalendar.utils.IconResIds;
import de.meldaza.personalcalendar.utils.PCalError;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Keeps loaded events in start and end TreeMaps plus lookup maps by key, task id and alarm, beside
 * static caches shared by all instances; readEvents expects context and timeZone to be set and
 * fills calendars lazily.
 */
public class CalendarStore {
    /**
     * Read with containsKey for every Xcategory property, so it must be non-null before such a row
     * is read; otherwise the per-row catch reports the NullPointerException.
     */
    public static HashMap categories = null;
    /**
     * Collects category keys seen on events but missing from categories, each key at most once.
     */
    public static ArrayList pendingEvents = new ArrayList();
    public static int selectedIndex = -1;
    private static final int[] daysInMonth = {
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public static HashMap calendarIdMap;
    private static HashMap extraCache;
    private static CalendarAccount googleTasksCalendar;
    private static CalendarAccount openTasksCalendar;
    private static int lastMonth;
    TreeMap startEvents = new TreeMap();
    TreeMap endEvents = new TreeMap();
    /**
     * Stays null until createCalendarAdapter(0) fills it; readEvents makes that call on demand and
     * then looks calendars up by calendar_id.
     */
    TreeMap calendars = null;
    public HashMap alarms = new HashMap();
    public HashMap eventsByKey = new HashMap();
    private boolean changed = false;
    public Context context;
    private TimeZone timeZone;
    HashMap eventCounts = new HashMap();
    public Calendar startCalendar;
    public Calendar endCalendar;
    public AsyncTask loadTask = null;
    private HashMap backupMap = null;
    HashMap taskById = new HashMap();
    HashSet hiddenCalendars = new HashSet();
    boolean loading = false;
    boolean eventsReloadingFinished = true;
    private boolean backgroundColorSet = false;
    /**
     * Becomes true after the first read-error report, which keeps later reads from opening the
     * error screen again.
     */
    private boolean canRefresh = false;
    private boolean categorySet = false;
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
                boolean done = false;
                // A null title gets the localized untitled text and is not sent to decryption.
                if (title == null)
                	title = context.getResources().getString(StringIds.untitled);
                else if (title.startsWith("-----BEGIN PGP MESSAGE-----")) {
                	// PGP-armored text is decrypted with the event's calendar; description and
                	// location are decrypted only when non-empty, and an empty decrypted title
                	// falls back to untitled. The done flag later marks the event as done.
                	title = decryptText(context, title, calendar);
                	if (desc.length() > 0)
                		desc = decryptText(context, desc, calendar);
                	if (location.length() > 0)
                		location = decryptText(context, location, calendar);
                	if (title.length() == 0)
                    	title = context.getResources().getString(StringIds.untitled);
                	done = true;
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
                		if (done)
                			event.setMarkedDone(true);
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
	                        event.addExceptionDate(parseDateTime(exceptionDate, timeZone2), (hiddenEvent ? 2 : 1));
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
}
