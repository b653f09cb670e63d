/*
 * Applies a date picked for the event start to the shared CalendarEventActivity. It moves the end
 * by the same amount so the duration is kept. It then rewrites the activity's recurrence rule so
 * it still fits the new date. Any BYMONTH and BYMONTHDAY parts are dropped from both the rule
 * string and the activity's copies. A BYDAY part has the old start weekday swapped for the new
 * one.
 */
package de.meldaza.personalcalendar;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

import unnamed.ResourceIds;

final class CalendarEventDateListener implements DatePickerDialog.OnDateSetListener
{
    private CalendarEventActivity activity;

    CalendarEventDateListener(CalendarEventActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
    {
        // The duration is captured before the start changes. For example, 10:00 to 11:30 gives 90
        // minutes, and the new end is the new start plus 90 minutes.
        long duration = activity.endCalendar.getTimeInMillis() - activity.startCalendar.getTimeInMillis();
        String[] weekdays = activity.getResources().getStringArray(ResourceIds.weekdayCodes);
        // The weekday code is looked up by DAY_OF_WEEK - 1, because Calendar numbers Sunday as 1
        // and the code array starts at 0. It is read before the start date is changed.
        String oldWeekday = weekdays[activity.startCalendar.get(Calendar.DAY_OF_WEEK) - 1];
        // set(year, month, day) leaves the time-of-day fields alone, so the start keeps its clock
        // time on the new date.
        activity.startCalendar.set(selectedYear, selectedMonth, selectedDay);
        activity.endCalendar.setTime(activity.startCalendar.getTime());
        activity.endCalendar.setTimeInMillis(activity.endCalendar.getTimeInMillis() + duration);
        activity.startHidden = false;
        activity.updateTimeLabels();
        
        if (activity.ruleByMonth != null && activity.ruleByMonth.length() > 0)
        {
            activity.ruleByMonth = "";
            
            // Only a part that does not open the rule is removed (pos > 0). substring(0, pos - 1)
            // also drops the ';' before it. For example, "FREQ=YEARLY;BYMONTH=3;COUNT=5" becomes
            // "FREQ=YEARLY" plus ";COUNT=5".
            int pos = activity.rrule.indexOf("BYMONTH=");
            if (pos > 0)
            {
                int endPos = activity.rrule.indexOf(';', pos + 8);  // skip "BYMONTH="
                
                if (endPos < 0)
                    activity.rrule = activity.rrule.substring(0, pos - 1);
                else
                    activity.rrule = activity.rrule.substring(0, pos - 1) + activity.rrule.substring(endPos);
            }
        }
        
        if (activity.ruleByMonthDay != null && activity.ruleByMonthDay.length() > 0)
        {
            activity.ruleByMonthDay = "";

            // "BYMONTH=" in the earlier search cannot match here, because it needs '=' right after
            // BYMONTH. This search therefore finds only the BYMONTHDAY part.
            int pos = activity.rrule.indexOf("BYMONTHDAY=");
            if (pos > 0)
            {
                int endPos = activity.rrule.indexOf(';', pos + 11);  // skip "BYMONTHDAY="

                if (endPos < 0)
                    activity.rrule = activity.rrule.substring(0, pos - 1);
                else
                    activity.rrule = activity.rrule.substring(0, pos - 1) + activity.rrule.substring(endPos);
            }
        }
        
        if (activity.ruleByDay != null && activity.ruleByDay.length() > 0)
        {
            String newWeekday = weekdays[activity.startCalendar.get(Calendar.DAY_OF_WEEK) - 1];

            try
            {
                activity.ruleByDay = activity.ruleByDay.replace(oldWeekday, newWeekday);
                
                // The old BYDAY part is cut out wherever it stands. The updated day list is then
                // appended at the end, so BYDAY always ends the rule after a date change.
                int pos = activity.rrule.indexOf("BYDAY=");
                if (pos > 0)
                {
                    int endPos = activity.rrule.indexOf(';', pos + 6);  // skip "BYDAY="
                
                    if (endPos < 0)
                        activity.rrule = activity.rrule.substring(0, pos - 1);
                    else
                        activity.rrule = activity.rrule.substring(0, pos - 1) + activity.rrule.substring(endPos);
                }
                activity.rrule+=";BYDAY="+activity.ruleByDay;
            }
            catch (Exception e)
            {
                String tag = CalendarEventActivity.LOG_TAG;
            }
        }
    }
};
