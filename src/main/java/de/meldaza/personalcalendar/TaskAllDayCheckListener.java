/*
 * Keeps startHidden in step with a checkbox and refreshes the time and reminder labels after each
 * change.
 */
package de.meldaza.personalcalendar;

import android.widget.CompoundButton;

final class TaskAllDayCheckListener
  implements CompoundButton.OnCheckedChangeListener
{
  private CalendarTaskActivity activity;

  TaskAllDayCheckListener(CalendarTaskActivity paramCalendarTaskActivity)
  {
    this.activity = paramCalendarTaskActivity;
  }

  public final void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    // startHidden is the inverse of the box: checked gives false, unchecked gives true.
    this.activity.startHidden = (paramBoolean ^ true);
    this.activity.updateTimeLabels();
    this.activity.updateRemindersLabel();
  }
}
