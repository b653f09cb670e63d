/*
 * Orders tasks by end time, earliest first. Equal end times put the higher priority first, and
 * equal priorities fall back to display title order. Example: two tasks ending together with
 * priorities 3 and 1 sort 3, then 1.
 */
package de.meldaza.personalcalendar.view;

import java.util.Comparator;

import unnamed.CalendarEvent;

final class TasksView2ByEndComparator implements Comparator {

	TasksView2ByEndComparator(final TasksView2 tasksView2) {
		super();
	}

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object) */
	@Override
	public final int compare(final Object object1, final Object object2) {
		int result = -1;
		final CalendarEvent oj1 = (CalendarEvent) object1;
		final CalendarEvent oj2 = (CalendarEvent) object2;

		if (oj1.getEndMillis() < oj2.getEndMillis()) {
			result = -1;
		}
		else if (oj1.getEndMillis() > oj2.getEndMillis()) {
			result = 1;
		}
		else {
			if (oj1.getPriority() > oj2.getPriority()) {
				result = -1;
			}
			else if (oj1.getPriority() < oj2.getPriority()) {
				result = 1;
			}
			else {
				result = oj1.getDisplayTitle().compareTo(oj2.getDisplayTitle());
			}
		}
		return result;
	}
}
