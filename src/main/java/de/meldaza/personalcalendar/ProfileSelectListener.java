package de.meldaza.personalcalendar;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.BaseAdapter;

import unnamed.ColorProfile;
import unnamed.StringIds;

/**
 * Executes actions when selecting a color profile as default
 *
 */
final class ProfileSelectListener implements Preference.OnPreferenceClickListener {

    /**
     * The calendar preferences activity, loading and saving color profile data and title
     */
    private CalendarPreferencesActivity activity;

    /**
     * The adapter notified after the default profiles changed
     */
    private BaseAdapter adapter;

    /**
     * Creates a new profile selection listener with the specified preferences activity and profiles
     * @param act the parent preferences activity loading and saving color profile data and title
     * @param adpt the adapter that must be notified when selection changed
     */
    ProfileSelectListener(CalendarPreferencesActivity act, BaseAdapter adpt) {
        activity = act; adapter = adpt;
    }

    /**
     * Sets the selected profile as default, changes the titles on both new and old default profile
     * @param preference the preference selected
     * @return whether the selection change has been applied
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        int newSelection = preference.getIntent().getIntExtra("profileNum", 0);
        int oldSelection = activity.colorProfilePrefs.getInt("defaultProfile", 0);

        SharedPreferences.Editor prefEditor = activity.colorProfilePrefs.edit();
        prefEditor.putInt("defaultProfile", newSelection);
        prefEditor.commit();

        String newTitle;
        // titled as the activity lists them: the first two are the default profiles
        newTitle = oldSelection < 2 ? activity.getResources().getString(StringIds.colorProfileDefaultName) + " " + (oldSelection + 1)
                : activity.getResources().getString(StringIds.colorProfileUserName) + " " + (oldSelection - 1);
        preference.getPreferenceManager().findPreference("cps_" + oldSelection).setTitle(newTitle);
        newTitle = newSelection < 2 ? activity.getResources().getString(StringIds.colorProfileDefaultName) + " " + (newSelection + 1)
                : activity.getResources().getString(StringIds.colorProfileUserName) + " " + (newSelection - 1);
        preference.getPreferenceManager().findPreference("cps_" + newSelection).setTitle(newTitle + " (" + activity.getResources().getString(StringIds.defaultSuffix) + ")");
        ((CheckBoxPreference)preference).setChecked(true);
        adapter.notifyDataSetChanged();
        ColorProfile.selectProfile(newSelection);
        return true;
    }
}
