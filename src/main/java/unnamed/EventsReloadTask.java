/*
 * Rebuilds all loaded calendar data into fresh maps in the background and, on success, swaps them
 * into CalendarStore on the UI thread. First the background step waits, polling every five
 * seconds, while another reload is unfinished or the app is paused, and gives up if focusLocked is
 * set. Then it runs queryEventsInRange, restarting from empty maps whenever a
 * ConcurrentModificationException interrupts it. onPostExecute clears the reloading flag and calls
 * loadEvents whether or not the swap took place.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import de.meldaza.personalcalendar.PersonalCalendarMain;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * Task to reload all events in the background and to switch to the new data when finished.
 */
final class EventsReloadTask extends AsyncTask {
  private CalendarStore owner;
  private Context context;
  
  // instantiate all maps and set objects
  private TreeMap newEvents = new TreeMap();
  /**
   * These fresh containers are filled in the background while the owner's live maps stay in use;
   * they replace the live ones only in onPostExecute.
   */
  private TreeMap newIndex = new TreeMap();
  private TreeMap newStarts = new TreeMap();
  private HashMap newLookup = new HashMap();
  private HashSet newIds = new HashSet();
  private HashMap newColors = new HashMap();
  private HashMap newGroups = new HashMap();
  private HashMap newRepeats = new HashMap();
  private HashMap newSpans = new HashMap();
  private HashMap newLabels = new HashMap();
  private TreeMap newOrder = new TreeMap();  
   
  @Override
  protected final Object doInBackground(Object[] params) {
    return reloadEvents();
  }
  
  public EventsReloadTask(CalendarStore owner, Context context) {
    this.owner = owner;
    this.context = context;
  }
  
  /**
   * Reloads all calendar data to apply changes
   */
  private Boolean reloadEvents() {
    boolean reloadSucceeded = false;
    // loop while the system is not ready to load data
    while (!owner.eventsReloadingFinished || PersonalCalendarMain.paused) {
      // Giving up resets the owner's flags and clears focusLocked itself, so only the first
      // waiting reload that sees the flag gives up.
      if (PersonalCalendarMain.focusLocked) {
        // drop and deregister
        owner.loading = false;
        owner.eventsReloadingFinished = true;
        PersonalCalendarMain.focusLocked = false;
        // After cancel, AsyncTask skips onPostExecute, so neither the swap nor loadEvents runs for
        // this task.
        cancel(true);
        return false;
      }
      else {
        // wait until the system is ready
        try {
          // An interrupted sleep is ignored and the loop checks the flags again.
          Thread.sleep(5000);
        } 
        catch (InterruptedException e) {
          // sleep interrupted
        }
      }
    }
    // mark as being in progress
    owner.loading = false;
    // With this flag cleared, any reload started meanwhile waits in the loop above until this one
    // finishes.
    owner.eventsReloadingFinished = false;
    boolean finished = false;
    while (!finished) {
      try {
        // clear lists, to force reload
        for (ArrayList<CalendarEvent> list : (Iterable<ArrayList<CalendarEvent>>)owner.birthdaysByDate.values()) {
          list.clear();
        }
        owner.birthdaysByDate.clear();
        owner.hiddenCalendars.clear();
        // load all
        owner.contactEventsRead = false;
        // The order inside each array fixes where each map lands in onPostExecute. The TreeMaps
        // become eventsByStart, recurringEvents and endEvents, and the HashMaps become
        // calendarNames, calendarColors, calendarOwners and calendarAccounts.
        reloadSucceeded = owner.queryEventsInRange(owner.startCalendar.getTimeInMillis(), owner.endCalendar.getTimeInMillis(), new TreeMap[]{newEvents, newStarts, newIndex}, newLookup, newIds, 
          new HashMap[]{newColors, newGroups, newRepeats, newSpans}, newOrder, newLabels);
        // if we get here without an exception, we can leave the loop
        finished = true;
      }
      catch (ConcurrentModificationException e) {
        // clear, to cleanup for retry
        newEvents.clear();
        // Every new container is emptied because the failed pass may have left partial entries,
        // and the retry must start from nothing.
        newIndex.clear();
        newStarts.clear();
        newLookup.clear();
        newIds.clear();
        newColors.clear();
        newGroups.clear();
        newRepeats.clear();
        newSpans.clear();
        newLabels.clear();              
        newOrder.clear();        
        try {
          Thread.sleep(500);
        } 
        catch (InterruptedException e1) {
          // sleep interrupted
        }
      }
    }
    return reloadSucceeded;
  }

  @Override
  protected final void onPostExecute(Object result) {
    // A null result counts as failure; on failure the owner keeps its current maps, but the
    // reloading flag is still cleared below.
    boolean reloadSucceeded = (result == null ? false : (Boolean)result); 
    // switch to new data
    if (reloadSucceeded) {
      TreeMap oldEvents = owner.eventsByStart;
      TreeMap oldStarts = owner.recurringEvents;
      TreeMap oldIndex = owner.endEvents;
  
      owner.eventsByStart = newEvents;
      owner.recurringEvents = newStarts;
      owner.endEvents = newIndex;
  
      // Each old map is cleared before its field is replaced, so any other holder of the old
      // reference sees it empty.
      owner.eventCounts.clear();
      owner.eventCounts = newLookup;
      owner.seenEvents.clear();
      owner.seenEvents = newIds;
      owner.calendarNames.clear();
      owner.calendarNames = newColors;
      owner.calendarColors.clear();
      owner.calendarColors = newGroups;
      owner.calendarOwners.clear();
      owner.calendarOwners = newRepeats;
      owner.calendarAccounts.clear();
      owner.calendarAccounts = newSpans;
      owner.eventsByTime.clear();
      owner.eventsByTime = newOrder;
      owner.categoryTotals.clear();
      owner.categoryTotals = newLabels;
      // The three old TreeMaps are cleared only after the fields point at the new ones.
      CalendarStore.clearMaps(new TreeMap[]{oldEvents, oldStarts, oldIndex});
    }
    owner.eventsReloadingFinished = true;
    owner.loadEvents(context);
    if (context instanceof PersonalCalendarMain) {
      ((PersonalCalendarMain)context).refreshCurrentView();
      PersonalCalendarMain.showFastView((PersonalCalendarMain)context);
    }
  }
  
}
