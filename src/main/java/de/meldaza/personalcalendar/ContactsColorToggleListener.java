package de.meldaza.personalcalendar;

import android.preference.Preference;

/**
 * Preference change listener that enables / disables the contacts color selection
 * based on the value.
 */
final class ContactsColorToggleListener implements Preference.OnPreferenceChangeListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     */
    ContactsColorToggleListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, final Object newValue) {
	activity.findPreference("pref_contactsEventColor").setEnabled(((Boolean) newValue).booleanValue());
	return true;
    }
}
