/*
 * Applies a time from the picker dialog to the event's end. If the new end falls before the start,
 * the start is moved to one hour earlier with the same minutes, for example end 09:15 pulls the
 * start to 08:15. The time labels are then refreshed.
 */
package de.meldaza.personalcalendar;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

final class CalendarEventTimeListener implements TimePickerDialog.OnTimeSetListener
{
    private CalendarEventActivity activity;

    CalendarEventTimeListener(CalendarEventActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onTimeSet(TimePicker view, int selectedHour, int selectedMinute)
    {
        activity.endCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
        activity.endCalendar.set(Calendar.MINUTE, selectedMinute);
        
        if (activity.endCalendar.before(activity.startCalendar))
        {
            activity.startCalendar.set(Calendar.HOUR_OF_DAY, selectedHour-1);
            activity.startCalendar.set(Calendar.MINUTE, selectedMinute);
        }
        
        activity.updateTimeLabels();
    }
};
