/*
 * Loads event rows from a calendar-provider cursor into in-memory maps. readEvents turns each row
 * into a CalendarEvent: it resolves the calendar, decrypts PGP-armored text, rejects rows with
 * out-of-range or duplicate data, and attaches reminders and extended properties. Exception rows
 * are matched against instances already held in maps[0]; a match is swapped out and recorded on
 * its parent. Single events go through addToMaps, and recurring ones get their exdates and then go
 * to assignRule. The calendars map, timeZone, clearColors and canRefresh are shared across calls.
 * Only the first failing row is reported, and the error screen opens at most once per instance.
 */
package unnamed;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import de.meldaza.personalcalendar.utils.ErrorLogger;
import de.meldaza.personalcalendar.utils.PCalError;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The maps and lists here are raw types, so every read from them needs a cast, such as
 * (CalendarAccount) or (ArrayList).
 */
@SuppressWarnings("unchecked")
public class CalendarStore {
    /**
     * Tag passed to every ErrorLogger.format and formatDetailed call in readEvents.
     */
    static final String logTag;
    
    public Context context;
    
    public static boolean initialized;
    
    public static HashMap sharedCache = null;
    
    public static HashMap keyCache;
    
    /**
     * Used to shift exception lookups for events that are not all-day. It must be set before
     * readEvents meets such a row, or getOffset is called on null.
     */
    private TimeZone timeZone;
    
    TreeMap eventCache = new TreeMap<>();
    
    TreeMap recurringEventCache = new TreeMap<>();
    
    /**
     * Maps a calendar id to its CalendarAccount. It stays null until createCalendarAdapter(0)
     * fills it, and readEvents builds it lazily on first need.
     */
    TreeMap calendars = null;
    
    public HashMap alarms = new HashMap<>();
    
    public HashMap eventsByKey = new HashMap<>();
    
    /**
     * Set to true when any row carries an empty eventColor string. readEvents never resets it.
     */
    private boolean clearColors = false;
 
    /**
     * Set to true once the error activity has been started, so later readEvents calls on this
     * instance collect errors but do not show them again.
     */
    private boolean canRefresh = false;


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
                // the calendar looked up for a row is kept for the following rows
                if (calendar == null) {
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
                boolean markedDone = false;
                // A null name becomes the localized untitled string, and the event is not marked
                // done.
                if (name == null) {
                    name = context.getResources().getString(StringIds.untitled);
                } else if (name.startsWith("-----BEGIN PGP MESSAGE-----")) {
                    name = decryptText(context, name, cal);
                    markedDone = true;
                    if (title.length() > 0)
                        title = decryptText(context, title, cal);
                    if (location.length() > 0)
                        location = decryptText(context, location, cal);

                    // If decryption yields an empty name, the untitled string is used, and the
                    // event still counts as marked done.
                    if (name.length() == 0) {
                        name = context.getResources().getString(StringIds.untitled);
                        markedDone = true;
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
                        extraLogs += ErrorLogger.formatDetailed(logTag,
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
                        extraLogs += ErrorLogger.formatDetailed(logTag,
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
                                .format(logTag,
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

                        if (markedDone) {
                            event.setMarkedDone(true);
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
                                    extraLogs += ErrorLogger.format(logTag, "event has reminders");
                                
                                event.addAlarms(eventAlarms);
                            }
                        }

                        // A non-empty originalEvent or rawStart marks an exception row that
                        // overrides one instance of a recurring event.
                        if (((event.originalEvent != null && event.originalEvent
                                .length() > 0) || event.rawStart != null
                                && event.rawStart.length() > 0)) {
                            if (ErrorLogger.enabled)
                                extraLogs += ErrorLogger.format(logTag,
                                        "event with id=" + event.eventId
                                                + " is an exception event");

                            if (event.rrule != null && ErrorLogger.enabled)
                                extraLogs += ErrorLogger.format(logTag,
                                        "exception event rrule=" + event.rrule);

                            if (ErrorLogger.enabled) {
                                extraLogs += ErrorLogger.format(logTag,
                                        "originalEvent=" + event.rawStart
                                                + " originalEventId="
                                                + event.originalEvent);
                            }

                            // lastModified serves as the start time of the instance this exception
                            // replaces.
                            long origDate = event.lastModified;

                            if (ErrorLogger.enabled)
                                extraLogs += ErrorLogger.format(logTag,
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

                            // The unshifted key is tried only when the shifted key holds an empty
                            // list. A null result is not retried.
                            if (foundEvents != null && foundEvents.isEmpty())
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
                                            .format(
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
                                            || (event.originalEvent != null && String
                                                    .valueOf(entry.eventId)
                                                    .equals(event.originalEvent))) {
                                        if (entry.startMillis == originalStart) {
                                            if (ErrorLogger.enabled)
                                                extraLogs += ErrorLogger
                                                        .format(logTag,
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
                                    extraLogs += ErrorLogger.format(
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
                                        .get(originalEventId);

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
                                                    .format(logTag,
                                                            "original event to be replaced not found -> skipping");
                                    } else if (originalInstanceTime >= ((Long) cacheRanges[0]
                                            .get(parent.eventId))
                                            && originalInstanceTime <= ((Long) cacheRanges[1]
                                            .get(parent.eventId)) && ErrorLogger.enabled)
                                        extraLogs += ErrorLogger
                                                .format(logTag,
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
                                                extraLogs += ErrorLogger.formatDetailed(logTag,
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
                                                .format(logTag,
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
                            .format(logTag,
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
                    errstring += ErrorLogger.stackTrace(e)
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
}
