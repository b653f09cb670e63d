/*
 * Searches the calendar provider and, when enabled, contact birthdays for a text fragment, and
 * hands the matches to a SearchView2. queryEvents runs three passes in order. First it reads
 * instances in the time window. Next it reads stored non-recurring events, adding those the first
 * pass missed and copying their colour onto those it found. Last it reads contact birthdays.
 * Meanwhile it tracks the match that starts soonest after the task was built. onPostExecute
 * replaces the caller's set with the matches in descending order, refreshes the view's buttons and
 * selects that nearest match.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.view.View;

import de.meldaza.personalcalendar.view.SearchView2;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Task to query events that match a text pattern for the search view 
 */
final class EventSearchTask extends AsyncTask {
  private CalendarStore owner;
  private Context context;
  private String query;
  private long beginMillis;
  private long endMillis;
  /**
   * Set owned by the caller and filled only on the UI thread in onPostExecute; queryEvents builds
   * its own local set under the same name.
   */
  private TreeSet results;
  private View view;
  
  private HashMap eventIndex;
  /**
   * Reference point for the nearest upcoming match, fixed when the task object is constructed
   * rather than when it runs.
   */
  private long startTime = Calendar.getInstance().getTimeInMillis();
  /**
   * Distance in milliseconds from startTime to nearestEvent; its initial 0 is never compared,
   * because nearestEvent is null until the first future match.
   */
  private long nearestDelta = 0;
  private CalendarEvent nearestEvent = null;

  @Override
  @TargetApi(14)
  protected final Object doInBackground(Object[] params) {
    return queryEvents();
  }

  @SuppressWarnings("unchecked")
  @Override
  @TargetApi(14)
  protected final void onPostExecute(Object result) {
    // get results
    TreeSet res = (TreeSet)result;
    // descendingSet reverses the natural ordering of the matches, so the last-sorted match is
    // added first.
    results.clear();
    // add the results in descending order
    results.addAll(res.descendingSet());
    ((SearchView2)view).updateButtons();
    ((SearchView2)view).selectEvent(nearestEvent);
    super.onPostExecute(result);
  }
  
  public EventSearchTask(CalendarStore owner, Context context, String query, long beginMillis, long endMillis, TreeSet results, View view) {
    this.owner = owner;
    this.context = context;
    this.query = query;
    this.beginMillis = beginMillis;
    this.endMillis = endMillis;
    this.results = results;
    this.view = view;
  }  
  
