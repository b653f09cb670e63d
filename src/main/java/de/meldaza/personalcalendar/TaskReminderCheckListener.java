/*
 * Keeps endHidden in step with a checkbox and refreshes the time and reminder labels after each
 * change.
 */
package de.meldaza.personalcalendar;

import android.widget.CompoundButton;

final class TaskReminderCheckListener
  implements CompoundButton.OnCheckedChangeListener
{
  private CalendarTaskActivity activity;

  TaskReminderCheckListener(CalendarTaskActivity paramCalendarTaskActivity)
  {
    this.activity = paramCalendarTaskActivity;
  }

  public final void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    // endHidden is the inverse of the checked state, so checking the box gives false.
    this.activity.endHidden = (paramBoolean ^ true);
    this.activity.updateTimeLabels();
    this.activity.updateRemindersLabel();
  }
}
