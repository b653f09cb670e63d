package de.meldaza.personalcalendar;

import android.preference.Preference;

/**
 * Preference listener that shows the activity's dialog with id 1000.
 */
final class ShowDialogClickListener implements Preference.OnPreferenceClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     */
    ShowDialogClickListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        activity.showDialog(1000);
        return true;
    }
}