  @SuppressWarnings("unchecked")
  @TargetApi(14)
  private TreeSet queryEvents() {    
    // If the task is cancelled before it starts, it returns null; AsyncTask then calls onCancelled
    // instead of onPostExecute, so the cast there never sees this null.
    if (isCancelled()) return null;
    TreeSet results = new TreeSet();
    // load calendars if needed
    if (owner.calendars == null) {
      // Calendars must be loaded before rows are read, because each row's calendar id is looked up
      // in owner.calendars.
      owner.createCalendarAdapter(0);
    }        
    if (CalendarStore.categories == null) owner.loadCategories();
    // Extended properties are loaded once per task and then applied to every event built in the
    // first two passes.
    if (eventIndex == null) eventIndex = CalendarStore.loadExtendedProperties2(owner.context, owner.alarms);        
    Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
    // The instances URI takes the window as two appended path segments, begin then end in
    // milliseconds, and the provider expands recurring events into the occurrences inside it.
    ContentUris.appendId(builder, beginMillis);
    ContentUris.appendId(builder, endMillis);
    // The surrounding % signs let LIKE match the text anywhere; a % or _ typed by the user also
    // acts as a wildcard.
    String pattern = "%" + query + "%";
    Cursor instanceCur = context.getContentResolver().query(builder.build(), 
      new String[] { 
        Events.CALENDAR_ID, // 0
        "event_id", // 1
        Events.TITLE, // 2
        Events.DTSTART, // 3
        "begin", // 4
        "end", // 5
        Events.EVENT_TIMEZONE, // 6
        Events.ALL_DAY, // 7
        Events.EVENT_LOCATION, // 8
        Events.DESCRIPTION, // 9
        Events.STATUS //10
      },
        "(" + Events.TITLE + " like ? OR " + 
          Events.DESCRIPTION + " like ? OR " +
          Events.EVENT_LOCATION + " like ?)",
      new String[] { pattern, pattern, pattern },
      "startDay ASC, startMinute ASC");
    // Maps event id to the event built from an instance row, so the second pass can tell which
    // events are already listed; when an id repeats, the last instance read wins.
    HashMap queryResults = new HashMap();
    // add results
    if (instanceCur != null) {
      while (instanceCur.moveToNext()) {
        // On cancellation the cursor is closed and the matches found so far are returned; each
        // pass repeats this check.
        if (isCancelled()) {
          instanceCur.close();
          return results;
        }
        CalendarEvent tmpEvent = new CalendarEvent();
        // define essential fields directly ...
        tmpEvent.eventId = instanceCur.getInt(instanceCur.getColumnIndex("event_id"));
        queryResults.put(tmpEvent.eventId, tmpEvent);
        tmpEvent.calendar = (CalendarAccount)owner.calendars.get(instanceCur.getInt(instanceCur.getColumnIndex(Events.CALENDAR_ID)));
        // optional fields ...
        tmpEvent.title = instanceCur.getString(instanceCur.getColumnIndex(Events.TITLE));
        tmpEvent.startMillis = instanceCur.getLong(instanceCur.getColumnIndex("begin"));
        tmpEvent.endMillis = instanceCur.getLong(instanceCur.getColumnIndex("end"));
        tmpEvent.setTimeZoneId(instanceCur.getString(instanceCur.getColumnIndex(Events.EVENT_TIMEZONE)));
        // Any allDay value other than the text "0" marks the event as all-day.
        tmpEvent.allDay = !instanceCur.getString(instanceCur.getColumnIndex(Events.ALL_DAY)).equals("0");
        tmpEvent.setLocation(instanceCur.getString(instanceCur.getColumnIndex(Events.EVENT_LOCATION)));
        tmpEvent.setDescription(instanceCur.getString(instanceCur.getColumnIndex(Events.DESCRIPTION)));
        CalendarStore.applyExtendedProperties(tmpEvent, eventIndex, null);
        results.add(tmpEvent);
        // Keeps the match with the smallest positive distance after startTime. Example: with
        // startTime 1000 and starts 900, 1500 and 1200, 900 is skipped as past, 1500 becomes
        // nearest with delta 500, and 1200 then replaces it with delta 200.
        if (tmpEvent.startMillis - startTime > 0 && 
            (tmpEvent.startMillis - startTime < nearestDelta || nearestEvent == null)) {
          nearestDelta = tmpEvent.startMillis - startTime;
          nearestEvent = tmpEvent;
        }
      }
      instanceCur.close();
    } 

    // The selection keeps rows that are not deleted and have no recurrence rule and no original
    // id, so only single, non-recurring events are read here.
    Cursor cur = owner.context.getContentResolver().query(
      Events.CONTENT_URI,
      new String[] { 
        Events.CALENDAR_ID, // 0
        Events._ID, // 1
        Events.TITLE, // 2
        Events.DTSTART, // 3
        Events.DTEND, // 4
        Events.EVENT_TIMEZONE, // 5
        Events.ALL_DAY, // 6
        Events.EVENT_LOCATION, // 7
        Events.DESCRIPTION, // 8
        Events.STATUS, //  9
        Events.EVENT_COLOR // 10
      },
      "(" + Events.DELETED + "=0 AND (" + 
        Events.TITLE + " like ? OR " + 
        Events.DESCRIPTION + " like ? OR " + 
        Events.EVENT_LOCATION + " like ?) AND ifnull(" + Events.RRULE + ",'')='' AND ifnull(" + Events.ORIGINAL_ID + ",'')='')",
      new String[] { pattern, pattern, pattern },
      Events.DTSTART + " ASC");
    // add results    
    if (cur != null) {
      while (cur.moveToNext()) {
        if (isCancelled()) {
          cur.close();
          return results;
        }
        int eventId = cur.getInt(cur.getColumnIndex(Events._ID));
        // Events the instance pass did not return are built here, with times taken from DTSTART
        // and DTEND instead of instance begin and end.
        if (!queryResults.containsKey(eventId)) {
          CalendarEvent tmpEvent = new CalendarEvent();
          tmpEvent.eventId = eventId;
          // define essential fields directly ...
          tmpEvent.calendar = (CalendarAccount)owner.calendars.get(cur.getInt(cur.getColumnIndex(Events.CALENDAR_ID)));
          // optional fields ...
          tmpEvent.title = cur.getString(cur.getColumnIndex(Events.TITLE));
          tmpEvent.startMillis = cur.getLong(cur.getColumnIndex(Events.DTSTART));
          tmpEvent.endMillis = cur.getLong(cur.getColumnIndex(Events.DTEND));
          tmpEvent.setTimeZoneId(cur.getString(cur.getColumnIndex(Events.EVENT_TIMEZONE)));
          tmpEvent.allDay = !cur.getString(cur.getColumnIndex(Events.ALL_DAY)).equals("0");
          tmpEvent.setLocation(cur.getString(cur.getColumnIndex(Events.EVENT_LOCATION)));
          tmpEvent.setDescription(cur.getString(cur.getColumnIndex(Events.DESCRIPTION)));
          // set color if possible
          try {
            String eventColor = cur.getString(cur.getColumnIndex(Events.EVENT_COLOR));
            if ((eventColor != null) && (eventColor.length() > 0)) {
              // The colour text is parsed as a decimal int; text that does not parse throws, and
              // the catch leaves the event's colour unset.
              tmpEvent.setColorWithFlag(Integer.valueOf(eventColor), true);
              tmpEvent.hasColor = true;
            }
          }
          catch (Exception e) {
            // setting the color failed, just ignore it
          } 
          CalendarStore.applyExtendedProperties(tmpEvent, eventIndex, null);
          results.add(tmpEvent);
          if (tmpEvent.startMillis - startTime > 0 && 
              (tmpEvent.startMillis - startTime < nearestDelta || nearestEvent == null)) {
            nearestDelta = tmpEvent.startMillis - startTime;
            nearestEvent = tmpEvent;
          }
        }
        else {
          // override color if possible
          try {
            // Only the colour comes from the Events row; every other field keeps the value read
            // from the instance.
            CalendarEvent tmpEvent = (CalendarEvent)queryResults.get(eventId);
            String eventColor = cur.getString(cur.getColumnIndex(Events.EVENT_COLOR));
            if ((eventColor != null) && (eventColor.length() > 0)) {
              tmpEvent.setColorWithFlag(Integer.valueOf(eventColor), true);
              tmpEvent.hasColor = true;
            }
          }
          catch (Exception e) {
            // setting the color failed, just ignore it
          } 
        }
      }
      cur.close();
    }

    // insert birthdays from phone contacts
    if (owner.contactsCalendar == null) {
      // birthday account does not exist
      // create default account and color from preferences
      int birthdayColor;
      // The fallback colour is the default calendar's, or gray when there is none; when enabled,
      // the contacts event colour from preferences overrides both.
      if (owner.getDefaultCalendar() != null) birthdayColor = owner.getDefaultCalendar().getColor();
      else birthdayColor = Color.GRAY; 
      // The created account has id -1 and is stored on the owner, so later searches reuse it
      // instead of building another.
      owner.contactsCalendar = new CalendarAccount(owner.context, -1, "Geburtstage", false, true,
         owner.useContactsEventColor ? owner.contactsEventColor : birthdayColor, "", "", "", 200, "UTC");
    }        
    
    // Birthdays are read only when this preference is on; it counts as false when unset.
    if (owner.contactsCalendar != null
        && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("default_showContactBirthdays", false)) {
      Cursor birthdaysCur = context.getContentResolver().query(
        Data.CONTENT_URI,
        new String[] { 
          Data._ID, 
          Data.DISPLAY_NAME,
          Event.START_DATE,
          Event.TYPE
        },
        Event.MIMETYPE + "=? AND (" + Event.TYPE + "=? OR " + Event.TYPE + 
        "=? OR " + Event.TYPE + "=?) AND " + Data.DISPLAY_NAME + " like ?",
        new String[]{ 
          Event.CONTENT_ITEM_TYPE, 
          String.valueOf(Event.TYPE_BIRTHDAY),
          String.valueOf(Event.TYPE_ANNIVERSARY),
          String.valueOf(Event.TYPE_OTHER),
          pattern
        },
        Data.DISPLAY_NAME);
      try {
        if (birthdaysCur != null) {
          while (birthdaysCur.moveToNext()) {
            if (isCancelled()) {
              birthdaysCur.close();
              return results;
            }
            CalendarEvent birthday = new CalendarEvent();
            // Columns are read by position, in projection order: id, display name, start date,
            // type.
            String contactId = birthdaysCur.getString(0);
            String displayName = birthdaysCur.getString(1);
            String birthDay = birthdaysCur.getString(2);
            Integer type = Integer.valueOf(birthdaysCur.getString(3));
            // check which type we have
            boolean isBirthday = (type == Event.TYPE_BIRTHDAY);
            boolean isAnniversary = (type == Event.TYPE_ANNIVERSARY);
            // strip potential trailing time
            int pos = birthDay.indexOf('T');
            String normalized;
            if (pos > 0) {
              normalized = CalendarStore.convertDateString(birthDay.substring(0, pos));
            }
            else {
              normalized = CalendarStore.convertDateString(birthDay);
            }
            // The converted string is read as year at 0-4, month at 5-7 and day at 8-10, and
            // Calendar months start at 0, hence the minus one. Example: "1980-05-17" sets 1980, 4,
            // 17.
            if (normalized != null) {
              // create new event
              birthday.getStartCalendar().set(Integer.valueOf(normalized.substring(0, 4)),
                Integer.valueOf(normalized.substring(5, 7)) - 1, Integer.valueOf(normalized.substring(8, 10)));
              birthday.startMillis = birthday.getStartCalendar().getTimeInMillis();
              // encode id to allow differentiation between birthday and regular entry
              birthday.eventId = -Integer.valueOf(contactId);
              birthday.calendar = owner.contactsCalendar;
              birthday.allDay = true;
              if (isBirthday) birthday.subtitle = context.getResources().getString(StringIds.birthday);
              else if (isAnniversary) birthday.subtitle = context.getResources().getString(StringIds.anniversary);
              birthday.title = displayName;
              // A yearly rule with a one-day duration lets a single birth date stand for every
              // yearly repeat of it.
              birthday.rrule = "FREQ=YEARLY";
              birthday.visible = false;
              birthday.duration = "P1D";
              results.add(birthday);
            }
          }
        }
      } 
      finally {
        // The finally block closes the cursor even when reading a row throws.
        if (birthdaysCur != null) birthdaysCur.close();
      }
    }

    return results;
  }

}
