/*
 * Loads events for one account over a day range off the UI thread and merges them into maps shared
 * with CalendarStore. doInBackground expects params as [CalendarAccount, first day as Integer,
 * last day as Integer] and delegates to getContactsEvents. On the UI thread, onPostExecute indexes
 * each event by id, hands it to assignRule with the shared maps, marks contact events as read and
 * refreshes the main screen.
 */
package unnamed;

import android.os.AsyncTask;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Task to load the events of a calendar in the background 
 */
final class DayLoadTask extends AsyncTask {
  private CalendarStore owner;
  private TreeMap[] sortedMaps;
  private HashMap idMap;
  private HashMap[] dayMaps;
  private HashMap cache; 

  @Override
  protected final Object doInBackground(Object[] params) {
    CalendarAccount account = (CalendarAccount)params[0];
    int dayFirst = (Integer)params[1];
    int dayLast = (Integer)params[2];
    return owner.getContactsEvents(account, dayFirst, dayLast, this);
  }  

  @SuppressWarnings("unchecked")
  @Override
  protected final void onPostExecute(Object result) {
    ArrayList<CalendarEvent> eventList = (ArrayList<CalendarEvent>)result;
    for (CalendarEvent event : eventList) {
      // Each event is stored by id before assignRule runs, so a later event with the same id
      // replaces the earlier entry.
      idMap.put(event.eventId, event);
      owner.assignRule(event, false, true, sortedMaps, idMap, dayMaps, cache);
    }
    owner.contactEventsRead = true;
    ((PersonalCalendarMain)owner.context).refreshCurrentView();
    // the fast view's lists and today's birthday reminders take the contact events now loaded
    PersonalCalendarMain.showFastView((PersonalCalendarMain)owner.context);
    PersonalCalendarMain.notifyContactBirthdays(owner.context, false);
  }

  public DayLoadTask(CalendarStore owner, TreeMap[] sortedMaps, HashMap idMap, HashMap[] dayMaps, HashMap cache) {
    this.owner = owner;
    this.sortedMaps = sortedMaps;
    this.idMap = idMap;
    this.dayMaps = dayMaps;
    this.cache = cache;
  }
}
