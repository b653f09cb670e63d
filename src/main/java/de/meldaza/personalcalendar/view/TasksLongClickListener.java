/*
 * Starts dragging a task row on long press: the row becomes the shared focusedLayout, is selected
 * and has its hasChildren flag cleared, and a drag carrying the row's title begins.
 */
package de.meldaza.personalcalendar.view;

import android.content.ClipData;
import android.view.View;
import android.widget.ToggleButton;

import unnamed.ViewIds;

final class TasksLongClickListener implements View.OnLongClickListener {

	private TasksLayout tasksLayout;

	TasksLongClickListener(TasksLayout tasksLayout) {
		this.tasksLayout = tasksLayout;
	}

	public final boolean onLongClick(View v) {
		// The focus listener and TasksCheckRunnable check focusedLayout to detect a drag in
		// progress and to skip dropping a row onto itself.
		TasksLayout.focusedLayout = (TasksLayout) v;
		TasksLayout.focusedLayout.setSelected(true);
		TasksLayout.focusedLayout.hasChildren = false;
		ToggleButton hasChildrenToggle = (ToggleButton) 
       			 TasksLayout.focusedLayout.findViewById(ViewIds.fq);
		hasChildrenToggle.setChecked(tasksLayout.hasChildren);
		tasksLayout.requestLayout();
		
    	// Set local data about the drag and drop operation
    	final ClipData dragData = 
    			ClipData.newPlainText(v.toString(), tasksLayout.title);
    
    	// Instantiate the drag shadow builder. 
    	View.DragShadowBuilder myShadow = 
    			new View.DragShadowBuilder(v.findViewById(ViewIds.cP));
    
        // Start the drag operation
        v.startDrag(dragData,  // The data to be dragged
                    myShadow,  // The drag shadow builder
                    null,      // No need to use local data
                    0          // Flags
        );
        
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
