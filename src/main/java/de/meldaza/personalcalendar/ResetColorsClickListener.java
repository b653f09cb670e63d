package de.meldaza.personalcalendar;

import unnamed.CalendarStore;
import android.preference.Preference;

/**
 * Lets the preferences activity reset the calendar colors when clicked
 */
final class ResetColorsClickListener implements Preference.OnPreferenceClickListener {

    /**
     * The calendar preferences activity that performs the reset
     */
    private CalendarPreferencesActivity activity;

    /**
     * Creates an instance of the reset color listener with specified activity instance
     * @param act the calendar preferences activity
     */
    ResetColorsClickListener(CalendarPreferencesActivity act) {
        activity = act;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        CalendarStore.deleteImageFolder(activity);
    	return false;
    	
    }
}
