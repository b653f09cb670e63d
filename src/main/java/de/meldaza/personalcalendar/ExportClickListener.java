/*
 * Runs the ICS export of the activity's calendars when the preference is clicked, except in a
 * package whose name contains "free", which gets the info dialog instead.
 */
package de.meldaza.personalcalendar;

import unnamed.CalendarStore;
import android.preference.Preference;

/**
 * Preference Click listener that starts the export.
 */
final class ExportClickListener implements Preference.OnPreferenceClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity
     */
    ExportClickListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        if (activity.getPackageName().contains("free")) {
            PersonalCalendarMain.showInfoDialog(activity);
	} else {
            CalendarStore.exportToIcs(activity, activity.calendars);
            activity.showMessage("Events exported");
        }
        // Returning false reports the click as unhandled in both branches.
        return false;
    }
}
