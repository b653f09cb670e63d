package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * List click listener that sets the weather location for the forecast.
 */
final class WeatherLocationItemClickListener implements AdapterView.OnItemClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /** The shared preferences to update the value. */
    private SharedPreferences preferences;

    /** The dialog that is dismissed after a selection. */
    private Dialog dialog;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param prefs The shared preferences to update the value.
     * @param weatherDialog The dialog that is dismissed after a selection.
     */
    WeatherLocationItemClickListener(CalendarPreferencesActivity context,
	    SharedPreferences prefs, Dialog weatherDialog) {
        activity = context;
        preferences = prefs;
        dialog = weatherDialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (view != null) {
            String location = ((TextView) view).getText().toString();
            location = location.replace("Germany", "DE");
            Preference preference = activity.findPreference("default_weatherLocation");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("default_weatherLocation", location);
            editor.putLong("lastForecast", 0L);
            editor.putLong("lastDailyForecast", 0L);
            editor.commit();
            preference.setSummary(location);
            dialog.dismiss();
        }
    }
}
