/*
 * Counts a task row gaining focus as a tap, in the same way as the click listener, but only for a
 * view other than currentFocusView and only while focusedLayout is null.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;

final class TasksFocusListener implements View.OnFocusChangeListener {

	private TasksLayout tasksLayout;

	TasksFocusListener(TasksLayout tasksLayout) {
		this.tasksLayout = tasksLayout;
	}

	public final void onFocusChange(View v, boolean hasFocus) {
		
		if(TasksLayout.noView() != v) {
			if(hasFocus) {
				if(TasksLayout.focusedLayout == null) {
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
		}
	}
}
