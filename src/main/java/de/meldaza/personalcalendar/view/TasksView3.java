/*
 * Hosts the task sections: the constructors inflate tasks_3_layout into this view, and
 * refreshTasks rebuilds the tasks3_container children from scratch: the calendar's tasks, then
 * one tree per Google task list when the tasks view shows Google tasks. refreshTasks looks the container
 * up in the inflated layout, so it only works after a constructor has inflated it.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.service.GoogleTaskListsProvider;

import unnamed.CalendarStore;
import unnamed.ResourceIds;
import unnamed.ViewIds;

public class TasksView3 extends LinearLayout {
	@SuppressWarnings("unused")
	private static final String logTag = TasksView3.class.getSimpleName();

	private LinearLayout taskContainer;
	private Context context;
	public TasksView3(Context context) 
	{
		super(context);
		initView(context);
	}

	public TasksView3(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView(context);
	}

	public TasksView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) 
	{
		this.context = context;

		if (context instanceof PersonalCalendarMain){
			@SuppressWarnings("unused")
			CalendarStore calendarService = PersonalCalendarMain.eventStore;
		}
		LayoutInflater inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
		{
			inflater.inflate(ResourceIds.tasks_3_layout, this);
		}
	}

	//just refresh
	public final void refreshTasks(){

		// The container is looked up on every call, and removeAllViews drops the previous section,
		// so repeated refreshes never stack parts.
		taskContainer=(LinearLayout) this.findViewById(ViewIds.tasks3_container);
		taskContainer.removeAllViews();

		// Inflated without a parent and cast to TasksLayout, so the root of tasks_part_layout has
		// to be that class; it is attached only by the addView below.
		TasksLayout taskPart = (TasksLayout) LayoutInflater.from(context).inflate(ResourceIds.tasks_part_layout, null);
		taskPart.setTaskslist(3,"0","PersonalCalendar","");
		taskContainer.addView(taskPart);

		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("taskView_showGoogleTasks", false)) {
			Cursor lists = context.getContentResolver().query(GoogleTaskListsProvider.CONTENT_URI,
					new String[] { "sync_id", "title" }, null, null, null);
			while (lists != null && lists.moveToNext()) {
				TasksLayout listPart = (TasksLayout) LayoutInflater.from(context).inflate(ResourceIds.tasks_part_layout, null);
				listPart.setTaskslist(1, lists.getString(0), lists.getString(1), "");
				taskContainer.addView(listPart);
			}
			if (lists != null) {
				lists.close();
			}
		}
	}
}
