/*
 * Orders entries in ascending order of their keys.
 */
package de.meldaza.personalcalendar.view;

import java.util.Comparator;

import unnamed.CalendarAccount;

/**
 *  Comparator ordering entries by their sort key.
 */
final class TimedEntryComparator implements Comparator {
	TimedEntryComparator( DayView dayView ) { super(); }
	/**
	 * Both arguments must be CalendarAccount objects, otherwise the cast throws.
	 */
	public final int compare(Object obj1, Object obj2) {
		CalendarAccount ce1 = (CalendarAccount) obj1;
		CalendarAccount ce2 = (CalendarAccount) obj2;
		// The result is whatever the keys' own compareTo returns.
		return ce1.getKey().compareTo(ce2.getKey());
	}
}
