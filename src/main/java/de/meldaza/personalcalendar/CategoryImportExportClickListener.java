package de.meldaza.personalcalendar;

import unnamed.CalendarStore;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import unnamed.StringIds;

/**
 * Listens to activation of the category import / export function
 */
final class CategoryImportExportClickListener implements Preference.OnPreferenceClickListener {

    /**
     * The calendar preferences activity, used to show import / export notifications
     */
    private CalendarPreferencesActivity activity;

    /**
     * The preference screen the listener is defined on, used for refreshing when categories have been updated
     */
    private PreferenceScreen screen;

    /**
     * The category preference listener that should be activated for loaded categories
     */
    private Preference.OnPreferenceClickListener listener;

    /**
     * Initializes a new instance of the import/export category listener with specified content
     * @param act the calendar preferences activity
     * @param scr the preference screen for category settings
     * @param listener the category preference listener that should be applied to imported categories
     */
    CategoryImportExportClickListener(CalendarPreferencesActivity act, PreferenceScreen scr, Preference.OnPreferenceClickListener listener) {
        activity = act;
        screen = scr;
        this.listener = listener;
    }

    /**
     * Imports or exports the categories and shows whether it succeeded
     * @param preference the affected preference screen
     * @return true: the empty screen itself is not opened
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("prefScreen_categories_export")) {
            if (CalendarStore.exportCategories(activity))
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(StringIds.exportSucceeded), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(StringIds.exportFailed), Toast.LENGTH_SHORT).show();
        }
        else if (preference.getKey().equals("prefScreen_categories_import")) {
            if (CalendarStore.importCategories(activity)) {
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(StringIds.importSucceeded), Toast.LENGTH_SHORT).show();
                CalendarPreferencesActivity.refreshCategoryPreferences(activity, screen, listener);
            }
            else
                Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(StringIds.importFailed), Toast.LENGTH_SHORT).show();
        }

        return true;
    }
}
