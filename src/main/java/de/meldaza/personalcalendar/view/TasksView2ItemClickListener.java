/*
 * Opens the task at a clicked list row: the position indexes the view's taskList, the entry
 * becomes the static selected event shared with CalendarView, and a non-null entry opens in the
 * view's context.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;
import android.widget.AdapterView;

import unnamed.CalendarEvent;

final class TasksView2ItemClickListener implements AdapterView.OnItemClickListener {

	private TasksView2 tasksView2;

	TasksView2ItemClickListener(final TasksView2 tasksView2) {
		super();
		this.tasksView2 = tasksView2;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long) */
	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		CalendarView.selectedEvent = (CalendarEvent) tasksView2.taskList.get(position);
		if (CalendarView.selectedEvent != null) {
			CalendarView.openEvent(CalendarView.selectedEvent, tasksView2.context, -1);
		}
	}

}
