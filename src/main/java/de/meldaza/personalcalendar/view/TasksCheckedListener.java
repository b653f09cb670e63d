/*
 * Saves a checkbox change as the task's status through TasksLayout.updateTask: "completed" when
 * checked, "needsAction" when cleared, with this listener's layout in both layout arguments.
 */
package de.meldaza.personalcalendar.view;

import android.content.ContentValues;
import android.widget.CompoundButton;

final class TasksCheckedListener implements CompoundButton.OnCheckedChangeListener {

	private TasksLayout tasksLayout;

	TasksCheckedListener(TasksLayout tasksLayout) {
		this.tasksLayout = tasksLayout;
	}

    public final void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
       	ContentValues values = new ContentValues();
       	values.put("status", isChecked ? "completed" : "needsAction");
		TasksLayout.notifyTaskChanged(tasksLayout, tasksLayout, values);
    }
}
