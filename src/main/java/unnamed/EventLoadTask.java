/*
 * Runs CalendarStore.loadTasks in the background with the shared maps and sets it was given, then
 * on the UI thread adds each returned event to the sorted maps and to eventsByKey. The main screen
 * is refreshed only when the stored context is the main activity; other contexts just receive the
 * data.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * Task to load event data in the background 
 */
final class EventLoadTask extends AsyncTask {
  private CalendarStore owner;
  
  private Context context;
  private TreeMap[] sortedMaps;
  private HashMap idMap;
  private HashSet idSet;
  private HashMap[] dayMaps;
  private TreeMap eventMap;
  private HashMap cache; 

  @Override
  protected final Object doInBackground(Object[] params) {
    return owner.loadTasks(this, sortedMaps, idMap, idSet, dayMaps, eventMap, cache);
  }  

  @SuppressWarnings("unchecked")
  @Override
  protected final void onPostExecute(Object result) {
    ArrayList<CalendarEvent> tmpList = (ArrayList<CalendarEvent>)result;
    String key;
    for (CalendarEvent tmpEvent : tmpList) {
      owner.addToMaps(tmpEvent, sortedMaps);
      // The key joins event id and start time as decimal text, e.g. id 42 starting at 1000 gives
      // "421000", so occurrences of one event with different starts get separate entries.
      key = String.valueOf(tmpEvent.eventId) + String.valueOf(tmpEvent.startMillis);
      owner.eventsByKey.put(key, tmpEvent);
    }
    if (context instanceof PersonalCalendarMain) {
      ((PersonalCalendarMain)context).refreshCurrentView();
    }
  }

  public EventLoadTask(CalendarStore owner, Context context, TreeMap[] sortedMaps, HashMap idMap, HashSet idSet, 
                       HashMap[] dayMaps, TreeMap eventMap, HashMap cache) {
    this.owner = owner;
    this.context = context;
    this.sortedMaps = sortedMaps;
    this.idMap = idMap;
    this.idSet = idSet;
    this.dayMaps = dayMaps;
    this.eventMap = eventMap;
    this.cache = cache;
  }
   
}
