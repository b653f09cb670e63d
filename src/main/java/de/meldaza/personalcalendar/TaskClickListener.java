/*
 * Routes clicks in the task editor by view id. Date and time buttons open numbered dialogs, the
 * all-day checkbox switches the time controls and adjusts the calendars, and the remaining buttons
 * open their editors. Unknown ids do nothing.
 */
package de.meldaza.personalcalendar;

import android.view.View;
import android.widget.ArrayAdapter;

import java.util.Calendar;
import java.util.TimeZone;

import unnamed.ViewIds;

final class TaskClickListener
  implements View.OnClickListener
{
  private CalendarTaskActivity activity;

  TaskClickListener(CalendarTaskActivity paramCalendarTaskActivity)
  {
    this.activity = paramCalendarTaskActivity;
  }

  public final void onClick(View paramView)
  {
    int i = paramView.getId();

    // Dialog ids are 0 for start date, 1 for start time, 2 for end date and 3 for end time; the
    // activity's dialog creation must use the same numbers.
    if (i == ViewIds.startDateButton)
    {
      this.activity.showDialog(0);
    }
    else if (i == ViewIds.endDateButton)
    {
      this.activity.showDialog(2);
    }
    else if (i == ViewIds.startTimeButton)
    {
      this.activity.showDialog(1);
    }
    else if (i == ViewIds.endTimeButton)
    {
      this.activity.showDialog(3);
    }
    else if (i == ViewIds.allDayCheckBox)
    {
      if (this.activity.allDayCheck.isChecked()) {
        // An end before the start is moved onto the start, so the all-day range is not negative.
        if (this.activity.endCalendar.before(this.activity.startCalendar)) {
          this.activity.endCalendar.setTime(this.activity.startCalendar.getTime());
        }
        this.activity.startTimeButton.setVisibility(View.INVISIBLE);
        this.activity.endTimeButton.setVisibility(View.INVISIBLE);
        this.activity.timeZoneSpinner.setVisibility(View.INVISIBLE);
      } else {
        this.activity.startTimeButton.setVisibility(View.VISIBLE);
        this.activity.endTimeButton.setVisibility(View.VISIBLE);
        this.activity.timeZoneSpinner.setVisibility(View.VISIBLE);
        // Leaving all-day mode resets the zone to the device default and selects it in the
        // spinner.
        String str = TimeZone.getDefault().getID();
        this.activity.setTimeZone(str);
        int j = ((ArrayAdapter)this.activity.timeZoneSpinner.getAdapter()).getPosition(str);
        this.activity.timeZoneSpinner.setSelection(j);
        // Only the hour is set: a start at 14:30 becomes 10:30, and the end keeps its own date and
        // minutes at hour 11.
        this.activity.startCalendar.set(Calendar.HOUR_OF_DAY, 10);
        this.activity.endCalendar.set(Calendar.HOUR_OF_DAY, 11);
      }
      this.activity.updateTimeLabels();
    }
    else if (i == ViewIds.colorButton)
    {
      this.activity.openColorEditor();
    }
    else if (i == ViewIds.ruleButton)
    {
      this.activity.openRuleEditor();
    }
    else if (i == ViewIds.remindersButton)
    {
      this.activity.openRemindersEditor();
    }
    else if (i == ViewIds.categoryButton)
    {
      this.activity.showCategoryDialog();
    }
  }
}
