/*
 * Applies a date picked for the end of an event and keeps the start from lying after it.
 */
package de.meldaza.personalcalendar;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import unnamed.StringIds;

final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    private CalendarEventActivity activity;

    DateSetListener(CalendarEventActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDateSet(DatePicker p1, int year, int month, int day) {
        activity.endCalendar.set(year, month, day);
        // If the new end date falls before the start, a warning is shown and the start moves to
        // the same date. The start keeps its time of day.
        if (activity.endCalendar.before(activity.startCalendar)) {
            PersonalCalendarMain.showMessageDialog(activity, null, activity.getString(StringIds.endBeforeStart), null);
            activity.startCalendar.set(year, month, day);
        }
        // The end is marked as shown again once a date is chosen.
        activity.endHidden = false;
        activity.updateTimeLabels();
    }
}
