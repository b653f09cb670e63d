package de.meldaza.personalcalendar;

import android.view.View;

import unnamed.ViewIds;

/**
 * Click listener that shows the time dialog.
 */
final class TimeDialogClickListener implements View.OnClickListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     */
    TimeDialogClickListener(CalendarPreferencesActivity context) {
        activity = context;
    }

    @Override
    public final void onClick(View v) {
	if (v.getId() == ViewIds.startTimeButton) {
		activity.showDialog(0);
	} else if (v.getId() == ViewIds.endTimeButton) {
		activity.showDialog(1);
	}
    }
}
