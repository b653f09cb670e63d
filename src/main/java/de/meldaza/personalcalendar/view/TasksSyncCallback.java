/*
 * Callback for moving a task row between parent layouts and for writing changed task fields, given
 * as ContentValues, with an int result.
 */
package de.meldaza.personalcalendar.view;

import android.content.ContentValues;

public interface TasksSyncCallback {
	
	public void moveTask(
			TasksLayout srcLayout, TasksLayout destLayout, TasksLayout oldParentLayout);
	
	public int updateTask(
			TasksLayout tasksLayout, ContentValues values);
}
