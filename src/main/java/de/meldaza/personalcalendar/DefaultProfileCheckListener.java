package de.meldaza.personalcalendar;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * Listens to tapping on color profile categories and checks which is the default profile
 */
final class DefaultProfileCheckListener implements Preference.OnPreferenceClickListener {

    /**
     * The calendar preferences activity, used to read the default profile number
     */
    private CalendarPreferencesActivity activity;

    /**
     * Instantiates a new default profile check listener with specified preference activity
     * @param act the calendar preferences activity
     */
    DefaultProfileCheckListener(CalendarPreferencesActivity act) {
        activity = act;
    }

    /**
     * Checks the first entry of the screen when its profile is currently the default
     * @param preference the preference that has been selected
     * @return false
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        CheckBoxPreference defaultPref = (CheckBoxPreference)((PreferenceScreen)preference).getPreference(0);
        if (defaultPref.getIntent().getIntExtra("profileNum", 0) == activity.colorProfilePrefs.getInt("defaultProfile", 0))
            defaultPref.setChecked(true);
        else
            defaultPref.setChecked(false);
        return false;
    }
}
