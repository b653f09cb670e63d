package de.meldaza.personalcalendar;

import android.preference.Preference;

/**
 * Preference change listener of the colour sync setting: the main view reloads with it.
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
	// the store reads the colour sync setting when the main view reloads
	activity.setResult(5);
        return true;
    }
}
