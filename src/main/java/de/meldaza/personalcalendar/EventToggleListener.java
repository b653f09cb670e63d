package de.meldaza.personalcalendar;

import android.preference.Preference;

import java.util.Collection;

import unnamed.CalendarAccount;

/**
 * Preference change listener that removes the calender events if the events are disabled.
 */
final class EventToggleListener implements Preference.OnPreferenceChangeListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     */
    EventToggleListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
	if (!((Boolean) newValue).booleanValue()) {
	    for (CalendarAccount deviceCalendar : (Collection<CalendarAccount>) activity.calendars.values()) {
	        deviceCalendar.clearEvents(activity);
	    }
	} else {
            activity.setResult(5);
        }
        return true;
    }
}
