package de.meldaza.personalcalendar;

import android.content.SharedPreferences;
import android.preference.Preference;

/**
 * Preference click listener that shows the key chooser.
 */
final class SyncClickListener implements Preference.OnPreferenceClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /** Shared preferences. */
    private SharedPreferences preferences;

    /**
     * Constructor.
     *
     * @param context The preferences activity
     * @param prefs The shared preferences.
     */
    SyncClickListener(CalendarPreferencesActivity context, SharedPreferences prefs) {
        activity = context;
        preferences = prefs;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        activity.showKeyChooser();
        return true;
    }
}
