package de.meldaza.personalcalendar;

import android.preference.Preference;

import unnamed.CalendarAccount;

/**
 * Applies changes to calendar preferences
 */
final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    /**
     * The calendar preferences activity, used to update the affected calendar
     */
    private CalendarPreferencesActivity activity;

    /**
     * Creates a new instance of the preference change listener
     * @param act the calendar preferences activity
     */
    PreferenceChangeListener(CalendarPreferencesActivity act) {
        activity = act;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
    	CalendarPreferencesActivity.markCalendarsToSyncChanged(activity, true);
        ((CalendarAccount) activity.preferenceCalendars.get(preference)).setSelected((Boolean)newValue);
        activity.setResult(5);
        return true;
    }  
}
