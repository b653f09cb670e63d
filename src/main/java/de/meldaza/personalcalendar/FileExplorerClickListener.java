package de.meldaza.personalcalendar;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;

/**
 * Preference click listener that shows the own file explorer filtered to CSV files.
 */
final class FileExplorerClickListener implements Preference.OnPreferenceClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity
     */
    FileExplorerClickListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        Intent intent = new Intent();
        intent.putExtra("filter", ".csv");
        intent.setComponent(new ComponentName(activity.getPackageName(),
	    activity.getPackageName() + ".utils.FileExplorer"));
	activity.startActivityForResult(intent, 100);
	return false;
    }
}
