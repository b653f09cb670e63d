/*
 * Same logic as the dialog-based end-time listener, but driven by the project's TimeOfDayCallback.
 * A picked end before the start moves the start to one hour earlier with the same minutes, and the
 * labels are then updated.
 */
package de.meldaza.personalcalendar;

import java.util.Calendar;

import de.meldaza.personalcalendar.utils.TimeOfDayCallback;

final class CalendarEventTimeSetListener implements TimeOfDayCallback
{
    private CalendarEventActivity activity;

    CalendarEventTimeSetListener(CalendarEventActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onTimeSet(int selectedHour, int selectedMinute)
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
