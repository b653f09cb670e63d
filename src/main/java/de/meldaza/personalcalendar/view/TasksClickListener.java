/*
 * Counts taps on task rows for TasksTapRunnable: a tap on a new row restarts the count, and only
 * the first tap schedules the check 300 ms later, so two taps inside that window leave
 * childCounter at 2.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;

final class TasksClickListener implements View.OnClickListener {

	private TasksLayout tasksLayout;

	TasksClickListener(TasksLayout tasksLayout) {
		this.tasksLayout = tasksLayout;
	}

	public final void onClick(View v) {
		if(v != TasksLayout.lastLayout) {
			TasksLayout.dragCounter = 0;
			TasksLayout.lastLayout = tasksLayout;
			// cancel a pending tap
			TasksLayout.handler.removeCallbacks(TasksLayout.dragRunnable);
		}
		// handle timer to detect double clicks
    	if(TasksLayout.dragCounter++ == 0) {
        	TasksLayout.handler.postDelayed(TasksLayout.dragRunnable, 300L);
        }
	}
}
