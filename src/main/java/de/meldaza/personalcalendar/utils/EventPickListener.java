package de.meldaza.personalcalendar.utils;

import unnamed.CalendarEvent;

/**
 * Told which event of a list row was picked through the row's picker button.
 */
public interface EventPickListener {
	void onEventPicked(CalendarEvent event);
}
