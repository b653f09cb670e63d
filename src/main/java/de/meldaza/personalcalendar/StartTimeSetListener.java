package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TimePicker;

import unnamed.ViewIds;

/**
 * Event listener that is called when the categories start time is set.
 * Changes the start time text in the dialog.
 */
final class StartTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /** The dialog to access views. */
    private Dialog dialog;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param alertDialog The dialog used to access views.
     */
    StartTimeSetListener(CalendarPreferencesActivity context, Dialog alertDialog) {
        activity = context;
        dialog = alertDialog;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	activity.startHour = hourOfDay;
	activity.startMinute = minute;
	Button startTimeButton = (Button) dialog.findViewById(ViewIds.startTimeButton);
	startTimeButton.setText(String.format("%02d:%02d", hourOfDay, minute));
    }
}
