package de.meldaza.personalcalendar;

import android.preference.Preference;
import android.widget.Toast;

import unnamed.CalendarStore;
import unnamed.StringIds;

/**
 * Preference click listener that resets the calendar store and shows a toast afterwards.
 */
final class ResetToastClickListener implements Preference.OnPreferenceClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     */
    ResetToastClickListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        CalendarStore.writeTemplateFile();
        Toast.makeText(activity, activity.getString(StringIds.resetMessage), Toast.LENGTH_LONG).show();
        return false;
    }
}
