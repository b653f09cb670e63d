/*
 * Lists calendar events as tasks in a ListView that is inflated into this layout, and keeps that
 * list in step with shared preferences. loadTasks first makes sure events from two months before
 * today to two months after are loaded. It then filters them, orders them through a TreeMap keyed
 * by end time, and hands the result to an EventListAdapter3 that is created once and reused. The
 * event store comes from PersonalCalendarMain when the context is that activity, or else from
 * setCalendarService, and it must be set before loadTasks runs. Changes to the finished-tasks and
 * font-size preferences reload the list, and sortOrder may re-sort it with a comparator.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.EventListAdapter3;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import unnamed.CalendarEvent;
import unnamed.CalendarStore;
import unnamed.ResourceIds;
import unnamed.ViewIds;

public class TasksView2 extends LinearLayout implements SharedPreferences.OnSharedPreferenceChangeListener{
	private static final String logTag = TasksView2.class.getSimpleName();

	private CalendarStore calendarService;
	ArrayList taskList = new ArrayList();
	private Calendar rangeStart,rangeEnd;
	private int index;
	/**
	 * Static, so all instances share it, and each constructor overwrites it from the
	 * "tasksSortOrder" preference. Values other than 1 and 2 keep the end-date order that
	 * sortedTasks produces.
	 */
	public static int sortOrder=0; //0 = by end date, 1 = end time, 2 = priority, then end time

	private ListView listView;
	private EventListAdapter3 adapter;
	private boolean showFinishedTasks=false;
	private float fontSize=12;
	/**
	 * Keys are end millis plus a running offset and values are the events; the map is cleared and
	 * refilled on every loadTasks.
	 */
	private TreeMap sortedTasks = new TreeMap();//holds tasks with sortdate+index

	protected Context context;
	public TasksView2(Context context, boolean universal) 
	{
		this(context, null, universal);
	}

	public TasksView2(Context context, AttributeSet attrs) 
	{
		this(context, attrs,false);
	}
	public TasksView2(Context context, AttributeSet attrs, boolean universal) 
	{
		super(context, attrs);
		index=0;
		this.context = context;

		if (context instanceof PersonalCalendarMain){
			calendarService = PersonalCalendarMain.eventStore;
		}
		LayoutInflater inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
		{
			View view = inflater.inflate(ResourceIds.tasks_2_layout, this);
			listView = (ListView) view.findViewById(ViewIds.tasks_List);
			listView.setOnItemClickListener(new TasksView2ItemClickListener(this));
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		showFinishedTasks= preferences.getBoolean( "taskView_showFinishedTasks",false);
		try{
			// A stored font size that is not a number, such as "abc", falls back to 12.
			fontSize=Float.valueOf(preferences.getString("taskView_fontSize","12"));
		}
		catch(NumberFormatException e){
			fontSize=12;
		}
		try{
			sortOrder=preferences.getInt("tasksSortOrder", 0);
		}
		catch(NumberFormatException e){
			sortOrder=0;
		}
		// Registered last, after the values it refreshes have been read, so later changes arrive
		// in onSharedPreferenceChanged.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	public void setCalendarService(CalendarStore calendarService){
		this.calendarService = calendarService;
		// rangeEnd is seeded from the store's endCalendar only while it is still null; loadTasks
		// overwrites it anyway.
		if(rangeEnd!=null){
		}
		else{
			rangeEnd = (Calendar) calendarService.endCalendar.clone();
		}
	}

	public final void loadTasks(){
		//puts CalendarEvents into TreeMap sorted by Enddate
		rangeStart = Calendar.getInstance();
		rangeStart.set(Calendar.AM_PM,Calendar.AM);
		rangeStart.set(Calendar.HOUR,0);
		rangeStart.set(Calendar.HOUR_OF_DAY,0);
		rangeStart.set(Calendar.MINUTE,0);
		rangeStart.set(Calendar.SECOND,0);
		rangeStart.set(Calendar.MILLISECOND,0);
		rangeStart.add(Calendar.MONTH,-2);
		long searchStart = rangeStart.getTimeInMillis();
		rangeEnd = (Calendar) rangeStart.clone();
		rangeEnd.add(Calendar.MONTH,4);
		long searchEnd = rangeEnd.getTimeInMillis();

		// Loads the events in the window into the store before eventsByKey is read.
		CalendarView.ensureEventRange(searchStart,searchEnd,calendarService);
		sortedTasks.clear();
		taskList.clear();
		Set<String> keys = calendarService.eventsByKey.keySet();
		Iterator<String> keyIterator = keys.iterator();
		String key;


		// Each accepted event raises the offset by one, so two events ending at the same
		// millisecond T get keys T+100 and T+101 and both stay in the TreeMap.
		int index=100;// added to the end time so that events with the same time get distinct keys
		while(keyIterator.hasNext()) {
			try{
				key = keyIterator.next();

				CalendarEvent event = (CalendarEvent) calendarService.eventsByKey.get(key);
				if (event!= null){
					// Events for which matchesRepeatRule() is true are left out unless
					// showFinishedTasks is set.
					if(!(event.matchesRepeatRule() && !showFinishedTasks)){
						try{
							sortedTasks.put(event.getEndMillis()+index++,event);
						}catch(java.util.ConcurrentModificationException cme){
							// skip events changed while iterating
						}

					}
				}
			}catch(java.util.ConcurrentModificationException cme){
				// stop iterating once the store's keys change
				break;
			}
		}

		//now I go through the sortedTasks and create a List with the events
		for (Map.Entry stringListEntry : (Set<Map.Entry>) sortedTasks.entrySet()) {
			// TreeMap iteration is ascending by key, so taskList is filled in end-time order.
			CalendarEvent stringListEntry2 = (CalendarEvent) stringListEntry.getValue();
			taskList.add(stringListEntry2);
		}

		//sort the arraylist by specified column. 0 = by enddate which already happenend
		if(sortOrder==2){
			// sortOrder 2 and 1 re-sort the copied list with comparators that receive this view;
			// any other value keeps the end-time order.
			Collections.sort(taskList,new TasksView2ByStartComparator(this));
		}
		else if(sortOrder==1){
			Collections.sort(taskList,new TasksView2ByEndComparator(this));
		}
		// The adapter and its text size are set up only once; later loads swap the adapter's
		// events list and notify it.
		if(adapter==null){
			adapter = new EventListAdapter3(context, calendarService, taskList);
			listView.setAdapter(adapter);
			adapter.setTextSize(fontSize);
			adapter.notifyDataSetChanged();	
		}else{
			adapter.events=taskList;
			adapter.notifyDataSetChanged();	
		}
		// Scrolls back to the first task after every reload.
		listView.setSelection(0);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		//reacts to changed preferences screen.

		// show finishedTasks
		if (key.compareTo("taskView_showFinishedTasks") == 0){
			showFinishedTasks=prefs.getBoolean("taskView_showFinishedTasks",false);
			loadTasks();
		}

		// search font size
		if (key.compareTo("taskView_fontSize") == 0)
			try{
				fontSize=Float.valueOf(prefs.getString("taskView_fontSize","12"));
				// Dropping the adapter makes loadTasks build a new one, which is the only place
				// the text size is applied.
				adapter=null;
				loadTasks();
			}
		catch(Exception e){
			// An unparsable size resets fontSize to 12 without reloading the list.
			fontSize=12;	
		}


	}

}
