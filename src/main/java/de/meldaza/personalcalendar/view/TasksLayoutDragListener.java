/*
 * Moves a task's layout live while it is dragged over other task layouts. Static fields on
 * TasksLayout carry the drag: focusedLayout is the dragged layout, dragInProgress allows moves,
 * lastDropTarget is the layout under the finger and resetRunnable is a one second timer. Location
 * events reorder or nest the layout, and the drop reports its final place through notifyTaskMoved.
 */
package de.meldaza.personalcalendar.view;

import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import unnamed.ViewIds;

final class TasksLayoutDragListener implements View.OnDragListener {

	private TasksLayout tasksLayout;

	private TasksLayoutDragListener(final TasksLayout tasksLayout) {
		super();
		this.tasksLayout = tasksLayout;
	}

	TasksLayoutDragListener(final TasksLayout tasksLayout, final byte b) {
		this(tasksLayout);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnDragListener#onDrag(android.view.View, android.view.DragEvent)
	 */
	@Override
	public final boolean onDrag(final View v, final DragEvent event) {
		final int action = event.getAction();
		switch (action) {
			case DragEvent.ACTION_DRAG_ENTERED:
				TasksLayout.focusedLayout.setSelected(true);
				// Entering any layout other than the dragged one allows live moves again.
				if (v != TasksLayout.focusedLayout) {
					TasksLayout.dragInProgress = true;
				}
				TasksLayout.handler.postDelayed(TasksLayout.resetRunnable, 1000L);
				TasksLayout.lastDropTarget = v;
				break;
			case DragEvent.ACTION_DROP:
				// The dragged layout sits in a child list inside its owning TasksLayout, so two
				// getParent calls reach its new parent; newPrevious is the sibling before it, or
				// null when it is first.
				final TasksLayout newParent = (TasksLayout) TasksLayout.focusedLayout.getParent().getParent();
				LinearLayout ll = (LinearLayout) newParent.findViewById(ViewIds.childTaskList);
				int index = ll.indexOfChild(TasksLayout.focusedLayout);
				final TasksLayout newPrevious;
				if (index > 0) {
					index--;
					newPrevious = (TasksLayout) ll.getChildAt(index);
				}
				else {
					newPrevious = null;
				}
				TasksLayout.notifyTaskMoved(tasksLayout, TasksLayout.focusedLayout, newParent, newPrevious);
				TasksLayout.focusedLayout.setSelected(false);
				TasksLayout.focusedLayout = null;
				TasksLayout.handler.removeCallbacks(TasksLayout.resetRunnable);
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				// is active for targets where the task is not already
				if (v == TasksLayout.focusedLayout) {
					break;
				}
				// Only moves over 10 dp on either axis count; sharedWidth and sharedHeight hold
				// the last x and y. At density 2 the threshold is 20 px, and each such move
				// restarts the one second timer.
				if ((Math.abs(event.getX() - TasksLayout.sharedWidth) > TasksLayout.density * 10.0F) || (Math.abs(event.getY() - TasksLayout.sharedHeight)) > TasksLayout.density * 10.0F) {
					TasksLayout.sharedWidth = event.getX();
					TasksLayout.sharedHeight = event.getY();
					TasksLayout.handler.removeCallbacks(TasksLayout.resetRunnable);
					TasksLayout.lastDropTarget = v;
					TasksLayout.handler.postDelayed(TasksLayout.resetRunnable, 1000L);
				}
				if (TasksLayout.dragInProgress) {
					final LinearLayout prevLl = (LinearLayout) TasksLayout.focusedLayout.getParent();
					int prevIndex = prevLl.indexOfChild(TasksLayout.focusedLayout);
					final int currentHeight = v.getHeight();
					// The target's height is split: for 100 px, y below 20 inserts before it, y
					// above 80 inserts after it, and anything between nests into the last drop
					// target.
					if (event.getY() < (currentHeight * 0.2F)) {
						// dragged over the top edge: insert the task before the target
						final View parentView = (View) v.getParent();
						if (parentView instanceof LinearLayout) {
							final LinearLayout newLl = (LinearLayout) parentView;
							final int newIndex = newLl.indexOfChild(v);
							// The dragged layout already sits just above the target in the same
							// list, so nothing moves.
							if ((newIndex == (prevIndex + 1)) && (prevLl == newLl)) {
								break;
							}
							// Targets outside the top-level task list are reordered among their
							// siblings; a top-level target only takes the dragged layout into its
							// own child list, first here and last below, and only when it has
							// children.
							if (newLl.getId() != ViewIds.taskList) {
								prevLl.removeView(TasksLayout.focusedLayout);
								// The index is read after removal: with the dragged layout at 1
								// and the target at 4, removal shifts the target to 3, so
								// inserting at 3 lands just before it.
								newLl.addView(TasksLayout.focusedLayout, newLl.indexOfChild(v));
								// A move within the same list stops further moves until the drag
								// enters or leaves a layout again.
								TasksLayout.dragInProgress = (prevLl == newLl) ? false : true;
							}
							else {
								if (((TasksLayout) v).hasChildren) {
									// task can be moved into layout
									ll = (LinearLayout) ((TasksLayout) v).findViewById(ViewIds.childTaskList);
									prevLl.removeView(TasksLayout.focusedLayout);
									ll.addView(TasksLayout.focusedLayout, 0);
								}
							}
						}
					}
					else if (event.getY() > (currentHeight * 0.8F)) {
						// dragged over the bottom edge of the layout,
						// add the task after the current layout
						final View parentView = (View) v.getParent();
						if (parentView instanceof LinearLayout) {
							final LinearLayout newLl = (LinearLayout) parentView;
							final int newIndex = newLl.indexOfChild(v);
							if ((newIndex == (prevIndex - 1)) && (prevLl == newLl)) {
								break;
							}
							if (newLl.getId() != ViewIds.taskList) {
								prevLl.removeView(TasksLayout.focusedLayout);
								final int prevTargetIndex = newLl.indexOfChild(v);
								newLl.addView(TasksLayout.focusedLayout, prevTargetIndex + 1);
								TasksLayout.dragInProgress = (prevLl == newLl) ? false : true;
							}
							else {
								if (((TasksLayout) v).hasChildren) {
									// task can be moved into layout
									ll = (LinearLayout) ((TasksLayout) v).findViewById(ViewIds.childTaskList);
									prevLl.removeView(TasksLayout.focusedLayout);
									ll.addView(TasksLayout.focusedLayout, ll.getChildCount());
								}
							}
						}
					}
					else {
						// dragged over the middle: move the task into the last drop target
						TasksLayout target = (TasksLayout) TasksLayout.lastDropTarget;
						// Only a target with no subtasks, or one below the top level, accepts
						// nesting; it is marked as having children and its expand toggle is
						// checked to match.
						if ((target != null) && ((target.getChildTaskCount() == 0) || (!target.isTopLevel()))) {
							target.hasChildren = true;
							((ToggleButton) target.findViewById(ViewIds.expandToggle)).setChecked(target.hasChildren);
							TasksLayout.removeFromParent(TasksLayout.focusedLayout);
							TasksLayout.addSubtask(target, TasksLayout.focusedLayout);
							target.requestLayout();
						}
					}
				}
				break;
			case DragEvent.ACTION_DRAG_EXITED:
				TasksLayout.focusedLayout.setSelected(false);
				// Clearing the target leaves middle-zone nesting idle until an enter or a move
				// past the threshold records a new one.
				TasksLayout.lastDropTarget = null;
				if (v != TasksLayout.focusedLayout) {
					TasksLayout.dragInProgress = true;
				}
				break;
		}
		// Returning true for every action, the drag start included, keeps this view receiving the
		// rest of the drag.
		return true;
	}

}
