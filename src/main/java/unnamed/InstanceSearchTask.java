/*
 * Searches calendar instances in a time window, and contact birthdays when enabled, for a text
 * fragment and hands the matches to a SearchView2. Unlike EventSearchTask it reads only the
 * instances URI, applies no extended properties and selects no nearest event. It also never
 * creates the contacts calendar, so birthdays are added only when that calendar already exists.
 * onPostExecute copies the matches into the caller's set and refreshes the view's buttons.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.view.View;

import de.meldaza.personalcalendar.view.SearchView2;

import java.util.TreeSet;

/**
 * Task to query events that match a text pattern 
 */
final class InstanceSearchTask extends AsyncTask {
  
  private CalendarStore owner;
  private Context context;
  private String query;
  private long beginMillis;
  private long endMillis;
  /**
   * Caller-owned set, refilled in onPostExecute; queryInstances fills a separate local set.
   */
  private TreeSet results;
  private View view;

  @Override
  protected final Object doInBackground(Object[] params) {
    return queryInstances();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected final void onPostExecute(Object result) {
    TreeSet res = (TreeSet)result;
    results.clear();
    // Matches are added in the local set's ascending order, while EventSearchTask adds them
    // reversed.
    for (Object event : res) {
      results.add(event);
    }
    ((SearchView2)view).updateButtons();
    super.onPostExecute(result);
  }
  
  public InstanceSearchTask(CalendarStore owner, Context context, String query, long beginMillis, long endMillis, TreeSet results, View view) {
    this.owner = owner;
    this.context = context;
    this.query = query;
    this.beginMillis = beginMillis;
    this.endMillis = endMillis;
    this.results = results;
    this.view = view;
  }  
  
  @SuppressWarnings("unchecked")
  private TreeSet queryInstances() {
    // If the task is cancelled before it starts, the null goes to onCancelled, not onPostExecute.
    if (isCancelled()) return null;
    TreeSet results = new TreeSet();
    // Calendars must be loaded first, because each row's calendar id is looked up in
    // owner.calendars.
    if (owner.calendars == null) owner.createCalendarAdapter(0);
    // The URI is the provider base from getCalendarUri plus /instances/when, followed by begin and
    // end milliseconds as path segments. Columns are named by literal strings instead of
    // CalendarContract constants.
    Uri.Builder builder = Uri.parse(CalendarStore.getCalendarUri() + "/instances/when").buildUpon();
    ContentUris.appendId(builder, beginMillis);
    ContentUris.appendId(builder, endMillis);
    // LIKE pattern that matches the query text anywhere in title, description or location.
    String pattern = "%" + query + "%";
    Cursor instanceCur = context.getContentResolver().query(builder.build(), 
      new String[] { 
        "calendar_id", // 0
        "event_id", // 1
        "title", // 2
        "dtstart", // 3
        "begin", // 4
        "end", // 5
        "eventTimezone", // 6
        "allDay", // 7
        "eventLocation", // 8
        "description", // 9
        "eventStatus" //10
      },
      "(title like ? OR description like ? OR eventLocation like ?)",
      new String[] { pattern, pattern, pattern },
      "startDay ASC, startMinute ASC");
    // add results to list    
    if (instanceCur != null) {
      while (instanceCur.moveToNext()) {
        // Cancelling mid-read closes the cursor and returns the matches found so far.
        if (isCancelled()) {
          instanceCur.close();
          return results;
        }
        CalendarEvent tmpEvent = new CalendarEvent();
        // define essential fields directly ...
        tmpEvent.eventId = instanceCur.getInt(instanceCur.getColumnIndex("event_id"));
        tmpEvent.calendar = (CalendarAccount)owner.calendars.get(instanceCur.getInt(instanceCur.getColumnIndex("calendar_id")));
        // optional fields ...
        tmpEvent.title = instanceCur.getString(instanceCur.getColumnIndex("title"));
        tmpEvent.startMillis = instanceCur.getLong(instanceCur.getColumnIndex("begin"));
        tmpEvent.endMillis = instanceCur.getLong(instanceCur.getColumnIndex("end"));
        tmpEvent.setTimeZoneId(instanceCur.getString(instanceCur.getColumnIndex("eventTimezone")));
        // Any value other than the text "0" counts as all-day.
        tmpEvent.allDay = !instanceCur.getString(instanceCur.getColumnIndex("allDay")).equals("0");
        tmpEvent.setLocation(instanceCur.getString(instanceCur.getColumnIndex("eventLocation")));
        tmpEvent.setDescription(instanceCur.getString(instanceCur.getColumnIndex("description")));
        // Instance begin and end are used, so each occurrence of a recurring event is added as its
        // own entry.
        results.add(tmpEvent);
      }
      instanceCur.close();
    } 
    // insert birthdays from phone contacts
    if (owner.contactsCalendar != null
        && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("default_showContactBirthdays", false)) {
      // This needs both an existing contacts calendar and the birthdays preference, which counts
      // as false when unset.
      Cursor birthdaysCur = context.getContentResolver().query(
        Data.CONTENT_URI,
        new String[] { 
          Data._ID, 
          Data.DISPLAY_NAME,
          Event.START_DATE,
          Event.TYPE
        },
        Event.MIMETYPE + "=? AND (" + Event.TYPE + "=? OR " + Event.TYPE + "=? OR " + Event.TYPE + "=?) AND " + 
          Data.DISPLAY_NAME + " like ?",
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
            String contactId = birthdaysCur.getString(0);
            String displayName = birthdaysCur.getString(1);
            String birthDay = birthdaysCur.getString(2);
            // The type is parsed from text and unboxed for the comparisons below, so TYPE_OTHER
            // rows get no subtitle.
            Integer type = Integer.valueOf(birthdaysCur.getString(3));
            boolean isBirthday = type == Event.TYPE_BIRTHDAY;
            boolean isAnniversary = type == Event.TYPE_ANNIVERSARY;
            // Only a 'T' after index 0 cuts off a trailing time part.
            int pos = birthDay.indexOf('T');
            String normalized;
            if (pos > 0) {
              normalized = CalendarStore.convertDateString(birthDay.substring(0, pos));
            }
            else {
              normalized = CalendarStore.convertDateString(birthDay);
            }
            // The converted date is read as year, month and day at fixed positions, and Calendar
            // months start at 0. Example: "2001-12-03" sets 2001, 11, 3.
            if (normalized != null) {
              // create new event
              birthday.getStartCalendar().set(Integer.valueOf(normalized.substring(0, 4)), Integer.valueOf(normalized.substring(5, 7)) - 1,
                Integer.valueOf(normalized.substring(8, 10)));
              birthday.startMillis = birthday.getStartCalendar().getTimeInMillis();
              // encode id to allow differentiation between birthday and regular entry
              birthday.eventId = -Integer.valueOf(contactId);
              birthday.calendar = owner.contactsCalendar;
              birthday.allDay = true;
              if (isBirthday) birthday.subtitle = context.getResources().getString(StringIds.birthday);
              else if (isAnniversary) birthday.subtitle = context.getResources().getString(StringIds.anniversary);
              birthday.title = displayName;
              birthday.rrule = "FREQ=YEARLY";
              birthday.visible = false;
              birthday.duration = "P1D";
              results.add(birthday);
            }
          }
        }
      } 
      finally {
        // Closes the cursor even when a row fails to parse.
        if (birthdaysCur != null) birthdaysCur.close();
      }
    }
    return results;
  }

}
