/*
 * Flips the hasChildren flag of the task row two levels above the clicked view, sets the toggle to
 * match and requests a new layout.
 */
package de.meldaza.personalcalendar.view;

import android.view.View;
import android.widget.ToggleButton;

import unnamed.ViewIds;

final class TasksDetailsClickListener implements View.OnClickListener {

	TasksDetailsClickListener(TasksLayout tasksLayout) {
	}

	public final void onClick(View v) {
		TasksLayout tl = (TasksLayout) v.getParent().getParent();
		tl.hasChildren = !tl.hasChildren;
		ToggleButton hasChildrenToggle = (ToggleButton) 
       			 tl.findViewById(ViewIds.fq);
		hasChildrenToggle.setChecked(tl.hasChildren);
		tl.requestLayout();
	}
}
