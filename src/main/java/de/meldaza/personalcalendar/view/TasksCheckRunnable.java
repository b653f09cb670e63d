/*
 * After a drop, marks the last drop target as having children when it is top level and is not the
 * dragged layout, then syncs its toggle and requests a new layout.
 */
package de.meldaza.personalcalendar.view;

import android.widget.ToggleButton;

import unnamed.ViewIds;

final class TasksCheckRunnable implements Runnable {

    public final void run() {
        if(TasksLayout.lastDropTarget != null && TasksLayout.lastDropTarget != TasksLayout.focusedLayout) {
        	TasksLayout tv = (TasksLayout) TasksLayout.lastDropTarget;
        	if(tv != null && tv.isTopLevel()) {
				tv.hasChildren = true;
				ToggleButton hasChildrenToggle = (ToggleButton) 
		       			 tv.findViewById(ViewIds.fq);
				hasChildrenToggle.setChecked(tv.hasChildren);
				tv.requestLayout();
        	}
        }
    }
}
