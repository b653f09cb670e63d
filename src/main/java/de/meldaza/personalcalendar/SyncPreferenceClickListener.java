package de.meldaza.personalcalendar;

import android.preference.Preference;

/**
 * Listens for clicks on a preference and forwards them to the preferences activity
 */
final class SyncPreferenceClickListener implements Preference.OnPreferenceClickListener {

    /**
     * The calendar preferences activity that handles the click
     */
    private CalendarPreferencesActivity activity;

    /**
     * Instantiates a new listener with specified activity
     * @param act the calendar preferences activity
     */
    SyncPreferenceClickListener(CalendarPreferencesActivity act) {
        activity = act;
    }

    /**
     * Lets the activity handle the click
     * @param preference the preference that has been clicked
     * @return false
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        CalendarPreferencesActivity.openStickerExplorer(activity);
        return false;
    }
}
