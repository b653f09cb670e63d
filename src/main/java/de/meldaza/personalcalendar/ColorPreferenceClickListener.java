package de.meldaza.personalcalendar;

import android.preference.Preference;

import de.meldaza.personalcalendar.utils.ColorPreference;

/**
 * Listens for color preferences when they are selected, and open the color picker dialog on them.
 */
final class ColorPreferenceClickListener implements Preference.OnPreferenceClickListener {
    
    /**
     * The calendar preferences activity, used as parent activity for color picker callback
     */
    private CalendarPreferencesActivity activity;
    
    /**
     * Creates a new instance of the color preference listener
     * @param act the used activity for color picker callback
     */
    ColorPreferenceClickListener(CalendarPreferencesActivity act) {
        activity = act;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        CalendarPreferencesActivity.showColorDialog(activity, 2, (ColorPreference)preference, null);
        activity.setResult(5);
        return true;
    }
}
