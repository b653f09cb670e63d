/*
 * Keeps an in-memory index of calendar events and writes per-event data back to the Android
 * calendar provider. updateExtendedProperties stores app-specific settings as named
 * extended-property rows and keeps each row's id on the event, so later calls update that row
 * instead of inserting another. updateAttendee and writeReminders write attendee and reminder
 * rows; on API 14 and later they use CalendarContract URIs, and on older systems a URI built from
 * getCalendarUri(). removeEvent drops an event from the day-bucketed TreeMaps and the per-event
 * lookup maps, and removeEventFromMaps calls reload(context) if anything throws. All provider
 * access goes through the context field, so it must be set before any of these calls.
 */
package unnamed;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;

public class CalendarStore {

    // imported stickers, keyed by sticker key
    public static HashMap calendarIdMap;

    public static boolean loaded = false;
    public static boolean loaded2;
    /**
     * When set, updateExtendedProperties deletes an existing Xcolor row and never writes a new
     * one, but it still writes XcolorAsBackground.
     */
    public static boolean ready;
    public AsyncTask loadTask = null;



    /**
     * Day buckets, each value treated as an ArrayList of CalendarEvent. The key is the event's
     * start in local milliseconds: UTC millis plus the zone offset for timed events, plain millis
     * for all-day events. removeEvent passes this map as ranges[0].
     */
    TreeMap eventsByStart = new TreeMap<>();
    /**
     * Buckets for the last day of events spanning more than one day. The key is end time plus
     * offset, with one day subtracted for all-day events. Passed as ranges[2].
     */
    TreeMap endEvents = new TreeMap<>();
    /**
     * Passed as ranges[1]. Removal scans all of it for recurring events, and looks up one bucket
     * per middle day of events lasting more than two days.
     */
    TreeMap recurringEvents = new TreeMap<>();
    /**
     * Supplies the offset added to timed events' keys in removeEventFromMaps; if it is not set,
     * that lookup throws and the removal falls back to reload.
     */
    private TimeZone timeZone;
    public Context context;

    /**
     * These four maps are keyed by event id; removal clears an event's entries from them only when
     * free is true.
     */
    HashMap calendarNames = new HashMap<>();
    HashMap calendarColors = new HashMap<>();
    HashMap calendarOwners = new HashMap<>();
    HashMap calendarAccounts = new HashMap<>();
    /**
     * Keyed by event id; removal drops the entry for local-only events.
     */
    public HashMap alarms = new HashMap<>();
    /**
     * Keyed by the decimal event id followed directly by the decimal start millis, e.g. id 7 and
     * start 1000 give "71000"; removal drops local-only events from it.
     */
    public HashMap eventsByKey = new HashMap<>();

    /**
     * While true, updateExtendedProperties writes nothing and returns false.
     */
    private boolean changed = false;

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
            // rows, while ready alone removes only the Xcolor row.
            if (event.colorChanged) {
                //delete old properties
                if ((!event.hasColor)||(ready)){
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
                    // Xcolor holds getDisplayColor() and is written only while ready is false.
                    if (!ready) {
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
            eventList.remove((int) removals.get(x));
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
                            CalendarEvent holderEvent = (CalendarEvent) rangeList.get((int) removalList.get(i));
                            rangeList.remove((int) removalList.get(i));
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
                                        longList.remove((int) longListRemoval.get(i1));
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
                            rangeList.remove((int) removalList.get(i));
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
                            removeEventFromList(event, eventList);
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
            // Any exception during removal ends it early and calls reload(context) instead of
            // propagating.
            reload(context);
        }
    }
}
