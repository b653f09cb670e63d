package de.meldaza.personalcalendar;

import android.preference.Preference;

/**
 * Preference click listener that shows the info dialog.
 */
final class BackupClickListener implements Preference.OnPreferenceClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity
     */
    BackupClickListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        PersonalCalendarMain.showInfoDialog(activity);
	return true;
    }
}
