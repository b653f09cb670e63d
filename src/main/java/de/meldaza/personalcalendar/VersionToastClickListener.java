package de.meldaza.personalcalendar;

import android.preference.Preference;
import android.widget.Toast;

import unnamed.StringIds;

/**
 * Event listener that shows a toast with the storage name of the event store.
 */
final class VersionToastClickListener implements Preference.OnPreferenceClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     */
    VersionToastClickListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        String toast = PersonalCalendarMain.eventStore.importTemplate() + " "
                + activity.getString(StringIds.eventsImported);
        Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
	return false;
    }
}
