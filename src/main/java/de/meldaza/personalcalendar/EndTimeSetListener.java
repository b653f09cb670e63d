package de.meldaza.personalcalendar;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TimePicker;

import unnamed.ViewIds;

/**
 * Event listener that is called when the categories end time is set.
 * Changes the end time text in the dialog.
 */
final class EndTimeSetListener implements TimePickerDialog.OnTimeSetListener {

    /** The preferences activity. */
    private CalendarPreferencesActivity activity;

    /** The dialog used to access views. */
    private Dialog dialog;

    /**
     * Constructor.
     *
     * @param context The preferences activity.
     * @param alertDialog The dialog used to access views.
     */
    EndTimeSetListener(CalendarPreferencesActivity context, Dialog alertDialog) {
        activity = context;
        dialog = alertDialog;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	activity.endHour = hourOfDay;
	activity.endMinute = minute;
	Button endTimeButton = (Button) dialog.findViewById(ViewIds.endTimeButton);
	endTimeButton.setText(String.format("%02d:%02d", hourOfDay, minute));
    }
}
