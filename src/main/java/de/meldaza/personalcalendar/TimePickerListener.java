/*
 * Moves an event's start to the time chosen in a time picker dialog, keeping the event's length.
 */
package de.meldaza.personalcalendar;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

final class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

    private CalendarEventActivity activity;

    TimePickerListener(CalendarEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTimeSet(TimePicker p1, int hourOfDay, int minute) {
        // Keep the event duration when the start time moves
        long duration = activity.endCalendar.getTimeInMillis() - activity.startCalendar.getTimeInMillis();
        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE; the start's date is left as it was.
        activity.startCalendar.set(11, hourOfDay);
        activity.startCalendar.set(12, minute);
        // The end is first set to the new start, then shifted by the saved duration.
        activity.endCalendar.setTime(activity.startCalendar.getTime());
        activity.endCalendar.setTimeInMillis(activity.endCalendar.getTimeInMillis() + duration);
        activity.updateTimeLabels();
    }
}
